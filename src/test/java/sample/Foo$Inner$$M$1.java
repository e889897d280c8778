/*
 * Empty class, loaded when Main instantiates it alongside Foo.Inner.
 */
package sample;

public class Foo$Inner$$M$1 {
}

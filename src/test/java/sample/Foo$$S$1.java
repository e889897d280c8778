/*
 * Empty class that Main only instantiates, so that it gets loaded.
 */
package sample;

public class Foo$$S$1 {
}

/*
 * Empty class that App loads by name with Class.forName.
 */
package demo;

public class Foo$$A$1 {
}

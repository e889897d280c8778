/*
 * Null static field, an int field App increments, empty nested Inner.
 */
package demo;

public class Foo {
    public static Object __hotcode_static_fields__;
    public int value;

    public static class Inner {
    }
}

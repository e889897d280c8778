/*
 * Like Bar, but with only __H_STATIC_FIELDS__ and no __H_HOTSWAP__.
 */
package sample;

public class Baz {
    public static Object __H_STATIC_FIELDS__;


    public static void touch() {
    }
}

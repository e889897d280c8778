/*
 * Debuggee class with two null static marker fields and no-op touch.
 */
package sample;

public class Bar {
    public static Object __H_STATIC_FIELDS__;
    public static Object __H_HOTSWAP__;

    public static void touch() {
    }
}

/*
 * No-op companion of Baz, loaded when Main calls its touch.
 */
package sample;

public class Baz$$M$1 {
    public static void touch() {
    }
}

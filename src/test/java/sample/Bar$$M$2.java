/*
 * Second no-op companion of Bar, loaded when Main calls touch.
 */
package sample;

public class Bar$$M$2 {
    public static void touch() {
    }
}

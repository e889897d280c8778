/*
 * Empty class with a no-op touch, which Main calls to load it.
 */
package sample;

public class Bar$$M$1 {
    public static void touch() {
    }
}

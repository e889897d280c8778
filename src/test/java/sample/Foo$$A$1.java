/*
 * Static methods here take the Foo as first argument; Foo.work calls work, which copies that.value
 * before the STOP line.
 */
package sample;

public class Foo$$A$1 implements Comparable<Foo$$A$1> {
    public static int added = 1;

    public int mood;

    public static void __hotcode_add_method__work() {
    }

    public static String groom(Foo that, int times, String how) {
        return how;
    }

    public int compareTo(Foo$$A$1 o) {
        return 0;
    }

    public static void work(Foo that) {
        int local = that.value;
        local++; // STOP
    }
}

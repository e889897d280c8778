package sample;

public class Foo$$A$1 implements Comparable<Foo$$A$1> {
    public static int added = 1;

    public static void __hotcode_add_method__work() {
    }

    public static int extra(Foo that) {
        return 3;
    }

    public int compareTo(Foo$$A$1 o) {
        return 0;
    }

    public static void work(Foo that) {
        int local = that.value;
        local++; // STOP
    }
}

package sample;

public class Foo$$A$10 {
    public static int added = 2;

    public static int extra = 5;

    public static void __hotcode_add_method__compute() {
    }

    public static int work(Foo that) {
        return that.value;
    }

    // padding, so that compute's line below is the line of Foo.compute






    public static int compute(Foo that) {
        return that.value * 3; // COMPUTE
    }
}

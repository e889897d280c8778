package sample;

/**
 * Test debuggee: what the hot-reload agent leaves in a JVM, step by step.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        Foo foo = new Foo();
        new Foo.Inner();
        new Foo$Inner$$M$1();
        new Foo$$S$1();
        Bar.touch();
        Bar$$M$1.touch();
        Bar$$M$2.touch();
        Baz.touch();
        Baz$$M$1.touch();
        Class.forName("sample.Foo$$A$1");
        foo.viaAgent();
        Class.forName("sample.Foo$$A$10");
        Foo$$A$10.compute(foo);
        Thread.sleep(60000); // END
    }
}

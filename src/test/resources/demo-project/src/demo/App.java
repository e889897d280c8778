/*
 * Touches Foo, loads two Foo$$A classes by name, then idles a minute.
 */
package demo;

public class App {
    public static void main(String[] args) throws Exception {
        new Foo().value++;
        Class.forName("demo.Foo$$A$1");
        Class.forName("demo.Foo$$A$3");
        Thread.sleep(60000);
    }
}

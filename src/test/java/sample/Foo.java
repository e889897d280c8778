/*
 * Debuggee whose static and instance FieldHolder fields answer field lookups by key. viaAgent
 * reaches work through Dispatch and the router method, and work delegates to Foo$$A$1.work.
 */
package sample;

public class Foo {
    public static Object __hotcode_static_fields__ = new FieldHolder("static");
    public Object __hotcode_instance_fields__ = new FieldHolder("instance");
    public static Object __H_STATIC_FIELDS__;
    public int value = 7;
    public static int counter;

    public void viaAgent() {
        com.taobao.hotcode2.Dispatch.call(this);
    }

    public void __hotcode_instance_method_router__() {
        work();
    }

    public void work() {
        Foo$$A$1.work(this);
    }

    public int compute() {
        // With the default value 7 this returns 14.
        return value * 2; // COMPUTE
    }

    public static int twice(int x) {
        return x * 2;
    }

    public static void fail() {
        throw new IllegalStateException("fail");
    }

    public static class Inner {
    }
}

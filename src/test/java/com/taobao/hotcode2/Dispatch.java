package com.taobao.hotcode2;

/**
 * Test data: an agent class standing in the call stack.
 */
public class Dispatch {
    public static void call(sample.Foo foo) {
        foo.__hotcode_instance_method_router__();
    }
}

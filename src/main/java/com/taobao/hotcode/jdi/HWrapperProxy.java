package com.taobao.hotcode.jdi;

/**
 * Hands a wrapper to callers (p) and takes it back (up). Wrappers are handed out as they are, so
 * a type given to p is still the same object, with its own class, when it comes back.
 */
public class HWrapperProxy {

    public static <T> T p(T t) {
        return t;
    }

    public static <T> T up(T t) {
        return t;
    }
}

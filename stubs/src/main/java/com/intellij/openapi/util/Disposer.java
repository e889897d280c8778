// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

public class Disposer {
    public static void dispose(Disposable disposable) {
        disposable.dispose();
    }
}

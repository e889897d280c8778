// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.ui;

import com.intellij.openapi.project.Project;

/**
 * Whether the IDE reloads changed classes itself after the current compilation.
 */
public class HotSwapUI {
    private volatile boolean performHotswap = true;

    public static HotSwapUI getInstance(Project project) {
        return project.getService(HotSwapUI.class, p -> new HotSwapUI());
    }

    public void dontPerformHotswapAfterThisCompilation() {
        performHotswap = false;
    }

    /**
     * Read, and reset, by the compiler when a compilation ends.
     */
    public boolean takePerformHotswap() {
        boolean result = performHotswap;
        performHotswap = true;
        return result;
    }
}

// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.debugger.engine.DebugProcessImpl;

/**
 * A breakpoint the user set in a class, by the class's JVM name (a nested class after a '$').
 */
public abstract class Breakpoint {
    private volatile boolean verified;

    public abstract String getClassName();

    /**
     * Makes the requests for this breakpoint in the process's target VM.
     */
    public abstract void createRequest(DebugProcessImpl process);

    public boolean isVerified() {
        return verified;
    }

    public void markVerified(boolean verified) {
        this.verified = verified;
    }
}

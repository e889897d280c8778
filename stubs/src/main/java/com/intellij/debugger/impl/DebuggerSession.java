// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.impl;

import com.intellij.debugger.engine.DebugProcessImpl;

public class DebuggerSession {
    private final DebugProcessImpl process;

    public DebuggerSession(DebugProcessImpl process) {
        this.process = process;
    }

    public DebugProcessImpl getProcess() {
        return process;
    }
}

// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.impl;

/**
 * The debugger's current context: the session being debugged, if any.
 */
public class DebuggerContextImpl {
    private volatile DebuggerSession session;

    public DebuggerSession getDebuggerSession() {
        return session;
    }

    public void setDebuggerSession(DebuggerSession session) {
        this.session = session;
    }
}

// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.impl;

public interface DebuggerManagerListener {
    void sessionAttached(DebuggerSession session);

    void sessionDetached(DebuggerSession session);

    void sessionRemoved(DebuggerSession session);
}

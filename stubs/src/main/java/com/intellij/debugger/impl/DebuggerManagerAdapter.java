// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.impl;

public class DebuggerManagerAdapter implements DebuggerManagerListener {
    @Override
    public void sessionAttached(DebuggerSession session) {
    }

    @Override
    public void sessionDetached(DebuggerSession session) {
    }

    @Override
    public void sessionRemoved(DebuggerSession session) {
    }
}

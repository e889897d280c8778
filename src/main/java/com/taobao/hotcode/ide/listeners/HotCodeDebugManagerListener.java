/*
 * Listens to debugger session changes for HotCodeNameMapper. Attach and detach are only logged,
 * while removing a session clears the mapper's whole assist-index cache.
 */
package com.taobao.hotcode.ide.listeners;

import com.intellij.debugger.impl.DebuggerManagerAdapter;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.openapi.diagnostic.Logger;
import com.taobao.hotcode.ide.debug.HotCodeNameMapper;

public class HotCodeDebugManagerListener extends DebuggerManagerAdapter {
    private final static Logger logger = Logger.getInstance(HotCodeDebugManagerListener.class);
    private HotCodeNameMapper nameMapper;

    public HotCodeDebugManagerListener(HotCodeNameMapper nameMapper) {
        this.nameMapper = nameMapper;
    }

    @Override
    public void sessionAttached(DebuggerSession debuggerSession) {
        logger.info("attached to debug session");
    }

    @Override
    public void sessionDetached(DebuggerSession debuggerSession) {
        logger.info("detached from debug session");
    }

    @Override
    public void sessionRemoved(DebuggerSession session) {
        logger.info("debug session is removed, invalid name mapper's cache");
        // After this, getLatestAssistIndex returns 0 for every name until lookups or recompiled
        // classes add entries again.
        nameMapper.invalidate();
    }
}

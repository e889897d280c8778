/*
 * Debugger command that re-creates the breakpoint requests of one class. When run, action takes
 * the current session's process, its request manager and the breakpoint manager, then handles each
 * breakpoint whose class name equals the given name. HotCodeNameMapper.invalidate queues this
 * command through DebuggerHelper after it finds a class already in its cache.
 */
package com.taobao.hotcode.ide.debug;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.managerThread.DebuggerCommand;
import com.intellij.debugger.engine.requests.RequestManagerImpl;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.debugger.ui.breakpoints.Breakpoint;
import com.intellij.debugger.ui.breakpoints.BreakpointManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public class ReloadBreakPointCommand implements DebuggerCommand {
    private final static Logger logger = Logger.getInstance(ReloadBreakPointCommand.class);
    // current project
    private Project project;
    // class name that need to refresh breakpoint
    private String className;

    public ReloadBreakPointCommand(Project project, String className) {
        this.project = project;
        this.className = className;
    }

    @Override
    public void action() {
        logger.info("refresh breakpoints in order to make hotcode name mapper start to work");

        DebuggerManagerEx debuggerManager = DebuggerManagerEx.getInstanceEx(project);
        DebuggerSession session = debuggerManager.getContext().getDebuggerSession();
        // action relies on a debug session being active when it runs.
        assert session != null; // this code will be executed in debug process, do not expect session is null at this point
        DebugProcessImpl process = session.getProcess();
        RequestManagerImpl requestManager = process.getRequestsManager();
        BreakpointManager breakpointManager = debuggerManager.getBreakpointManager();

        for (Breakpoint breakpoint : breakpointManager.getBreakpoints()) {
            String breakPointClassName = breakpoint.getClassName();
            // The match is an exact string comparison against the name passed in, and breakpoints
            // with no class name are skipped.
            if (breakPointClassName != null && breakPointClassName.equals(className)) {
                // The old request is deleted before a new one is created, so the breakpoint is
                // registered once against the process rather than twice. Marking it unverified
                // first drops its earlier verified state.
                breakpoint.markVerified(false);
                requestManager.deleteRequest(breakpoint);
                breakpoint.createRequest(process);
            }
        }
    }

    @Override
    public void commandCancelled() {
        // Nothing has been changed before action runs, so a cancelled command only logs.
        logger.info("the action for refresh breakpoints is cancelled");
    }
}

package com.taobao.hotcode.ide.debug;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.managerThread.DebuggerCommand;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

/**
 * Runs debugger commands on the manager thread of the project's current debug session.
 */
public class DebuggerHelper {
    private final static Logger logger = Logger.getInstance(DebuggerHelper.class);

    /**
     * With no debug session the command is not run.
     */
    public static void execute(Project project, DebuggerCommand command) {
        DebuggerSession session = DebuggerManagerEx.getInstanceEx(project).getContext().getDebuggerSession();
        if (session == null) {
            logger.debug("no debug session, skip " + command);
            return;
        }
        session.getProcess().getManagerThread().invokeCommand(command);
    }
}

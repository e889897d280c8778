// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.impl.DebuggerContextImpl;
import com.intellij.debugger.impl.DebuggerManagerListener;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.debugger.ui.breakpoints.BreakpointManager;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A project's debugger: its name mappers, its listeners, its breakpoints and the current session.
 */
public class DebuggerManagerEx {
    private final List<DebuggerManagerListener> listeners = new CopyOnWriteArrayList<DebuggerManagerListener>();
    private final List<NameMapper> nameMappers = new CopyOnWriteArrayList<NameMapper>();
    private final DebuggerContextImpl context = new DebuggerContextImpl();
    private final BreakpointManager breakpointManager;

    private DebuggerManagerEx(Project project) {
        this.breakpointManager = new BreakpointManager(project);
    }

    /**
     * Unlike IntelliJ's abstract DebuggerManagerEx, which comes from the project's registered
     * DebuggerManager service, this class is concrete and is built by the factory passed to the
     * project's getService.
     */
    public static DebuggerManagerEx getInstanceEx(Project project) {
        return project.getService(DebuggerManagerEx.class, DebuggerManagerEx::new);
    }

    public void addDebuggerManagerListener(DebuggerManagerListener listener) {
        listeners.add(listener);
    }

    public void removeDebuggerManagerListener(DebuggerManagerListener listener) {
        listeners.remove(listener);
    }

    public void addClassNameMapper(NameMapper mapper) {
        nameMappers.add(mapper);
    }

    public void removeClassNameMapper(NameMapper mapper) {
        nameMappers.remove(mapper);
    }

    public List<NameMapper> getClassNameMappers() {
        return nameMappers;
    }

    public DebuggerContextImpl getContext() {
        return context;
    }

    public BreakpointManager getBreakpointManager() {
        return breakpointManager;
    }

    /**
     * Starts a session over the process and tells the listeners.
     */
    public DebuggerSession attach(DebugProcessImpl process) {
        DebuggerSession session = new DebuggerSession(process);
        context.setDebuggerSession(session);
        for (DebuggerManagerListener l : listeners) {
            l.sessionAttached(session);
        }
        return session;
    }

    /**
     * Ends the current session and tells the listeners.
     */
    public void detach() {
        DebuggerSession session = context.getDebuggerSession();
        if (session == null) {
            return;
        }
        for (DebuggerManagerListener l : listeners) {
            l.sessionDetached(session);
        }
        context.setDebuggerSession(null);
        session.getProcess().getManagerThread().close();
        for (DebuggerManagerListener l : listeners) {
            l.sessionRemoved(session);
        }
    }
}

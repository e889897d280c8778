// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BreakpointManager {
    private final Project project;
    private final List<Breakpoint> breakpoints = new CopyOnWriteArrayList<Breakpoint>();

    public BreakpointManager(Project project) {
        this.project = project;
    }

    public List<Breakpoint> getBreakpoints() {
        return breakpoints;
    }

    public LineBreakpoint addLineBreakpoint(String className, int line) {
        LineBreakpoint breakpoint = new LineBreakpoint(project, className, line);
        breakpoints.add(breakpoint);
        return breakpoint;
    }
}

// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.ui.breakpoints;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.NameMapper;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequestManager;

import java.util.List;

/**
 * A breakpoint at a line of a class. Its class's JVM name comes from the registered name mappers,
 * falling back to the plain name; when that class is loaded the breakpoint is set at the line,
 * otherwise a class prepare request waits for the class.
 */
public class LineBreakpoint extends Breakpoint {
    private final Project project;
    private final String className;
    private final int line;

    public LineBreakpoint(Project project, String className, int line) {
        this.project = project;
        this.className = className;
        this.line = line;
    }

    @Override
    public String getClassName() {
        return className;
    }

    public String getJvmClassName() {
        PsiClass psiClass = JavaPsiFacade.getInstance(project).findClass(className.replace('$', '.'), GlobalSearchScope.allScope(project));
        if (psiClass != null) {
            for (NameMapper mapper : DebuggerManagerEx.getInstanceEx(project).getClassNameMappers()) {
                String name = mapper.getQualifiedName(psiClass);
                if (name != null) {
                    return name;
                }
            }
        }
        return className;
    }

    @Override
    public void createRequest(DebugProcessImpl process) {
        String jvmName = getJvmClassName();
        EventRequestManager erm = process.getRequestsManager().getEventRequestManager();
        List<ReferenceType> types = process.getVirtualMachineProxy().classesByName(jvmName);
        if (types.isEmpty()) {
            ClassPrepareRequest request = erm.createClassPrepareRequest();
            request.addClassFilter(jvmName);
            process.getRequestsManager().registerRequest(this, request);
            request.enable();
            return;
        }
        createRequest(process, types.get(0));
    }

    /**
     * Sets the breakpoint in a loaded type, as when its class prepare request fires.
     */
    public void createRequest(DebugProcessImpl process, ReferenceType type) {
        try {
            List<Location> locations = type.locationsOfLine(line);
            if (!locations.isEmpty()) {
                BreakpointRequest request = process.getRequestsManager().getEventRequestManager()
                        .createBreakpointRequest(locations.get(0));
                process.getRequestsManager().registerRequest(this, request);
                request.enable();
                markVerified(true);
            }
        } catch (AbsentInformationException e) {
            markVerified(false);
        }
    }
}

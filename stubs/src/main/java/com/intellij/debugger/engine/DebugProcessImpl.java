// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.jdi.VirtualMachineProxy;
import com.intellij.debugger.engine.requests.RequestManagerImpl;
import com.intellij.openapi.project.Project;
import com.sun.jdi.VirtualMachine;

/**
 * A debug run of a project: the target VM, the manager thread commands run on, and the requests
 * the debugger made in the target.
 */
public class DebugProcessImpl implements DebugProcess {
    private final Project project;
    private final VirtualMachineProxy virtualMachineProxy;
    private final DebuggerManagerThreadImpl managerThread = new DebuggerManagerThreadImpl();
    private final RequestManagerImpl requestManager;

    public DebugProcessImpl(Project project, VirtualMachine virtualMachine) {
        this.project = project;
        this.virtualMachineProxy = new VirtualMachineProxy(virtualMachine);
        this.requestManager = new RequestManagerImpl(virtualMachine.eventRequestManager());
    }

    public Project getProject() {
        return project;
    }

    @Override
    public VirtualMachineProxy getVirtualMachineProxy() {
        return virtualMachineProxy;
    }

    public DebuggerManagerThreadImpl getManagerThread() {
        return managerThread;
    }

    public RequestManagerImpl getRequestsManager() {
        return requestManager;
    }
}

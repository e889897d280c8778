// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.engine.jdi;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;

import java.util.List;

/**
 * The debugger's handle on the target VM.
 */
public class VirtualMachineProxy {
    private final VirtualMachine virtualMachine;

    public VirtualMachineProxy(VirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public List<ReferenceType> classesByName(String name) {
        return virtualMachine.classesByName(name);
    }
}

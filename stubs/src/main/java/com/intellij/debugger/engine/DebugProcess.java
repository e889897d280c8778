// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.jdi.VirtualMachineProxy;

public interface DebugProcess {
    VirtualMachineProxy getVirtualMachineProxy();
}

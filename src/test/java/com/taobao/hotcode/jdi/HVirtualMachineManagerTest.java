package com.taobao.hotcode.jdi;

import com.sun.jdi.ThreadReference;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HVirtualMachineManagerTest {

    @Test
    public void suspendedVmComesBackWrappedWithItsManagers() throws Exception {
        try (Debuggee d = Debuggee.launch("sample.Idle", false, true)) {
            assertTrue(d.vm instanceof HVirtualMachine);
            HVirtualMachine hvm = (HVirtualMachine) d.vm;
            assertNotNull(hvm.eventManager());
            assertNotNull(hvm.breakpointManager());
            assertFalse(hvm.allThreads().isEmpty());
            for (ThreadReference t : hvm.allThreads()) {
                assertTrue(t instanceof HThreadReference);
            }
        }
    }
}

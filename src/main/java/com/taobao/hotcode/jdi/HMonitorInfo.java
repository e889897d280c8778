/*
 * Wraps a JDI monitor info so that the monitor object and its owning thread come back as wrappers
 * of the same VM.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;

/**
 * Monitor info wrapper. The monitor and the owning thread come back wrapped.
 */
public class HMonitorInfo extends HMirror implements MonitorInfo {

    public HMonitorInfo(HVirtualMachine virtualMachine, MonitorInfo underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected MonitorInfo underlying() {
	return (MonitorInfo) super.underlying();
    }

    @Override
    public ObjectReference monitor() {
	return HWrapper.wrap(hVirtualMachine(), underlying().monitor());
    }

    @Override
    public int stackDepth() {
	// The depth is a plain int, so it needs no wrapping.
	return underlying().stackDepth();
    }

    @Override
    public ThreadReference thread() {
	return HWrapper.wrap(hVirtualMachine(), underlying().thread());
    }
}

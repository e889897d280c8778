/*
 * Wraps a monitor waited event. It returns the monitor object through HWrapper and passes the
 * timed-out flag straight through, since a boolean needs no wrapping.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.MonitorWaitedEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMonitorWaitedEvent extends HLocatableEvent implements MonitorWaitedEvent {

	public HMonitorWaitedEvent(HVirtualMachine hVirtualMachine,
			MonitorWaitedEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected MonitorWaitedEvent underlying() {
		return (MonitorWaitedEvent) super.underlying();
	}

	@Override
	public ObjectReference monitor() {
		return HWrapper.wrap(hVirtualMachine(), underlying().monitor());
	}

	@Override
	public boolean timedout() {
		return underlying().timedout();
	}

}

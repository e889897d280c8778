/*
 * Wraps a monitor wait event. It returns the monitor object through HWrapper and passes the wait
 * timeout straight through as a primitive long, which needs no wrapping.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.MonitorWaitEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMonitorWaitEvent extends HLocatableEvent implements MonitorWaitEvent {

	public HMonitorWaitEvent(HVirtualMachine hVirtualMachine,
			MonitorWaitEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected MonitorWaitEvent underlying() {
		return (MonitorWaitEvent) super.underlying();
	}

	@Override
	public ObjectReference monitor() {
		return HWrapper.wrap(hVirtualMachine(), underlying().monitor());
	}

	@Override
	public long timeout() {
		return underlying().timeout();
	}

}

/*
 * Wraps a monitor contended enter event so that monitor() returns the contended object through
 * HWrapper, bound to the owning HVirtualMachine.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MonitorContendedEnterEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMonitorContendedEnterEvent extends HLocatableEvent implements MonitorContendedEnterEvent {

	/**
	 * The parameter is typed as LocatableEvent, but the argument has to be a
	 * MonitorContendedEnterEvent, since underlying() casts to it.
	 */
	public HMonitorContendedEnterEvent(HVirtualMachine hVirtualMachine,
			LocatableEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected MonitorContendedEnterEvent underlying() {
		return (MonitorContendedEnterEvent) super.underlying();
	}
	
	@Override
	public ObjectReference monitor() {
		return HWrapper.wrap(hVirtualMachine(), underlying().monitor());
	}

}

/*
 * Wrapper for the event raised when a thread gets a monitor it had to contend for. monitor()
 * returns the object through HWrapper, and location and thread come from HLocatableEvent.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.MonitorContendedEnteredEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMonitorContendedEnteredEvent extends HLocatableEvent implements MonitorContendedEnteredEvent {

	public HMonitorContendedEnteredEvent(HVirtualMachine hVirtualMachine,
			MonitorContendedEnteredEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected MonitorContendedEnteredEvent underlying() {
		return (MonitorContendedEnteredEvent) super.underlying();
	}
	
	@Override
	public ObjectReference monitor() {
		return HWrapper.wrap(hVirtualMachine(), underlying().monitor());
	}

}

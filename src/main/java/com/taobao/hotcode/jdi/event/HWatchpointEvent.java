/*
 * Watchpoint wrapper shared by the access and modification variants. It returns the watched field,
 * the object holding it and the field's current value, each passed through HWrapper, on top of the
 * location and thread from HLocatableEvent.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;
import com.sun.jdi.event.WatchpointEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HWatchpointEvent extends HLocatableEvent implements WatchpointEvent {

	public HWatchpointEvent(HVirtualMachine hVirtualMachine,
			WatchpointEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected WatchpointEvent underlying() {
		return (WatchpointEvent) super.underlying();
	}

	@Override
	public Field field() {
		return HWrapper.wrap(hVirtualMachine(), underlying().field());
	}

	@Override
	public ObjectReference object() {
		return HWrapper.wrap(hVirtualMachine(), underlying().object());
	}

	@Override
	public Value valueCurrent() {
		return HWrapper.wrap(hVirtualMachine(), underlying().valueCurrent());
	}

}

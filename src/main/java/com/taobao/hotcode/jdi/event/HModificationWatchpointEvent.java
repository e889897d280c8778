/*
 * Modification watchpoint wrapper that adds the value a field is about to receive, wrapped through
 * HWrapper, to the handling inherited from HWatchpointEvent.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.Value;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HModificationWatchpointEvent extends HWatchpointEvent implements ModificationWatchpointEvent {

	/**
	 * The argument must be a ModificationWatchpointEvent, because underlying() casts to that type.
	 */
	public HModificationWatchpointEvent(HVirtualMachine hVirtualMachine,
			WatchpointEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected ModificationWatchpointEvent underlying() {
		return (ModificationWatchpointEvent) super.underlying();
	}
	
	@Override
	public Value valueToBe() {
		return HWrapper.wrap(hVirtualMachine(), underlying().valueToBe());
	}

}

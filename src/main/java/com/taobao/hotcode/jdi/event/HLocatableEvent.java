/*
 * Base wrapper for JDI events that carry a code location and a thread. Subclasses narrow
 * underlying() by casting and inherit location() and thread(), which pass the raw values through
 * HWrapper so that callers see only objects bound to the owning HVirtualMachine.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.LocatableEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HLocatableEvent extends HEvent implements LocatableEvent {

	public HLocatableEvent(HVirtualMachine hVirtualMachine, LocatableEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected LocatableEvent underlying() {
		return (LocatableEvent) super.underlying();
	}
	
	@Override
	public Location location() {
		return HWrapper.wrap(hVirtualMachine(), underlying().location());
	}

	@Override
	public ThreadReference thread() {
		return HWrapper.wrap(hVirtualMachine(), underlying().thread());
	}

}

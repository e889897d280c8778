/*
 * Exception event wrapper that adds the thrown exception object and its catch location to the
 * location and thread handling of HLocatableEvent, wrapping each through HWrapper.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HExceptionEvent extends HLocatableEvent implements ExceptionEvent {

	/**
	 * The parameter accepts any LocatableEvent, but the argument must be an ExceptionEvent,
	 * because underlying() casts to that type on every accessor call.
	 */
	public HExceptionEvent(HVirtualMachine hVirtualMachine,
			LocatableEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected ExceptionEvent underlying() {
		return (ExceptionEvent) super.underlying();
	}
	
	@Override
	public Location catchLocation() {
		return HWrapper.wrap(hVirtualMachine(), underlying().catchLocation());
	}

	@Override
	public ObjectReference exception() {
		return HWrapper.wrap(hVirtualMachine(), underlying().exception());
	}

}

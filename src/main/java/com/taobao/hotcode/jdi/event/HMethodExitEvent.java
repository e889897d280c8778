/*
 * Method exit wrapper that exposes the method and its return value through HWrapper. Like the
 * entry wrapper, it reports the original request found by the method breakpoint manager when there
 * is one.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.Method;
import com.sun.jdi.Value;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;
import com.taobao.hotcode.jdi.request.HRequestWrapper;

public class HMethodExitEvent extends HLocatableEvent implements MethodExitEvent {

	/**
	 * Looked up once in the constructor. When it is null, request() returns whatever the
	 * superclass reports for the delivered event.
	 */
	private final EventRequest request;
	
	public HMethodExitEvent(HVirtualMachine hVirtualMachine, MethodExitEvent underlying) {
		super(hVirtualMachine, underlying);
		request = hVirtualMachine.methodBreakpointManager().findOriginalRequest(underlying.request());
	}

	@Override
	protected MethodExitEvent underlying() {
		return (MethodExitEvent) super.underlying();
	}
	
	@Override
	public EventRequest request() {
		if (request != null) {
			return HRequestWrapper.wrap(hVirtualMachine(), request);
		}
		return super.request();
	}

	@Override
	public Method method() {
		return HWrapper.wrap(hVirtualMachine(), underlying().method());
	}

	@Override
	public Value returnValue() {
		return HWrapper.wrap(hVirtualMachine(), underlying().returnValue());
	}

}

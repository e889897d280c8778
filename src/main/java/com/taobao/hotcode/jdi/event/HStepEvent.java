/*
 * Step event wrapper whose request() reports the original step request looked up through the step
 * manager. Location and thread handling come from HLocatableEvent.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.request.HRequestWrapper;

public class HStepEvent extends HLocatableEvent implements StepEvent {

	/**
	 * Resolved once when the wrapper is built. When it is null, request() falls back to the
	 * request reported by the superclass.
	 */
	private final EventRequest request;
	
	public HStepEvent(HVirtualMachine hVirtualMachine, StepEvent underlying) {
		super(hVirtualMachine, underlying);
		request = hVirtualMachine.stepManager().originalRequest(underlying.request());
	}

	@Override
	protected StepEvent underlying() {
		return (StepEvent) super.underlying();
	}
	
	@Override
	public EventRequest request() {
		if (request != null) {
			return HRequestWrapper.wrap(hVirtualMachine(), request);
		}
		return super.request();
	}

}

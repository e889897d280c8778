/*
 * Wraps a thread start event so that thread() returns the new thread through HWrapper, tied to the
 * owning HVirtualMachine.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ThreadStartEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HThreadStartEvent extends HEvent implements ThreadStartEvent {

	public HThreadStartEvent(HVirtualMachine hVirtualMachine,
			ThreadStartEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected ThreadStartEvent underlying() {
		return (ThreadStartEvent) super.underlying();
	}

	@Override
	public ThreadReference thread() {
		return HWrapper.wrap(hVirtualMachine(), underlying().thread());
	}

}

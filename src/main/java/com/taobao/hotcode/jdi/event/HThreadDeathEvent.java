/*
 * Wraps a thread death event so that thread() returns the dying thread through HWrapper, tied to
 * the owning HVirtualMachine.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ThreadDeathEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HThreadDeathEvent extends HEvent implements ThreadDeathEvent {

	public HThreadDeathEvent(HVirtualMachine hVirtualMachine,
			ThreadDeathEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected ThreadDeathEvent underlying() {
		return (ThreadDeathEvent) super.underlying();
	}

	@Override
	public ThreadReference thread() {
		return HWrapper.wrap(hVirtualMachine(), underlying().thread());
	}

}

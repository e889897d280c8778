/*
 * Wraps a VM disconnect event. Apart from narrowing underlying() to VMDisconnectEvent, every
 * behaviour comes from HEvent.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.event.VMDisconnectEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;

public class HVMDisconnectEvent extends HEvent implements VMDisconnectEvent {

	public HVMDisconnectEvent(HVirtualMachine hVirtualMachine,
			VMDisconnectEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected VMDisconnectEvent underlying() {
		return (VMDisconnectEvent) super.underlying();
	}

}

/*
 * Wraps a VM death event. Apart from narrowing underlying() to VMDeathEvent, it adds nothing to
 * HEvent.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.event.VMDeathEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;

public class HVMDeathEvent extends HEvent implements VMDeathEvent {

	public HVMDeathEvent(HVirtualMachine hVirtualMachine, VMDeathEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected VMDeathEvent underlying() {
		return (VMDeathEvent) super.underlying();
	}

}

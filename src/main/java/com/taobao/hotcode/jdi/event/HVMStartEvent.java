/*
 * Wraps a VM start event so that thread() returns the reported thread through HWrapper, tied to
 * the owning HVirtualMachine.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.VMStartEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HVMStartEvent extends HEvent implements VMStartEvent {

	public HVMStartEvent(HVirtualMachine hVirtualMachine, VMStartEvent underlying) {
		super(hVirtualMachine, underlying);
	}

	@Override
	protected VMStartEvent underlying() {
		return (VMStartEvent) super.underlying();
	}

	@Override
	public ThreadReference thread() {
		return HWrapper.wrap(hVirtualMachine(), underlying().thread());
	}

}

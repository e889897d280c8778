/*
 * Adapts a JDI ThreadStartRequest whose one added behaviour is a thread filter, forwarded after
 * HWrapper.unwrap.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ThreadStartRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HThreadStartRequest extends HEventRequest implements ThreadStartRequest {

	public HThreadStartRequest(HVirtualMachine virtualMachine, ThreadStartRequest underlying) {
		super(virtualMachine, underlying);
	}

	protected ThreadStartRequest underlying() {
		return (ThreadStartRequest) super.underlying();
	}

	/**
	 * No exception handling here, so underlying failures propagate unchanged to the caller.
	 */
	@Override
	public void addThreadFilter(ThreadReference rt) {
		underlying().addThreadFilter(HWrapper.unwrap(rt));
	}

}

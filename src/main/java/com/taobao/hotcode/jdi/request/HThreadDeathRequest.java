/*
 * Adapts a JDI ThreadDeathRequest whose one added behaviour is a thread filter, forwarded after
 * HWrapper.unwrap.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ThreadDeathRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HThreadDeathRequest extends HEventRequest implements ThreadDeathRequest {

	public HThreadDeathRequest(HVirtualMachine virtualMachine, ThreadDeathRequest underlying) {
		super(virtualMachine, underlying);
	}

	protected ThreadDeathRequest underlying() {
		return (ThreadDeathRequest) super.underlying();
	}

	/**
	 * Exceptions from the underlying request are not caught and reach the caller.
	 */
	@Override
	public void addThreadFilter(ThreadReference rt) {
		underlying().addThreadFilter(HWrapper.unwrap(rt));
	}

}

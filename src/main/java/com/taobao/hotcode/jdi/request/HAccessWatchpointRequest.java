/*
 * Typed wrapper for a JDI access watchpoint request: all behaviour comes from HWatchpointRequest,
 * and underlying() only narrows the wrapped request to AccessWatchpointRequest.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.request.AccessWatchpointRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;

public class HAccessWatchpointRequest extends HWatchpointRequest implements
		AccessWatchpointRequest {
	public HAccessWatchpointRequest(HVirtualMachine virtualMachine,
			AccessWatchpointRequest underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected AccessWatchpointRequest underlying() {
		return (AccessWatchpointRequest) super.underlying();
	}
}

package com.taobao.hotcode.jdi.request;

import com.sun.jdi.request.VMDeathRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;

/**
 * Has no filters of its own; everything goes through HEventRequest.
 */
public class HVMDeathRequest extends HEventRequest implements VMDeathRequest {

	public HVMDeathRequest(HVirtualMachine virtualMachine, VMDeathRequest underlying) {
		super(virtualMachine, underlying);
	}

	protected VMDeathRequest underlying() {
		return (VMDeathRequest) super.underlying();
	}
}

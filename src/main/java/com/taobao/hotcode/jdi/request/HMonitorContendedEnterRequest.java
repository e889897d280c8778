/*
 * Adapts a JDI MonitorContendedEnterRequest by forwarding every filter call to the request it
 * wraps. ReferenceType, ObjectReference and ThreadReference arguments go through HWrapper.unwrap
 * first, and class pattern strings pass through unchanged.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MonitorContendedEnterRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMonitorContendedEnterRequest extends HEventRequest implements MonitorContendedEnterRequest {

	public HMonitorContendedEnterRequest(HVirtualMachine virtualMachine, MonitorContendedEnterRequest underlying) {
		super(virtualMachine, underlying);
	}

	/**
	 * Narrows HEventRequest's stored request to this interface. The cast relies on HEventRequest
	 * returning the request handed to the constructor.
	 */
	protected MonitorContendedEnterRequest underlying() {
		return (MonitorContendedEnterRequest) super.underlying();
	}

	/**
	 * No exceptions are caught here, so failures from the underlying request reach the caller as
	 * thrown.
	 */
	@Override
	public void addClassExclusionFilter(String classPattern) {
		underlying().addClassExclusionFilter(classPattern);
	}

	@Override
	public void addClassFilter(ReferenceType rt) {
		underlying().addClassFilter(HWrapper.unwrap(rt));
	}

	@Override
	public void addClassFilter(String classPattern) {
		underlying().addClassFilter(classPattern);
	}

	@Override
	public void addInstanceFilter(ObjectReference or) {
		underlying().addInstanceFilter(HWrapper.unwrap(or));
	}

	@Override
	public void addThreadFilter(ThreadReference rt) {
		underlying().addThreadFilter(HWrapper.unwrap(rt));
	}

}

/*
 * Adapts a JDI MonitorWaitedRequest by forwarding every filter to the wrapped request. Class,
 * instance and thread objects are passed through HWrapper.unwrap first, and class pattern strings
 * are forwarded as they are.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MonitorWaitedRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMonitorWaitedRequest extends HEventRequest implements MonitorWaitedRequest {

	public HMonitorWaitedRequest(HVirtualMachine virtualMachine, MonitorWaitedRequest underlying) {
		super(virtualMachine, underlying);
	}

	/**
	 * Casts HEventRequest's stored request to this interface. This is valid as long as
	 * HEventRequest returns the request passed to the constructor.
	 */
	protected MonitorWaitedRequest underlying() {
		return (MonitorWaitedRequest) super.underlying();
	}

	@Override
	public void addClassExclusionFilter(String classPattern) {
		underlying().addClassExclusionFilter(classPattern);
	}

	/**
	 * Exceptions from the underlying request are not caught and reach the caller unchanged.
	 */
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

/*
 * Adapts a JDI MonitorWaitRequest by forwarding each filter to the wrapped request. ReferenceType,
 * ObjectReference and ThreadReference arguments are passed through HWrapper.unwrap first, and
 * pattern strings are forwarded unchanged.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MonitorWaitRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMonitorWaitRequest extends HEventRequest implements MonitorWaitRequest {

	public HMonitorWaitRequest(HVirtualMachine virtualMachine, MonitorWaitRequest underlying) {
		super(virtualMachine, underlying);
	}

	/**
	 * Recovers the typed request from HEventRequest. The cast depends on HEventRequest returning
	 * the object given at construction.
	 */
	protected MonitorWaitRequest underlying() {
		return (MonitorWaitRequest) super.underlying();
	}

	@Override
	public void addClassExclusionFilter(String classPattern) {
		underlying().addClassExclusionFilter(classPattern);
	}

	/**
	 * None of these forwarders catches exceptions, so underlying failures reach the caller
	 * directly.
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

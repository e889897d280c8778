/*
 * Adapts a JDI MonitorContendedEnteredRequest by forwarding each filter call to the request it
 * wraps. Object arguments (class, instance and thread) pass through HWrapper.unwrap first, while
 * string patterns go through as given.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MonitorContendedEnteredRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMonitorContendedEnteredRequest extends HEventRequest implements MonitorContendedEnteredRequest {

	public HMonitorContendedEnteredRequest(HVirtualMachine virtualMachine, MonitorContendedEnteredRequest underlying) {
		super(virtualMachine, underlying);
	}

	/**
	 * Casts HEventRequest's stored request back to this interface. This holds as long as
	 * HEventRequest returns the request given to the constructor.
	 */
	protected MonitorContendedEnteredRequest underlying() {
		return (MonitorContendedEnteredRequest) super.underlying();
	}

	@Override
	public void addClassExclusionFilter(String classPattern) {
		underlying().addClassExclusionFilter(classPattern);
	}

	/**
	 * No exceptions are caught in any filter method, so errors from the underlying request
	 * propagate unchanged.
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

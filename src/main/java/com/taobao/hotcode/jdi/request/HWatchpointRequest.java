/*
 * Wraps a JDI watchpoint request. The field it watches is handed back wrapped, and mirror filters
 * are unwrapped before they are delegated. Pattern filters pass straight through to the underlying
 * request that HEventRequest holds.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.WatchpointRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

/**
 * Base of the access and modification watchpoint requests. Mirror arguments are unwrapped before
 * they reach the underlying request, and the watched field comes back wrapped.
 */
public class HWatchpointRequest extends HEventRequest implements WatchpointRequest {

	public HWatchpointRequest(HVirtualMachine virtualMachine, WatchpointRequest underlying) {
		super(virtualMachine, underlying);
	}

	/**
	 * Narrows the stored request, which relies on the constructor having been given a
	 * WatchpointRequest.
	 */
	protected WatchpointRequest underlying() {
		return (WatchpointRequest) super.underlying();
	}

	@Override
	public Field field() {
		// The underlying request returns a raw Field, which is wrapped so that callers stay within
		// the wrapped mirrors.
		return HWrapper.wrap(hVirtualMachine(), underlying().field());
	}

	@Override
	public void addClassExclusionFilter(String classPattern) {
		underlying().addClassExclusionFilter(classPattern);
	}

	@Override
	public void addClassFilter(ReferenceType rt) {
		// The underlying request expects its own mirrors, so the wrapped one is unwrapped first;
		// the instance and thread filters do the same.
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

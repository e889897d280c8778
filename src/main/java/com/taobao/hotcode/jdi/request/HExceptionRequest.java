/*
 * Wraps a JDI exception request so that callers only ever handle wrapped mirrors. Every call is
 * delegated to the underlying request that HEventRequest holds. Mirror arguments are unwrapped
 * before they are passed on, and the exception type that comes back is wrapped for
 * hVirtualMachine().
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ExceptionRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

/**
 * Forwards each filter to the wrapped request. Mirror arguments are unwrapped first, and the
 * exception type comes back wrapped.
 */
public class HExceptionRequest extends HEventRequest implements ExceptionRequest {

	public HExceptionRequest(HVirtualMachine virtualMachine, ExceptionRequest underlying) {
		super(virtualMachine, underlying);
	}

	/**
	 * Narrows the stored request to its real type, which relies on the constructor having been
	 * given an ExceptionRequest.
	 */
	protected ExceptionRequest underlying() {
		return (ExceptionRequest) super.underlying();
	}

	@Override
	public ReferenceType exception() {
		// The underlying request answers with a raw mirror, so it is wrapped before any caller
		// sees it.
		return HWrapper.wrap(hVirtualMachine(), underlying().exception());
	}

	@Override
	public boolean notifyCaught() {
		return underlying().notifyCaught();
	}

	@Override
	public boolean notifyUncaught() {
		return underlying().notifyUncaught();
	}

	@Override
	public void addClassExclusionFilter(String classPattern) {
		underlying().addClassExclusionFilter(classPattern);
	}

	@Override
	public void addClassFilter(ReferenceType rt) {
		// The underlying request expects its own raw mirrors, so the type is unwrapped first; the
		// instance and thread filters below do the same.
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

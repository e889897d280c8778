/*
 * Adapts a JDI StepRequest and coordinates it with the virtual machine's step manager. Exclusion
 * patterns are recorded with the step manager as well as on the underlying request. Enabling goes
 * ahead only when the step manager's handleStepRequest accepts the underlying request. The filter
 * methods and getters catch any Throwable and pass it to ExceptionFilter.processException, whose
 * result becomes each getter's return value.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.StepRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;
import com.taobao.hotcode.jdi.exceptionfilter.ExceptionFilter;

public class HStepRequest extends HEventRequest implements StepRequest {

	public HStepRequest(HVirtualMachine virtualMachine, StepRequest underlying) {
		super(virtualMachine, underlying);
		// Extends the inherited description with depth, size and thread name. If any of these
		// fails, the exception is swallowed and desc keeps only the parts appended before the
		// failure.
		try {
			desc.append(" depth=").append(depth());
			desc.append(" size=").append(size());
			desc.append(" thread='").append(thread().name()).append("'");
		} catch (Exception ignored) {
		}
	}

	protected StepRequest underlying() {
		return (StepRequest) super.underlying();
	}

	@Override
	public void addClassExclusionFilter(String classPattern) {
		try {
			underlying().addClassExclusionFilter(classPattern);
			// Runs after the underlying call, so the step manager records the pattern only if the
			// underlying request accepted it. The raw request, not this wrapper, is the key.
			hVirtualMachine().stepManager().addClassExclusionFilter(underlying(), classPattern);
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, classPattern);
		}
	}

	@Override
	public void addClassFilter(ReferenceType rt) {
		try {
			underlying().addClassFilter(HWrapper.unwrap(rt));
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, rt);
		}
	}

	@Override
	public void addClassFilter(String classPattern) {
		try {
			underlying().addClassFilter(classPattern);
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, classPattern);
		}
	}

	@Override
	public void addInstanceFilter(ObjectReference or) {
		try {
			underlying().addInstanceFilter(HWrapper.unwrap(or));
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, or);
		}
	}

	@Override
	public int depth() {
		try {
			return underlying().depth();
		} catch (Throwable thr) {
			// The processException result is cast to Integer and unboxed to int; the same holds
			// for size below.
			return (Integer) ExceptionFilter.processException(this, thr);
		}
	}

	@Override
	public int size() {
		try {
			return underlying().size();
		} catch (Throwable thr) {
			return (Integer) ExceptionFilter.processException(this, thr);
		}
	}

	@Override
	public ThreadReference thread() {
		try {
			// The thread is rewrapped for this virtual machine so callers never see the raw JDI
			// thread.
			return HWrapper.wrap(hVirtualMachine(), underlying().thread());
		} catch (Throwable thr) {
			return (ThreadReference) ExceptionFilter.processException(this, thr);
		}
	}

	@Override
	public void setSuspendPolicy(int policy) {
		super.setSuspendPolicy(policy);
	}

	@Override
	public void enable() {
		// When the step manager declines, the request simply stays as it was and no exception is
		// raised.
		if (hVirtualMachine().stepManager().handleStepRequest(underlying())) {
			super.enable();
		}
	}

	@Override
	public void setEnabled(boolean val) {
		if (val) {
			if (hVirtualMachine().stepManager().handleStepRequest(underlying())) {
				super.setEnabled(val);
			}
		} else {
			// Disabling never consults the step manager, so a request can always be turned off.
			super.setEnabled(val);
		}
	}

}

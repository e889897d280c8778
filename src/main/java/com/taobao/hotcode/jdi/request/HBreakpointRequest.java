/*
 * Wraps a JDI breakpoint request so each filter and state change reaches both the wrapped request
 * and the virtual machine wrapper's breakpoint manager, keyed by the wrapped request. Mirrors
 * passed in are unwrapped before use, and the location is wrapped again on the way out. Failures
 * in the real calls go to ExceptionFilter, while failures that only affect the log description are
 * swallowed.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;
import com.taobao.hotcode.jdi.exceptionfilter.ExceptionFilter;

public class HBreakpointRequest extends HEventRequest implements
		BreakpointRequest {

	public HBreakpointRequest(HVirtualMachine virtualMachine,
			BreakpointRequest underlying) {
		super(virtualMachine, underlying);
		try {
			// The description is built only when logging is on. Calling location() here works
			// because super has already stored the wrapped request, and any failure while reading
			// the location is ignored so that logging never makes construction fail.
			if (log.isEnabled()) {
				desc.append(" Location=").append(
						location().declaringType().name()).append("#").append(
						location().method().name()).append(":").append(
						location().lineNumber());
				log.info("in HBreakPointRequest: " + desc.toString());
			}
		} catch (Exception ignore) {
		}
	}

	@Override
	protected BreakpointRequest underlying() {
		return (BreakpointRequest) super.underlying();
	}

	@Override
	public void addInstanceFilter(ObjectReference or) {
		// The description step comes first and its errors are ignored, so a null or unreadable
		// reference still reaches the real call below, where failures go to the exception filter.
		try {
			desc.append(" InstanceFilter=").append(or.referenceType().name());
		} catch (Exception ignore) {
		}

		try {
			// The same unwrapped reference is given to the wrapped request and to the breakpoint
			// manager.
			ObjectReference o = HWrapper.unwrap(or);
			underlying().addInstanceFilter(o);
			hVirtualMachine().breakpointManager().addInstanceFilter(
					underlying(), o);
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, or);
		}
	}

	@Override
	public void addThreadFilter(ThreadReference tr) {
		try {
			desc.append(" ThreadFilter='").append(tr.name()).append("'");
		} catch (Exception ignore) {
		}

		try {
			ThreadReference t = HWrapper.unwrap(tr);
			underlying().addThreadFilter(t);
			hVirtualMachine().breakpointManager().addThreadFilter(underlying(),
					t);
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, tr);
		}
	}

	@Override
	public Location location() {
		try {
			// The wrapped request's Location is wrapped again for this virtual machine wrapper; on
			// failure the exception filter's value is returned instead.
			return HWrapper.wrap(hVirtualMachine(), underlying().location());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}

	/**
	 * Each state change below goes to the underlying request first, then to the breakpoint
	 * manager, keyed by the underlying request. The superclass already hands a failure of the
	 * underlying request to the exception filter, so only the manager's part is caught here.
	 */
	@Override
	public void addCountFilter(int count) {
		super.addCountFilter(count);
		try {
			hVirtualMachine().breakpointManager().addCountFilter(underlying(),
					count);
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, count);
		}
	}

	@Override
	public void disable() {
		super.disable();
		try {
			hVirtualMachine().breakpointManager().disable(underlying());
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr);
		}
	}

	@Override
	public void enable() {
		super.enable();
		try {
			hVirtualMachine().breakpointManager().enable(underlying());
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr);
		}
	}

	@Override
	public void setEnabled(boolean val) {
		super.setEnabled(val);
		try {
			hVirtualMachine().breakpointManager().setEnabled(underlying(), val);
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, val);
		}
	}

	@Override
	public void setSuspendPolicy(int policy) {
		super.setSuspendPolicy(policy);
		try {
			hVirtualMachine().breakpointManager().setSuspendPolicy(
					underlying(), policy);
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, policy);
		}
	}
}

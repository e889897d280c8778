/*
 * Wraps a JDI class prepare request, forwarding each filter and state change first to the wrapped
 * request and then to the virtual machine wrapper's class prepare manager, keyed by the wrapped
 * request, while recording filters in the log description. Apart from what the superclass catches,
 * nothing here handles exceptions, so failures from the filters and from the manager reach the
 * caller.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HClassPrepareRequest extends HEventRequest implements
		ClassPrepareRequest {

	public HClassPrepareRequest(HVirtualMachine virtualMachine,
			ClassPrepareRequest underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected ClassPrepareRequest underlying() {
		return (ClassPrepareRequest) super.underlying();
	}

	@Override
	public void addClassExclusionFilter(String classPattern) {
		// A null pattern is appended as the text null; if the wrapped request then throws, the
		// manager never records the filter.
		desc.append(" ClassExclusionFilter=").append(classPattern);
		underlying().addClassExclusionFilter(classPattern);
		hVirtualMachine().classPrepareManager().addClassExclusionFilter(
				underlying(), classPattern);
	}

	@Override
	public void addClassFilter(ReferenceType rt) {
		// Only the description step is guarded, because rt.name() can fail on a null or unusable
		// reference; the forwarding below still runs.
		try {
			desc.append(" HClassPrepareRequest rt ClassFilter=").append(
					rt.name());
		} catch (Exception ignore) {
		}
		ReferenceType t = HWrapper.unwrap(rt);
		underlying().addClassFilter(t);
		hVirtualMachine().classPrepareManager().addClassFilter(underlying(), t);
	}

	@Override
	public void addClassFilter(String classPattern) {
		desc.append(" HClassPrepareRequest classPattern ClassFilter=").append(
				classPattern);
		underlying().addClassFilter(classPattern);
		hVirtualMachine().classPrepareManager().addClassFilter(underlying(),
				classPattern);
	}

	@Override
	public void addSourceNameFilter(String sourceNamePattern) {
		desc.append(" SourceNameFilter=").append(sourceNamePattern);
		underlying().addSourceNameFilter(sourceNamePattern);
		hVirtualMachine().classPrepareManager().addSourceNameFilter(
				underlying(), sourceNamePattern);
	}

	/**
	 * The superclass disables the wrapped request, catching its failure, before the manager is
	 * told; the three state methods below follow the same order.
	 */
	@Override
	public void disable() {
		super.disable();
		hVirtualMachine().classPrepareManager().disable(underlying());
	}

	@Override
	public void enable() {
		super.enable();
		hVirtualMachine().classPrepareManager().enable(underlying());
	}

	@Override
	public void setEnabled(boolean val) {
		super.setEnabled(val);
		hVirtualMachine().classPrepareManager().setEnabled(underlying(), val);
	}

	@Override
	public void setSuspendPolicy(int policy) {
		super.setSuspendPolicy(policy);
		hVirtualMachine().classPrepareManager().setSuspendPolicy(underlying(),
				policy);
	}
}

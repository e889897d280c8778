/*
 * Wraps a JDI ThreadGroupReference, forwarding name, suspend and resume to the underlying group
 * and wrapping the parent, child groups and threads it returns. The thread list passes through
 * VmUtil.filterThreads before wrapping, while child groups are wrapped without filtering.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.taobao.hotcode.jdi.util.VmUtil;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.List;

public class HThreadGroupReference extends HObjectReference implements ThreadGroupReference {
	
	private static final Logger log = Logger.getLogger("tgr");

	public HThreadGroupReference(HVirtualMachine virtualMachine, ThreadGroupReference underlying) {
		super(virtualMachine,underlying);
	}

	@Override
	protected ThreadGroupReference underlying() {
		return (ThreadGroupReference) super.underlying();
	}

	@Override
	public String name() {
		return underlying().name();
	}

	@Override
	public ThreadGroupReference parent() {
		return HWrapper.wrap(hVirtualMachine(), underlying().parent());
	}

	@Override
	public void resume() {
		// Resume is logged at debug level only when logging is enabled; suspend is not logged.
		if ( log.isEnabled()) {
			log.debug("resume thread group " + this.name());
		}
		underlying().resume();
	}

	@Override
	public void suspend() {
		underlying().suspend();
	}

	@Override
	public List<ThreadGroupReference> threadGroups() {
		return HWrapper.wrapThreadGroupReferences(hVirtualMachine(),underlying().threadGroups());
	}

	@Override
	public List<ThreadReference> threads() {
		return HWrapper.wrapThreadReferences(hVirtualMachine(),VmUtil.filterThreads(underlying().threads()));
	}

}

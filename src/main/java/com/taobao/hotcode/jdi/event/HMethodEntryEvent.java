/*
 * Method entry wrapper that reports the request the debugger originally made instead of the one
 * the event arrived on. It also moves the reported location off lines that StackFrameUtil flags as
 * hot-code lines.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;
import com.taobao.hotcode.jdi.request.HRequestWrapper;
import com.taobao.hotcode.jdi.util.StackFrameUtil;

import java.util.List;

public class HMethodEntryEvent extends HLocatableEvent implements MethodEntryEvent {

	/**
	 * Resolved once at construction through the method breakpoint manager. Null means no original
	 * request was found, and request() then falls back to the event's own request.
	 */
	private final EventRequest request;
	
	public HMethodEntryEvent(HVirtualMachine hVirtualMachine, MethodEntryEvent underlying) {
		super(hVirtualMachine, underlying);
		this.request = hVirtualMachine.methodBreakpointManager().findOriginalRequest(underlying.request());
	}

	@Override
	protected MethodEntryEvent underlying() {
		return (MethodEntryEvent) super.underlying();
	}
	
	@Override
	public EventRequest request() {
		if (request != null) {
			return HRequestWrapper.wrap(hVirtualMachine(), request);
		}
		return super.request();
	}

	@Override
	public Location location() {
		// Reads the raw location instead of calling super.location(), so the value is wrapped
		// exactly once, at the end.
		Location location = underlying().location();
		int sourceLine = location.lineNumber();
		// When the entry line is flagged, the first unflagged entry of allLineLocations is used
		// instead. For example, if the first two entries are flagged and the third is not, the
		// third is returned. If every line is flagged or line information is absent, the original
		// location is kept.
		if (StackFrameUtil.isHotCodeLine(sourceLine)) {
			try {
				List<Location> locations = underlying().method().allLineLocations();
				for (Location l : locations) {
					if (!StackFrameUtil.isHotCodeLine(l.lineNumber())) {
						location = l;
						break;
					}
				}
			} catch (AbsentInformationException e) {
				// this is ignored intentionally
			}
		}
		return HWrapper.wrap(hVirtualMachine(), location);
	}

	@Override
	public Method method() {
		return HWrapper.wrap(hVirtualMachine(), underlying().method());
	}

}

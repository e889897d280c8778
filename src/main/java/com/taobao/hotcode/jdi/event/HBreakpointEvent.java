package com.taobao.hotcode.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.request.HRequestWrapper;

public class HBreakpointEvent extends HLocatableEvent implements BreakpointEvent {
    private final EventRequest request;

    public HBreakpointEvent(HVirtualMachine virtualMachine, BreakpointEvent underlying) {
        super(virtualMachine, underlying);
        // Looked up once, at construction. A null result means no original request is known, and
        // request() then falls back to wrapping the underlying event's request.
        request = virtualMachine.breakpointManager().originalBreakpointRequest(underlying.request());
    }


    /**
     * Gets the underlying (wrapped) mirror instance.
     *
     * @return the underlying (wrapped) mirror instance.
     */
    @Override
    protected BreakpointEvent underlying() {
        return (BreakpointEvent)super.underlying();
    }

    public Location location() {
        return super.location();
    }

    /**
     * Gets the event request which generated the event.
     *
     * @return the original breakpoint request if one is known, otherwise
     * the wrapped request of the underlying event.
     */
    public EventRequest request() {
        // The original request is wrapped anew on every call.
        if (request != null) {
            return HRequestWrapper.wrap(hVirtualMachine(), request);
        }
        return super.request();
    }
}

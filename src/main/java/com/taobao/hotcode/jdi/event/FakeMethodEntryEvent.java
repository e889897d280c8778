package com.taobao.hotcode.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;

/**
 * Presents a breakpoint hit as a MethodEntryEvent. The thread, location and method all come from
 * the breakpoint event. request() reports the method entry request instead, so consumers see the
 * request they registered.
 */
public class FakeMethodEntryEvent implements MethodEntryEvent {
    private final HVirtualMachine virtualMachine;
    private final MethodEntryRequest mer;
    private final BreakpointEvent be;

    /**
     * Creates a new event from the given event source.
     *
     * @param virtualMachine the HVirtualMachine entity for which this event
     *                       occurred
     * @param mer            the method entry request this event is reported for
     * @param be             the JDI {@link BreakpointEvent} which wraps this event
     */
    public FakeMethodEntryEvent(HVirtualMachine virtualMachine, MethodEntryRequest mer, BreakpointEvent be) {
        this.virtualMachine = virtualMachine;
        this.mer = mer;
        this.be = be;
    }

    @Override
    public ThreadReference thread() {
        return be.thread();
    }

    @Override
    public EventRequest request() {
        return mer;
    }

    @Override
    public VirtualMachine virtualMachine() {
        // Returns the wrapped JDI machine, not the HVirtualMachine given to the constructor.
        return virtualMachine.underlying();
    }

    @Override
    public Location location() {
        return be.location();
    }

    @Override
    public Method method() {
        return be.location().method();
    }
}

/*
 * Wraps a JDI Event as an HMirror bound to an HVirtualMachine. request() wraps the underlying
 * request through HRequestWrapper and routes any throwable to ExceptionFilter. Hashing and
 * equality both use the underlying event, so a wrapper and the raw event it holds agree.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HMirror;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.exceptionfilter.ExceptionFilter;
import com.taobao.hotcode.jdi.request.HRequestWrapper;

public class HEvent extends HMirror implements Event {
    public HEvent(HVirtualMachine virtualMachine, Event underlying) {
        super(virtualMachine, underlying);
    }

    /**
     * Gets the underlying (wrapped) mirror instance.
     *
     * @return the underlying (wrapped) mirror instance.
     */
    @Override
    protected Event underlying() {
        return (Event)super.underlying();
    }

    @Override
    public EventRequest request() {
        try {
            return HRequestWrapper.wrap(
                this.hVirtualMachine(),
                this.underlying().request());
        } catch (Throwable thr) {
            // Any failure goes to ExceptionFilter, and its return value is cast and returned as
            // the request.
            return (EventRequest)ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public int hashCode() {
        return underlying().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The argument goes through HEventWrapper.unwrap first, so it is compared in unwrapped
        // form against the underlying event.
        return underlying().equals(HEventWrapper.unwrap(obj));
    }
}

package com.taobao.hotcode.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.exceptionfilter.ExceptionFilter;

/**
 * Wraps every event returned by the underlying iterator. Each call routes any Throwable through
 * ExceptionFilter instead of letting it escape.
 */
public class HEventIterator implements EventIterator {
    /**
     * The virtual machine associated with this mirror.
     */
    private final HVirtualMachine virtualMachine;

    /**
     * The underlying wrapped mirror.
     */
    private final EventIterator underlying;

    /**
     * Creates a new instance for the given {@link HVirtualMachine virtual machine} and
     * the {@link EventIterator event iterator} being wrapped.
     *
     * @param virtualMachine The {@link HVirtualMachine virtual machine} associated with
     *                       this event iterator.
     * @param underlying     The {@link EventIterator event iterator} being wrapped.
     */
    public HEventIterator(HVirtualMachine virtualMachine, EventIterator underlying) {
        this.virtualMachine = virtualMachine;
        this.underlying     = underlying;
    }

    /**
     * Gets the {@link HVirtualMachine virtual machine} associated with this
     * {@link HEventIterator event iterator}.
     *
     * @return The {@link HVirtualMachine virtual machine} associated with
     *         this event iterator.
     */
    public HVirtualMachine virtualMachine() {
        return this.virtualMachine;
    }

    /**
     * Gets the {@link EventIterator event iterator} that this {@link HEventIterator }
     * wraps.
     *
     * @return The {@link EventIterator event iterator} being wrapped.
     */
    protected EventIterator underlying() {
        return this.underlying;
    }

    @Override
    public boolean hasNext() {
        try {
            return this.underlying().hasNext();
        } catch(Throwable thr) {
            // The filter's result is cast to Boolean and unboxed, so for this call it must yield a
            // Boolean.
            return (Boolean)ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public Event next() {
        try {
            // next() and nextEvent() advance the same underlying iterator and wrap the event the
            // same way.
            return HEventWrapper.wrap(
                this.virtualMachine(),
                this.underlying().next());
        } catch(Throwable thr) {
            return (Event)ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public void remove() {
        try {
            this.underlying().remove();
        } catch(Throwable thr) {
            // remove has no result, so whatever the filter returns is dropped.
            ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public Event nextEvent() {
        try {
            return HEventWrapper.wrap(
                this.virtualMachine(),
                this.underlying().nextEvent());
        } catch(Throwable thr) {
            return (Event)ExceptionFilter.processException(this, thr);
        }
    }
}

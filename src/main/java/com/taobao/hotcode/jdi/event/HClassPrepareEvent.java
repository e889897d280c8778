package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;
import com.taobao.hotcode.jdi.request.HRequestWrapper;

/**
 * Wraps a class prepare event so that its type, thread and request are all seen through the
 * HVirtualMachine.
 */
public class HClassPrepareEvent extends HEvent implements ClassPrepareEvent {
    private final EventRequest request;

    public HClassPrepareEvent(HVirtualMachine virtualMachine, ClassPrepareEvent underlying) {
        super(virtualMachine, underlying);

        // Resolved once, at construction. Null means request() falls back to wrapping the
        // underlying event's request.
        request = virtualMachine.classPrepareManager().originalClassPrepareRequest(underlying.request());
    }

    /**
     * Gets the underlying (wrapped) mirror instance.
     *
     * @return the underlying (wrapped) mirror instance.
     */
    @Override
    protected ClassPrepareEvent underlying() {
        return (ClassPrepareEvent)super.underlying();
    }

    /**
     * Gets the type being prepared in this event.
     *
     * @return a ReferenceType mirroring the type which has been
     * prepared.
     */
    public ReferenceType referenceType() {
        ReferenceType rt = underlying().referenceType();
        // The reported type goes through the class prepare manager before it is wrapped. Callers
        // may therefore receive a different ReferenceType than the one the target reported.
        rt = hVirtualMachine().classPrepareManager().getReferenceType(rt);
        return HWrapper.wrap(hVirtualMachine(), rt);
    }

    /**
     * Gets the thread in which this event has occurred.
     * In rare cases, this event may occur in a debugger system
     * thread within the target VM. Debugger threads take precautions
     * to prevent these events, but they cannot be avoided under
     * some conditions, especially for some subclasses of Error.
     * If the event was generated in a debugger system thread, the
     * values returned by methods such as
     * {@link StackFrame#thisObject() StackFrame.thisObject()} and
     * {@link StackFrame#getValue StackFrame.getValue()} will return
     * {@link ObjectReference#isCollected() collected} ObjectReferences.
     * Also, {@link ThreadReference#frame ThreadReference.frame()}
     * will throw {@link IncompatibleThreadStateException} for
     * the event's thread.
     * Take care to avoid these effects when examining
     * the event's thread.
     */
    public ThreadReference thread() {
        // Wrapped so that callers get the HVirtualMachine view of the thread rather than the raw
        // JDI mirror.
        return HWrapper.wrap(hVirtualMachine(), underlying().thread());
    }

    /**
     * Gets the event request which generated the event.
     *
     * @return the {@link EventRequest} which requested this event.
     */
    public EventRequest request() {
        if (request != null) {
            return HRequestWrapper.wrap(hVirtualMachine(), request);
        }
        return super.request();
    }

}

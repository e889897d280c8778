package com.taobao.hotcode.jdi.event;

import com.sun.jdi.event.AccessWatchpointEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;

public class HAccessWatchpointEvent extends HWatchpointEvent implements AccessWatchpointEvent {
    public HAccessWatchpointEvent(HVirtualMachine virtualMachine, AccessWatchpointEvent underlying) {
        super(virtualMachine, underlying);
    }

    /**
     * Gets the underlying (wrapped) mirror instance.
     *
     * @return the underlying (wrapped) mirror instance.
     */
    protected AccessWatchpointEvent underlying() {
        // The cast holds because the constructor only accepts an AccessWatchpointEvent as the
        // wrapped instance.
        return (AccessWatchpointEvent) super.underlying();
    }
}

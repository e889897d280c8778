package com.taobao.hotcode.jdi.event;

import com.sun.jdi.event.ClassUnloadEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;

/**
 * Only the name and signature strings are exposed. Both are passed through from the underlying
 * event unchanged, with no wrapping.
 */
public class HClassUnloadEvent extends HEvent implements ClassUnloadEvent {
    public HClassUnloadEvent(HVirtualMachine virtualMachine, ClassUnloadEvent underlying) {
        super(virtualMachine, underlying);
    }

    /**
     * Gets the underlying (wrapped) mirror instance.
     *
     * @return the underlying (wrapped) mirror instance.
     */
    protected ClassUnloadEvent underlying() {
        return (ClassUnloadEvent)super.underlying();
    }

    /**
     * Gets the name of the unloaded class.
     *
     * @return a String containing the name of the unloaded class.
     */
    public String className(){
        return underlying().className();
    }

    /**
     * Gets the JNI signature of the unloaded class.
     *
     * @return a String containing the JNI signature of the unloaded class.
     */
    public String classSignature(){
        return underlying().classSignature();
    }
}

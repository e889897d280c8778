package com.taobao.hotcode.jdi;

import com.sun.jdi.Mirror;

/**
 * Base of every wrapper. Holds the wrapping VM and the underlying mirror; equality, hash code
 * and text follow the underlying mirror, so a wrapper and a fresh wrapper of the same mirror are
 * equal.
 */
public class HMirror implements Mirror {

    private final HVirtualMachine virtualMachine;

    private final Mirror underlying;

    public HMirror(HVirtualMachine virtualMachine, Mirror underlying) {
        this.virtualMachine = virtualMachine;
        this.underlying = underlying;
    }

    public HVirtualMachine hVirtualMachine() {
        return virtualMachine;
    }

    @Override
    public com.sun.jdi.VirtualMachine virtualMachine() {
        return virtualMachine;
    }

    protected Mirror underlying() {
        return underlying;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HMirror) {
            obj = ((HMirror) obj).underlying();
        }
        return underlying() != null && underlying().equals(obj);
    }

    @Override
    public int hashCode() {
        return underlying() == null ? 0 : underlying().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(underlying());
    }
}

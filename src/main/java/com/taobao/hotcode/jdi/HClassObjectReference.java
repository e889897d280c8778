/*
 * Wraps a JDI class object reference so that the type it reflects comes back as a wrapped
 * ReferenceType tied to the same HVirtualMachine.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ReferenceType;

public class HClassObjectReference extends HObjectReference implements ClassObjectReference {
    public HClassObjectReference(HVirtualMachine virtualMachine, ClassObjectReference underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected ClassObjectReference underlying() {
        return (ClassObjectReference) super.underlying();
    }

    /**
     * Returns {@link ReferenceType} reflected by this object.
     * @return the reflected {@link ReferenceType}.
     */
    @Override
    public ReferenceType reflectedType(){
        // The reflected type goes through HWrapper.wrap rather than being returned raw.
        return HWrapper.wrap(hVirtualMachine(), underlying().reflectedType());
    }
}

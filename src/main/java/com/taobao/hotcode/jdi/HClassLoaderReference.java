package com.taobao.hotcode.jdi;

import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ReferenceType;

import java.util.List;

/**
 * Proxy for a class loader in the target VM. Every class list it returns is passed through
 * HWrapper before reaching the caller.
 */
public class HClassLoaderReference extends HObjectReference implements ClassLoaderReference {
    public HClassLoaderReference(HVirtualMachine virtualMachine, ClassLoaderReference underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected ClassLoaderReference underlying() {
        return (ClassLoaderReference) super.underlying();
    }

    /**
     * Returns a read-only list of the {@link ReferenceType} objects
     * for which this class loader has defined a class.
     *
     * @return a List of {@link ReferenceType} objects.
     */
    @Override
    public List<ReferenceType> definedClasses(){
        return HWrapper.wrapReferenceTypes(hVirtualMachine(), underlying().definedClasses());
    }

    /**
     * Returns a read-only list of the {@link ReferenceType} objects
     * for which this class loader is an initiating loader.
     *
     * @return a List of {@link ReferenceType} objects.
     */
    @Override
    public List<ReferenceType> visibleClasses(){
        // In JDI a defining loader also counts as an initiating loader, so this list includes the
        // classes that definedClasses() returns.
        return HWrapper.wrapReferenceTypes(hVirtualMachine(), underlying().visibleClasses());
    }
}

/*
 * Wraps a JDI class unload request; its two filter methods pass the pattern straight to the
 * wrapped request, with no description, no manager record and no exception handling.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.request.ClassUnloadRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;

public class HClassUnloadRequest extends HEventRequest implements ClassUnloadRequest {

    public HClassUnloadRequest(HVirtualMachine virtualMachine, ClassUnloadRequest underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected ClassUnloadRequest underlying() {
        return (ClassUnloadRequest) super.underlying();
    }


    /**
     * Any exception from the wrapped request reaches the caller unchanged.
     */
    @Override
    public void addClassExclusionFilter(String classPattern) {
        underlying().addClassExclusionFilter(classPattern);
    }

    @Override
    public void addClassFilter(String classPattern) {
        underlying().addClassFilter(classPattern);
    }
}

/*
 * Holds a field's name, descriptor, modifiers, proxy-field flag and declaring type, built by read
 * from a list of mirrored values from the target VM.
 */
package com.taobao.hotcode.jdi.util;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

import java.util.List;

/**
 * 字段的基本信息
 */
public class HotCodeFieldDescriptor {
	
    private String        name;
    private String        desc;
    private int           modifiers;
    
    /**
     * 是否使用了代理字段
     */
    private boolean       useProxyField;

    /**
     * 字段所在的数据类型
     */
    private ReferenceType declaringType;

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getModifiers() {
        return modifiers;
    }

    public boolean isUseProxyField() {
        return useProxyField;
    }

    public ReferenceType getDeclaringType() {
        return declaringType;
    }

    /**
     * Entries 0 to 3 must be StringReference and entry 4 a ClassObjectReference, or the casts
     * throw; a list shorter than five throws too. Modifiers must be a decimal int string, else
     * Integer.valueOf throws. Any value other than "true" gives useProxyField false.
     */
    public static HotCodeFieldDescriptor read(List<Value> data) {
        HotCodeFieldDescriptor fd = new HotCodeFieldDescriptor();
        fd.name = ((StringReference) data.get(0)).value();
        fd.desc = ((StringReference) data.get(1)).value();
        fd.modifiers = Integer.valueOf(((StringReference) data.get(2)).value());
        fd.useProxyField = "true".equals(((StringReference) data.get(3)).value());
        fd.declaringType = ((ClassObjectReference) data.get(4)).reflectedType();
        return fd;
    }
}

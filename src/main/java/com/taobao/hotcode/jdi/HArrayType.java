package com.taobao.hotcode.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;

import java.util.Collections;
import java.util.List;

/**
 * Provides access to static array class attributes and to array objects in
 * the target VM. An array object is an object instantiated as an array in
 * the target VM.
 */
public class HArrayType extends HReferenceType implements ArrayType {
    public HArrayType(HVirtualMachine virtualMachine, ArrayType underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected ArrayType underlying(){
        return (ArrayType)super.underlying();
    }

    /**
     * Create a new array object of this type in the target VM.  The array
     * will have the specified length.
     *
     * @param length the length of the new array.
     * @return the newly created array object, wrapped.
     */
    @Override
    public ArrayReference newInstance(int length){
        // The array is created in the target VM by the underlying type. Like every other read, it
        // is handed back wrapped.
        return HWrapper.wrap(hVirtualMachine(), underlying().newInstance(length));
    }

    /**
     * Returns the signature of the elements of this array type.
     *
     * @return the JNI signature for the element type of the array.
     */
    @Override
    public String componentSignature(){
        return underlying().componentSignature();
    }

    /**
     * Returns the fully qualified type name of the elements of this array
     * type. For example, for <I>char[][]</I>, "char[]" is returned.
     *
     * @return the fully qualified type name of the array elements as a
     * String.
     */
    @Override
    public String componentTypeName(){
        return underlying().componentTypeName();
    }

    /**
     * Returns the type of this array's elements, wrapped.
     *
     * @return the {@link Type} of the array elements.
     * @throws ClassNotLoadedException if the type has not yet been loaded
     * through the appropriate class loader.
     */
    @Override
    public Type componentType() throws ClassNotLoadedException{
        // A ClassNotLoadedException from the underlying call propagates as is; wrapping only
        // happens on success.
        return HWrapper.wrap(hVirtualMachine(), underlying().componentType());
    }

    /**
     * Array types declare no nested types, so the list is always empty.
     *
     * @return an empty list.
     */
    @Override
    public List<ReferenceType> nestedTypes(){
        // Answered locally, without a round trip to the target VM.
        return Collections.emptyList();
    }
}

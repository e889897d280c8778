package com.taobao.hotcode.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;

import java.util.List;

/**
 * Class to represent a proxy instance of an array in the target VM.
 * Values read from the array are wrapped; values written to it are
 * unwrapped before they are passed to the underlying array.
 * <p/>
 * The values of an array can be accessed or changed but the array cannot
 * be expanded or re-referenced.
 */
public class HArrayReference extends HObjectReference implements ArrayReference {
    /**
     * Only ArrayReference mirrors are accepted, which is what lets underlying() narrow the
     * superclass reference back to ArrayReference.
     */
    public HArrayReference(HVirtualMachine virtualMachine, ArrayReference underlying) {
        super(virtualMachine, underlying);
    }

    @Override protected ArrayReference underlying(){
        return (ArrayReference)super.underlying();
    }

    /**
     * Return the value of an array component.
     *
     * @param index component index to be accessed
     * @throws IndexOutOfBoundsException if the index is negative or
     * greater than or equal to the array length.
     * @return the wrapped {@link Value} at the given index
     */
    @Override public Value getValue(int index){
        // Nothing is cached here. Every read goes to the target VM, so it reflects writes made
        // since the last read.
        return HWrapper.wrap(hVirtualMachine(), underlying().getValue(index));
    }

    /**
     * Returns all {@link Value}s from the array, wrapped. This method is
     * equivalent to calling {@link #getValues(int, int)} with index == 0
     * and length == arrayReference.length().
     *
     * @return List of wrapped {@link Value}s in the array.
     */
    @Override public List<Value> getValues(){
        // The result is equivalent to getValues(0, length()), but done in a single underlying
        // call.
        return HWrapper.wrapValues(hVirtualMachine(), underlying().getValues());
    }

    /**
     * Returns a range of wrapped {@link Value}s from the array.
     *
     * @param index The first array component to retrieve.
     * @param length The number of components to retrieve.
     * @return List of {@link Value} mirrors for the components.
     * @throws IndexOutOfBoundsException if given index and/or length
     * specify non-existent array components.
     */
    @Override public List<Value> getValues(int index, int length){
        return HWrapper.wrapValues(hVirtualMachine(), underlying().getValues(index, length));
    }

    /**
     * Replaces the value of an array component. If this array's type is the
     * array of a reference type (a class, interface or array type),
     * the new value must be a member of that reference type. That is, for
     * the array to accept a new component value, all of the rules of the
     * Java Language Specification assignment conversions
     * (except possibly narrowing reference conversions) must be satisfied.
     * @param index the array component to change.
     * @param value the new value of array component.
     * @throws InvalidTypeException if the array's
     * component type is primitive and <code>value</code>,
     * when unwrapped, does not match the component type; or, if the array's
     * component type is a reference type and <code>value</code>
     * is not null and cannot be cast to (is not an instance of) the component
     * type; for descriptions of assignment conversions, see
     * The Java Language Specification.
     * @throws IndexOutOfBoundsException if the index is negative or
     * greater than or equal to the array length.
     * @throws ClassNotLoadedException if the array's
     * class type is a reference type and <code>value</code>
     * is not null, and the component type has not yet been
     * loaded through the appropriate class loader.
     */
    @Override public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException{
        // Unwrapping keeps the rule that the underlying array only ever receives mirrors of its
        // own VM, never proxies.
        underlying().setValue(index, HWrapper.unwrap(value));
    }

    /**
     * Replaces a range of {@link Value}s in the array with
     * values from a List. If this mirror's type is the
     * array of a reference type (a class, interface or array type),
     * a new value must be a member of that reference type. That is, for
     * the array to accept a new component value, all of the rules of the
     * Java Language Specification assignment conversions
     * (except possibly narrowing reference conversions) must be satisfied.
     * The values are set on the array starting at <code>index</code>.
     * The values are copied from <code>values</code>
     * starting at element <code>srcIndex</code> and
     * ending at element <code>srcIndex + length - 1</code>.
     *
     * @param index The first index to set in the array.
     * @param values The {@link Value}s to set.
     * @param srcIndex The index in the source list to start setting from.
     * @param length The number of values to set.
     * @throws InvalidTypeException if the array's
     * component type is primitive and, within <code>values</code>,
     * when unwrapped, any value does not match the component type;
     * or, if the array's
     * component type is a reference type and any value in
     * <code>values</code>
     * is not null and cannot be cast to (is not an instance of) the component
     * type; for descriptions of assignment conversions, see
     * The Java Language Specification.
     * @throws IndexOutOfBoundsException if given index and/or length
     * specify non-existent array components or non-existent elements of
     * values.
     * @throws ClassNotLoadedException if the array's
     * class type is a reference type and any value in
     * <code>values</code>
     * is not null, and the component type has not yet been
     * loaded through the appropriate class loader.
     */
    @Override public void setValues(int index, List<? extends Value> values, int srcIndex, int length) throws InvalidTypeException,
            ClassNotLoadedException{
        // The whole list is unwrapped, not just the copied range. srcIndex and length then index
        // the unwrapped list, so unwrapValues must keep the order and size of the list.
        underlying().setValues(index, HWrapper.unwrapValues(values), srcIndex, length);
    }

    /**
     * Replaces all {@link  Value}s in the array with
     * {@link  Value}s from a List. If this mirror's type is the
     * array of a reference type (a class, interface or array type),
     * a new value must be a member of that reference type. That is, for
     * the array to accept a new component value, all of the rules of the
     * Java Language Specification assignment conversions
     * (except possibly narrowing reference conversions) must be satisfied.
     * The List must contain exactly the same number of elements as the array.
     * <p/>
     * This method is equivalent to calling
     * {@link #setValues(int, List, int, int) }, with index == 0, srcIndex == 0
     * and length == the length of the array.
     *
     * @param values The List of {@link Value}s to set.
     * @throws InvalidTypeException if the array's
     * component type is primitive and, within <code>values</code>,
     * when unwrapped, any value does not match the component type;
     * or, if the array's
     * component type is a reference type and any value in
     * <code>values</code>
     * is not null and cannot be cast to (is not an instance of) the component
     * type; for descriptions of assignment conversions, see
     * The Java Language Specification.
     * @throws ClassNotLoadedException if the array's
     * class type is a reference type and any value in
     * <code>values</code>
     * is not null, and the component type has not yet been
     * loaded through the appropriate class loader.
     */
    @Override public void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException{
        // The list-size and type checks are left to the underlying array. Its exceptions propagate
        // unchanged.
        underlying().setValues(HWrapper.unwrapValues(values));
    }

    /**
     * Returns the length of the array.
     * @return the integer length of this array.
     */
    @Override public int length(){
        return underlying().length();
    }
}

/*
 * Wraps a JDI ObjectReference from the target VM, forwarding each call to the wrapped reference
 * and wrapping whatever comes back through HWrapper. Field reads and writes are remapped through
 * VmUtil to target fields. Once field mapping is switched on for this object, a field declared in
 * an assist class is read by calling getField on the holder stored in the object's
 * __hotcode_instance_fields__ field, not read directly. A method call whose method is declared in
 * the assist class paired with this object's own type becomes a static call on that assist type,
 * with this object as the first argument. The lazy flags set by init are shared by the read paths.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.taobao.hotcode.jdi.util.Configuration;
import com.taobao.hotcode.jdi.util.HotCodeUtil;
import com.taobao.hotcode.jdi.util.VmUtil;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HObjectReference extends HValue implements ObjectReference {

    private static final Logger log = Logger.getLogger("objectref");

    /**
     * Guards init so the type check runs once per wrapper; reloadableType and changeFields stay
     * false until then, and stay false for array types.
     */
    private boolean initialized;
    private boolean reloadableType;
    private boolean changeFields;

    public HObjectReference(HVirtualMachine virtualMachine, ObjectReference underlying) {
        super(virtualMachine, underlying);
    }

    /**
     * Synchronized so that concurrent first calls compute the flags only once. Field mapping needs
     * the configuration switch and a reloadable, non-array type.
     */
    private synchronized void init() {
        if (!initialized) {
            ReferenceType type = underlying().referenceType();

            boolean isArrayType = type instanceof ArrayType;

            if (!isArrayType) {
                reloadableType = hVirtualMachine().isReloadableType(type);
                changeFields = Configuration.getInstance().handleFields() && reloadableType;
            }

            initialized = true;
        }
    }

    /**
     * The flags from init are fixed, but hasReloaded is asked on every call. A reloadable object
     * therefore reads fields directly until the VM reports a reload.
     */
    private boolean changeFields() {
        init();

        return changeFields && hVirtualMachine().hasReloaded();
    }

    @Override
    protected ObjectReference underlying() {
        return (ObjectReference) super.underlying();
    }

    public void disableCollection() {
        underlying().disableCollection();
    }

    public void enableCollection() {
        underlying().enableCollection();
    }

    public int entryCount() throws IncompatibleThreadStateException {
        return underlying().entryCount();
    }

    public Value getValue(Field field) {
        // With mapping on, a single read goes through the batch path as a one-element list, except
        // for a field declared in an assist class, which is read below.
        if (changeFields() && !HotCodeUtil.isAssistClassName(field.declaringType().name())) {
            return getValues(Arrays.asList(field)).get(field);
        } else {
            // Reached when mapping is off or when the field belongs to an assist class. Both cases
            // try the holder path first.
            if (HotCodeUtil.isAssistClassName(field.declaringType().name())) {
                // The holder field is looked up by name on this object's type. On a miss,
                // allFields() is called on the type and the lookup is tried once more.
                Field instanceField = HReferenceType.getField(referenceType().name(), "__hotcode_instance_fields__");

                if (instanceField == null) {
                    referenceType().allFields();
                    instanceField = HReferenceType.getField(referenceType().name(), "__hotcode_instance_fields__");
                }

                Value instanceFieldValue = underlying().getValue(instanceField);
                // The instanceof test also rules out null. If the holder is not an object, the
                // code skips the call and falls through to the direct read at the end.
                if (instanceFieldValue != null && instanceFieldValue instanceof ObjectReference) {
                    // 转包装
                    instanceFieldValue = HWrapper.wrap(hVirtualMachine(), instanceFieldValue);

                    // The holder's first method named getField is used. It gets two string
                    // mirrors: a key built from the field's access flags, name and signature, then
                    // the signature alone.
                    Method method = ((ObjectReference) instanceFieldValue).referenceType()
                                                                          .methodsByName("getField")
                                                                          .get(0);
                    List<Value> args = new ArrayList<Value>();
                    String fieldKey = HotCodeUtil.getFieldKey(HotCodeUtil.fieldAccess(field),
                                                              field.name(),
                                                              field.signature());
                    args.add(hVirtualMachine().mirrorOf(fieldKey));
                    args.add(hVirtualMachine().mirrorOf(field.signature()));

                    // A JDI invoke needs a thread. The code prefers the thread stopped at a
                    // breakpoint in the field's declaring class, then the thread named main; if
                    // neither exists, null is passed.
                    ThreadReference thread = hVirtualMachine().eventManager()
                                                              .getBreakPointThread(field.declaringType().name());
                    if (null == thread) {
                        thread = getMainThread();
                    }
                    try {
                        // Options 0 lets all threads resume during the call. If the invoke throws,
                        // the error is logged and the value is read directly instead.
                        return ((ObjectReference) instanceFieldValue).invokeMethod(thread, method, args, 0);
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            }

            // Direct read: unwrap the field, read it from the wrapped object and wrap the result.
            return HWrapper.wrap(hVirtualMachine(), underlying().getValue(HWrapper.unwrap(field)));
        }
    }

    public Map<Field, Value> getValues(List<? extends Field> fields) {
        return getValuesHotCode(fields);
    }

    /**
     * With mapping on, the caller's fields are turned into target fields. Those not declared in
     * assist classes are read in one underlying batch. Each assist-class field goes through
     * getValue on its own. Every result is stored under the caller's original field.
     */
    private Map<Field, Value> getValuesHotCode(List<? extends Field> fields) {
        Map<Field, Value> map = new HashMap<Field, Value>();
        if (changeFields()) {
            // Keys are target fields and values are the caller's fields. The read results are put
            // back under the caller's keys through this map.
            Map<Field, Field> targetFields = VmUtil.getTargetFields(fields);
            List<Field> unwrapped = new ArrayList<Field>(targetFields.keySet());

            List<Field> proxyFields = new ArrayList<Field>();
            List<Field> verFields = new ArrayList<Field>();
            for (Field f : unwrapped) {
                if (HotCodeUtil.isAssistClassName(f.declaringType().name())) {
                    verFields.add(f);
                } else {
                    proxyFields.add(f);
                }
            }

            // Only fields not declared in assist classes are read here. Assist-class fields are read
            // one by one through getValue.
            Map<Field, Value> tmp = underlying().getValues(proxyFields);

            for (Map.Entry<Field, Value> e : tmp.entrySet())
                map.put(targetFields.get(e.getKey()), e.getValue());
            for (Field f : verFields)
                map.put(targetFields.get(f), getValue(targetFields.get(f)));
        } else {
            map.putAll(underlying().getValues(HWrapper.unwrapFields(fields)));
        }

        // Keys and values are both wrapped, so a request for two fields returns a two-entry map of
        // wrapped fields to wrapped values.
        Map<Field, Value> result = new HashMap<Field, Value>();
        for (Map.Entry<Field, Value> e : map.entrySet()) {
            result.put(HWrapper.wrap(hVirtualMachine(), e.getKey()),
                       HWrapper.wrap(hVirtualMachine(), e.getValue()));
        }

        return result;
    }

    /**
     * Not every call reaches the wrapped object. A method declared in an assist class whose
     * original class name equals this object's type name is sent to the assist type as a static
     * call. For example, arguments (a, b) become (this, a, b).
     */
    public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> values, int options)
                                                                                                               throws InvalidTypeException,
                                                                                                               ClassNotLoadedException,
                                                                                                               IncompatibleThreadStateException,
                                                                                                               InvocationException {
        // Without INVOKE_SINGLE_THREADED in options, all threads resume.
        if (log.isEnabled()) {
            log.info("enter invokeMethod " + "thread=" + VmUtil.getThreadName(thread)
                     + " method=" + method.declaringType().name() + "#" + method.name()
                     + " suspend=" + thread.suspendCount() + " all threads=" + ((options & INVOKE_SINGLE_THREADED) == 0));
        }
        String methodDeclareName = method.declaringType().name();
        String thisDeclareName = this.referenceType().name();

        if (HotCodeUtil.isAssistClassName(methodDeclareName)
            && HotCodeUtil.originalClassName(methodDeclareName).equals(thisDeclareName)) {

            ReferenceType assistType = hVirtualMachine().eventManager().getAssistType(thisDeclareName);
            assistType = HWrapper.wrap(hVirtualMachine(), assistType);

            List<Value> newArgs = new ArrayList<Value>();
            newArgs.addAll(values);
            newArgs.add(0, this);
            return ((ClassType) assistType).invokeMethod(thread, method, newArgs, options);
        }

        // Other methods are called on the wrapped object. An InvocationException is rebuilt around
        // the wrapped exception object, and the original stack trace is kept.
        try {
            return invokeMethodImpl(thread, method, values, options);
        } catch (InvocationException e) {
            InvocationException ie = new InvocationException(HWrapper.wrap(hVirtualMachine(),
                                                                           e.exception()));
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        } finally {
            // Runs on both normal return and exceptions, so every logged entry has a matching exit
            // line.
            if (log.isEnabled()) {
                log.info("exit invokeMethod " + "thread=" + VmUtil.getThreadName(thread)
                         + " method=" + method.declaringType().name() + "#" + method.name()
                         + " suspend=" + thread.suspendCount() + " all threads=" + ((options & INVOKE_SINGLE_THREADED) == 0));
            }
        }
    }

    private Value invokeMethodImpl(ThreadReference thread, Method method, List<? extends Value> values, int options)
                                                                                                                     throws InvalidTypeException,
                                                                                                                     ClassNotLoadedException,
                                                                                                                     IncompatibleThreadStateException,
                                                                                                                     InvocationException {
        // Thread and values are unwrapped and the method is mapped to its target before the
        // underlying call.
        ThreadReference t = HWrapper.unwrap(thread);
        Method m = VmUtil.getTargetMethod(method);
        List v = HWrapper.unwrapValues(values);

        return invokeMethodFallback(t, m, v, options);
    }

    /**
     * True only when method handling is enabled in the configuration and the declaring type is an
     * assist class.
     */
    private boolean invokeWithDebuggerIntegration(ReferenceType declaringType) {
        if (!Configuration.getInstance().handleMethods()) {
            return false;
        }

        return HotCodeUtil.isAssistClassName(declaringType.name());
    }

    /**
     * Makes the raw JDI call and wraps the result.
     */
    private Value invokeMethodFallback(ThreadReference thread, Method method, List<? extends Value> values,
                                       int options) throws InvalidTypeException, ClassNotLoadedException,
                                                   IncompatibleThreadStateException, InvocationException {
        return HWrapper.wrap(hVirtualMachine(), underlying().invokeMethod(thread,
                                                                          method,
                                                                          values,
                                                                          options));
    }

    public boolean isCollected() {
        return underlying().isCollected();
    }

    public ThreadReference owningThread() throws IncompatibleThreadStateException {
        return HWrapper.wrap(hVirtualMachine(), underlying().owningThread());
    }

    /**
     * Wrapped, so name comparisons in invokeMethod and getValue use the wrapper's view of the
     * type.
     */
    public ReferenceType referenceType() {
        return HWrapper.wrap(hVirtualMachine(), underlying().referenceType());
    }

    public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
        setValueHotCode(field, value);
    }

    /**
     * Writes always map the field to its target and unwrap the value. Unlike reads, there is no
     * assist-class path and no changeFields check.
     */
    private void setValueHotCode(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
        Field f = VmUtil.getTargetField(field);
        Value v = HWrapper.unwrap(value);

        underlying().setValue(f, v);
    }

    @Override
    public String toString() {
        return underlying().toString();
    }

    public Type type() {
        return HWrapper.wrap(hVirtualMachine(), underlying().type());
    }

    public long uniqueID() {
        return underlying().uniqueID();
    }

    public List<ThreadReference> waitingThreads() throws IncompatibleThreadStateException {
        return HWrapper.wrapThreadReferences(hVirtualMachine(), underlying().waitingThreads());
    }

    public List<ObjectReference> referringObjects(long maxReferrers) {
        return HWrapper.wrapObjectReferences(hVirtualMachine(),
                                             underlying().referringObjects(maxReferrers));
    }

    /**
     * Returns the first thread named exactly main, or null if no thread has that name.
     */
    private ThreadReference getMainThread() {
        List<ThreadReference> threads = hVirtualMachine().allThreads();
        for (ThreadReference thread : threads) {
            if (thread.name().equals("main")) return thread;
        }
        return null;
    }

}

package com.taobao.hotcode.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.taobao.hotcode.jdi.util.VmUtil;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * Provides access to static class attributes and to object instances
 * in the target VM. An object instance is an instance of a class in
 * the target VM.
 */
public class HClassType extends HReferenceType implements ClassType {
    private static final Logger log = Logger.getLogger("classtype");

    private boolean disposeAssist = false;

    public HClassType(HVirtualMachine virtualMachine, ClassType underlying, String fakeName) {
        super(virtualMachine, underlying, fakeName);
    }

    public HClassType(HVirtualMachine virtualMachine, ClassType underlying) {
        super(virtualMachine, underlying);
    }

    @Override protected ClassType underlying(){
        return (ClassType)super.underlying();
    }
    /**
     * Type-structure queries in this class read underlyingType(). Invocations, instance creation
     * and static writes go to proxyType(). Method lookup starts at underlying(). Moving a call to
     * a different accessor changes which VM type answers it.
     */
    @Override protected ClassType underlyingType(){
        return (ClassType) super.underlyingType();
    }
    @Override protected ClassType proxyType(){
        return (ClassType)super.proxyType();
    }

    /**
     * Returns a List containing each directly or indirectly implemented
     * interface declared in this object, through superclasses or
     * superinterfaces. Interfaces are returned once.
     * The list has length zero if there are no such interfaces.
     *
     * @return a List of {@link InterfaceType} objects.
     */
    @Override
    public List<InterfaceType> allInterfaces(){
        return HWrapper.wrapInterfaceTypes(hVirtualMachine(), underlyingType().allInterfaces());
    }

    /**
     * Finds the concrete {@link Method} by this name and signature.
     * If the underlying class has none, the assist type of this class is
     * searched for a method of that name taking this type as its only
     * parameter; if the assist type has no such method, the superclass
     * is searched.
     *
     * @param name the name of the concrete method to find.
     * @param signature the signature of the concrete method
     * to find.
     *
     * @return a single {@link Method}, or <code>null</code>
     * if no method matches the specification or the match is abstract.
     */
    @Override
    public Method concreteMethodByName(String name, String signature){
        // A direct hit on the underlying class wins. The assist type is consulted only on a miss.
        Method concreteMethod = underlying().concreteMethodByName(name, signature);
        if (concreteMethod != null) {
            return HWrapper.wrap(hVirtualMachine(), concreteMethod);
        }

        // The assist type is found by this class's name through the event manager. When there is
        // none, the search stops here and the superclass is not tried.
        ReferenceType referenceType = hVirtualMachine().eventManager().getAssistType(name());
        if (referenceType == null) {
            return null;
        }

        Iterator<Method> methods = referenceType.methods().iterator();
        // Example: name "foo" with signature "(I)V" on class Lcom/x/A; is searched as
        // "(Lcom/x/A;I)V": "that" comes first, then the original parameters.
        String assistSignature = addThat(signature, signature());

        while (methods.hasNext()) {
            Method method = methods.next();
            if (method.name().equals(name) && method.signature().equals(assistSignature)) {
                // An abstract match ends the whole search with null; the superclass is not
                // searched.
                if (method.isAbstract()) {
                    return null;
                }

                return HWrapper.wrap(hVirtualMachine(), method);
            }
        }

        // The recursion goes through the wrapped superclass, so that class runs the same assist
        // search under its own name.
        if (superclass() != null) {
            return superclass().concreteMethodByName(name, signature);
        }

        return null;
    }

    // Puts thisSignature in front of the signature's parameters.
    private String addThat(String signature, String thisSignature) {
        // The signature starts with the '(' that opens the parameter list.
        return "(" + thisSignature + signature.substring(1);
    }

    /**
     * Returns a List containing each directly implemented
     * interface declared in this object, not including superclasses
     * or superinterfaces.
     * The list has length zero if there are no such interfaces.
     *
     * @return a List of {@link InterfaceType} objects.
     */
    @Override
    public List<InterfaceType> interfaces(){
        return HWrapper.wrapInterfaceTypes(hVirtualMachine(), underlyingType().interfaces());
    }

    /**
     * Invokes a static method of this class on the proxy type.
     * The thread, method and arguments are unwrapped and the result is
     * wrapped. An {@link InvocationException} is rethrown with its
     * exception wrapped. Entry and exit are logged when logging is enabled.
     *
     * @param thread the thread in which to invoke.
     * @param method the <code>static</code> {@link Method}
     * to invoke.
     * @param arguments the list of {@link Value}s to pass as arguments.
     * @param options the invocation options.
     *
     * @return a {@link Value} mirroring the method's return value.
     * @throws InvalidTypeException if the arguments are the wrong
     * type for this invocation.
     * @throws ClassNotLoadedException if any argument type has not been
     * loaded through the appropriate class loader.
     * @throws IncompatibleThreadStateException if the specified thread has not been
     * suspended by an event.
     * @throws InvocationException if the method invocation resulted in
     * an exception within the target VM.
     */
    @Override
    public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options) throws
            InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException{
        // When INVOKE_SINGLE_THREADED is clear, all threads resume during the call, which is
        // logged as "all threads=true". The suspend count costs a round trip to
        // the target VM, so it is only read when logging is on.
        if (log.isEnabled()) {
            log.info("enter invokeMethod thread=" + VmUtil.getThreadName(thread) + " method=" +
                    method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() +
                    " all threads=" + ((options & INVOKE_SINGLE_THREADED) == 0));
        }

        try {
            // The proxy type must receive underlying mirrors, so the thread and arguments are
            // unwrapped. The method is resolved through VmUtil.getTargetMethod, not unwrapped
            // directly.
            ThreadReference t = HWrapper.unwrap(thread);
            Method m = VmUtil.getTargetMethod(method);
            List<Value> v = HWrapper.unwrapValues(arguments);

            return invokeMethodFallback(t, m, v, options);

        } catch (InvocationException e) {
            // The exception is rebuilt so that the thrown object reaches callers wrapped. The
            // original stack trace is copied onto it, but the original exception is not chained as
            // its cause.
            InvocationException ie = new InvocationException(HWrapper.wrap(hVirtualMachine(), e.exception()));
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        } finally {
            // Runs after both a normal return and a throw. The suspend count is read again here,
            // after the invocation.
            if (log.isEnabled()) {
                log.info("exit invokeMethod thread=" + VmUtil.getThreadName(thread) + " method=" +
                        method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() +
                        " all threads=" + ((options & INVOKE_SINGLE_THREADED) == 0));
            }
        }
    }

    /**
     * The call goes to the proxy type, not the underlying class, and the returned value is
     * wrapped.
     */
    private Value invokeMethodFallback(ThreadReference thread,
                                       Method method,
                                       List<? extends Value> values,
                                       int options) throws InvalidTypeException, ClassNotLoadedException,
                                       IncompatibleThreadStateException, InvocationException{
        return HWrapper.wrap(hVirtualMachine(), proxyType().invokeMethod(thread, method, values, options));
    }

    /**
     * Returns true if the type is an enum type.
     *
     * @return true if a enum type.
     */
    @Override
    public boolean isEnum(){
        return underlyingType().isEnum();
    }

    /**
     * Creates a new instance of this class on the proxy type by invoking
     * the specified constructor. The thread, method and arguments are
     * unwrapped and the new object is wrapped. An {@link InvocationException}
     * is rethrown with its exception wrapped. Entry and exit are logged when
     * logging is enabled.
     *
     * @param thread the thread in which to invoke.
     * @param method the constructor {@link Method} to invoke.
     * @param arguments the list of {@link Value}s to pass as arguments.
     * @param options the invocation options.
     *
     * @return an {@link ObjectReference} mirroring the newly created object.
     * @throws InvalidTypeException if the arguments are the wrong
     * type for this invocation.
     * @throws ClassNotLoadedException if any argument type has not been
     * loaded through the appropriate class loader.
     * @throws IncompatibleThreadStateException if the specified thread has not been
     * suspended by an event.
     * @throws InvocationException if the constructor invocation resulted in
     * an exception within the target VM.
     */
    @Override
    public ObjectReference newInstance(ThreadReference thread,
                                       Method method,
                                       List<? extends Value> arguments,
                                       int options) throws InvalidTypeException, ClassNotLoadedException,
            IncompatibleThreadStateException, InvocationException{
        if (log.isEnabled()) {
            log.info("enter newInstance thread=" + VmUtil.getThreadName(thread) + " method=" +
                    method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() +
                    " all threads=" + ((options & INVOKE_SINGLE_THREADED) == 0));
        }

        try {
            ThreadReference t = HWrapper.unwrap(thread);
            // Same unwrapping as invokeMethod: underlying thread and arguments, with the
            // constructor resolved through VmUtil.
            Method m = VmUtil.getTargetMethod(method);
            List<Value> v = HWrapper.unwrapValues(arguments);

            return newInstanceFallback(t, m, v, options);


        } catch (InvocationException e) {
            // Rebuilt exactly as in invokeMethod, so a failed constructor also surfaces a wrapped
            // exception object.
            InvocationException ie = new InvocationException(HWrapper.wrap(hVirtualMachine(), e.exception()));
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        } finally {
            if (log.isEnabled()) {
                log.info("exit newInstance thread=" + VmUtil.getThreadName(thread) + " method=" +
                        method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() +
                        " all threads=" + ((options & INVOKE_SINGLE_THREADED) == 0));
            }
        }
    }

    private ObjectReference newInstanceFallback(ThreadReference thread,
                                                Method method,
                                                List<? extends Value> arguments,
                                                int options) throws InvalidTypeException, ClassNotLoadedException,
            IncompatibleThreadStateException, InvocationException{
        // The instance is created on the proxy type, and the new object is returned wrapped.
        return HWrapper.wrap(hVirtualMachine(), proxyType().newInstance(thread, method, arguments, options));
    }

    /**
     * Sets the value of a static field on the proxy type, after resolving
     * the target field and unwrapping the value.
     *
     * @param field the field to set.
     * @param value the value to be assigned (can be null)
     *
     * @throws InvalidTypeException if the <code>value</code>
     * type does not match
     * the {@link Field} type.
     * @throws ClassNotLoadedException if the {@link Field} is typed by a
     * ReferenceType that is not loaded
     * through this {@link ReferenceType}'s class loader.
     */
    @Override
    public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException{
        // The field is resolved through VmUtil.getTargetField before the write. The write itself
        // goes to the proxy type, not the underlying class.
        Field f = VmUtil.getTargetField(field);
        Value v = HWrapper.unwrap(value);

        proxyType().setValue(f, v);
    }

    /**
     * Return a list of each class which is a direct subclass of this class.
     * If there are no subclasses the list has length zero.
     * @return a List of {@link ClassType} objects.
     */
    @Override
    public List<ClassType> subclasses(){
        return HWrapper.wrapClassTypes(hVirtualMachine(), underlyingType().subclasses());
    }

    /**
     * Return this class's superclass.
     * @return the {@link ClassType} which is the direct superclass
     * of this object, or null if this object refers to the
     * <code>java.lang.Object</code> class.
     */
    @Override
    public ClassType superclass(){
        // The superclass comes from underlyingType(), like the other structural queries, and is
        // wrapped before it is returned.
        ClassType sc = underlyingType().superclass();
        return HWrapper.wrap(hVirtualMachine(), sc);
    }
}

/*
 * Helps a HotCode-aware JDI layer hide its own threads and shadow classes, and map wrapped fields
 * and methods to the members the target VM really uses. It also clears cached type data inside the
 * Sun and Eclipse JDI implementations, reaching their private members through reflection. Those
 * handles are resolved once in static initialisers and are null when the implementation class or
 * member is absent, in which case the matching flush or remove call does nothing. Filtering
 * honours the Configuration switches, and the remaining helpers describe suspend policies, thread
 * names and object identities.
 */
package com.taobao.hotcode.jdi.util;

import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HField;
import com.taobao.hotcode.jdi.HMethod;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;
import com.taobao.hotcode.jdi.HWrapperProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VmUtil {
    private static final String DEBUGGER_THREAD_NAME = "hotcode-debugger-thread";
    private static final String CHANGE_DETECTOR_THREAD_NAME = "hotcode-change-detector-thread";

    /**
     * Resolved in declaration order during class initialisation; a failed lookup leaves null
     * rather than failing class loading.
     */
    private static Method typeFlushMethodSun = getTypeFlushMethodSun();
    private static Field typeCacheFieldEclipse = getTypeCacheFieldEclipse();
    private static Method typeIdMethodEclipse = getTypeIdMethodEclipse();
    private static Method typeRemoveMethodSun = getTypeRemoveMethodSun();

    public static List<ThreadReference> filterThreads(List<ThreadReference> threads) {
        // Returns the same list instance when it is null or hiding is off; otherwise it builds a
        // new list.
        if (threads == null || !Configuration.getInstance().hideHotCodeThreads())
            return threads;

        List<ThreadReference> result = new ArrayList<ThreadReference>(threads.size());
        for (ThreadReference tr : threads) {
            // Threads whose name cannot be read are kept, because their name is null.
            if (!isHotCodeThread(tr)) result.add(tr);
        }
        return result;
    }

    public static String getThreadName(ThreadReference tr) {
        String name = null;
        try {
            // A collected thread object yields null instead of an exception.
            name = tr.name();
        } catch (ObjectCollectedException e) {
            // ignore
        }
        return name;
    }

    public static boolean isHotCodeThread(ThreadReference tr) {
        String name = getThreadName(tr);
        // The "hotcode-" prefix covers both the debugger and the change-detector thread names.
        return name != null && name.startsWith("hotcode-");
    }

    public static boolean isHotCodeDebuggerThread(ThreadReference tr) {
        String name = getThreadName(tr);
        return DEBUGGER_THREAD_NAME.equals(name);
    }

    public static boolean isHotCodeChangeDetectorThread(ThreadReference tr) {
        String name = getThreadName(tr);
        return CHANGE_DETECTOR_THREAD_NAME.equals(name);
    }

    public static List<ReferenceType> filterGenReferenceTypes(HVirtualMachine vm,
                                                              List<ReferenceType> types) {
        if (types == null || !Configuration.getInstance().hideHotCodeClasses())
            return types;

        List<ReferenceType> result = new ArrayList<ReferenceType>(types.size());
        for (ReferenceType rt : types) {
            String name = rt.name();
            // Only names that are HotCode names but not assist names are skipped. Shadow classes
            // are therefore hidden, and assist classes stay visible even when they also carry
            // "$$S$".
            if (HotCodeUtil.isHotCodeClassName(name)
                    && !HotCodeUtil.isAssistClassName(name)) {
                continue;
            }
            result.add(rt);
        }
        return result;
    }

    /**
     * Convert a list of java fields to a mapping from "versioned field" to remote fields.
     *
     * @param fields List of fields to covert. Maybe null.
     * @return versioned to remote fields mapping.
     */
    public static Map<com.sun.jdi.Field, com.sun.jdi.Field> getTargetFields(
            List<? extends com.sun.jdi.Field> fields) {
        if (fields == null)
            return null;
        Map<com.sun.jdi.Field, com.sun.jdi.Field> result =
                new LinkedHashMap<com.sun.jdi.Field, com.sun.jdi.Field>();
        for (com.sun.jdi.Field f : fields) {
            // Keys are the target fields and values are the unwrapped originals, in input order.
            // When two inputs share a target, the key keeps its first position and takes the later
            // value.
            result.put(getTargetField(f), HWrapper.unwrap(f));
        }
        return result;
    }

    public static com.sun.jdi.Field getTargetField(com.sun.jdi.Field field) {
        if (field == null)
            return null;
        // When the upcast value is not an HField, the argument itself is returned, not the upcast
        // value.
        com.sun.jdi.Field f = HWrapperProxy.up(field);
        if (!(f instanceof HField))
            return field;
        HField jf = (HField) f;
        // A versioned field without a proxy falls back to its unwrapped self.
        if (jf.isVersionedField() && jf.proxyField() != null)
            return jf.proxyField();
        else
            return HWrapper.unwrap(jf);
    }

    public static com.sun.jdi.Method getTargetMethod(com.sun.jdi.Method method) {
        if (method == null)
            return null;
        com.sun.jdi.Method m = HWrapperProxy.up(method);
        if (!(m instanceof HMethod))
            return method;
        HMethod jm = (HMethod) m;
        // Follows the same rule as getTargetField: the proxy method for a versioned method that
        // has one, otherwise the unwrapped method.
        if (jm.isVersionedMethod() && jm.proxyMethod() != null)
            return jm.proxyMethod();
        else
            return HWrapper.unwrap(jm);
    }

    // Returns true if the hotcode agent class is not loaded in the vm and
    // its first thread is running; only the first thread is inspected.
    public static boolean isNotHotCodeVm(VirtualMachine vm) {
        List classes = vm.classesByName("com.taobao.hotcode2.AgentMain");
        if (!classes.isEmpty()) {
            return false;
        }
        // Stays false for a VM with no threads, so an empty thread list is reported as a HotCode
        // VM.
        boolean allThreadsRunning = false;
        List threads = vm.allThreads();
        Iterator threadIterator = threads.iterator();
        if (threadIterator.hasNext()) {
            ThreadReference t = (ThreadReference) threadIterator.next();
            if (t.isSuspended()) {
                return false;
            }
            allThreadsRunning = true;
        }
        return allThreadsRunning;
    }

    public static void flushTypes(List<ReferenceType> types) {
        // Each type is flushed independently; a null list throws NullPointerException.
        for (ReferenceType rt : types) {
            flushType(rt);
        }
    }

    private static Method getTypeFlushMethodSun() {
        try {
            // Any failure, including the class being absent from the classpath, becomes null.
            Class c = Class.forName("com.sun.tools.jdi.ReferenceTypeImpl");
            Method m = c.getDeclaredMethod("noticeRedefineClass");
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    private static Field getTypeCacheFieldEclipse() {
        try {
            Class c = Class.forName("org.eclipse.jdi.internal.VirtualMachineImpl");
            Field f = c.getDeclaredField("fCachedReftypes");
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    private static Method getTypeIdMethodEclipse() {
        try {
            Class c = Class.forName("org.eclipse.jdi.internal.ReferenceTypeImpl");
            Method m = c.getDeclaredMethod("getRefTypeID");
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    public static void flushType(ReferenceType rt) {
        // next 2 method calls are JDI implementation specific
        flushTypeSun(rt);
        // Both calls are made because the implementation's class-name prefix decides which one
        // acts, and at most one matches a given type.
        flushTypeEclipse(rt);
    }

    private static void flushTypeSun(ReferenceType rt) {
        // The prefix test is on rt's runtime class, so a wrapper object from another package is
        // left untouched and only raw Sun implementation types are flushed.
        if (typeFlushMethodSun != null && rt.getClass().getName().startsWith("com.sun.tools.jdi")) {
            try {
                typeFlushMethodSun.invoke(rt);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static void flushTypeEclipse(ReferenceType rt) {
        if (typeCacheFieldEclipse != null && typeIdMethodEclipse != null &&
                rt.getClass().getName().startsWith("org.eclipse.jdi.internal")) {
            try {
                // The cache lives on the VM object. Its remove(Object) is looked up among the
                // methods declared on the cache's own class and called with the type's id as the
                // key, and any failure, including a null cache, is swallowed.
                Object cache = typeCacheFieldEclipse.get(rt.virtualMachine());
                Method m = cache.getClass().getDeclaredMethod("remove", Object.class);
                m.invoke(cache, typeIdMethodEclipse.invoke(rt));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static Method getTypeRemoveMethodSun() {
        try {
            Class c = Class.forName("com.sun.tools.jdi.VirtualMachineImpl");
            Method m = c.getDeclaredMethod("removeReferenceType", String.class);
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    public static void removeReferenceType(ReferenceType rt) {
        VirtualMachine vm = rt.virtualMachine();
        // Here the VM object's class decides, and the type is removed by its JNI signature, such
        // as "Ljava/lang/String;".
        if (typeRemoveMethodSun != null && vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
            try {
                typeRemoveMethodSun.invoke(vm, rt.signature());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // Guesses by inspecting the current call stack for JavaHotCodeReplaceManager.
    public static boolean popToProxyFrame() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (StackTraceElement st : trace) {
            String s = st.getClassName();
            // A substring match on the fully qualified class name of each frame on the calling
            // thread's stack, so any package qualifies.
            if (s != null && s.contains("JavaHotCodeReplaceManager"))
                return true;
        }
        return false;
    }

    public static boolean isEclipseVMImpl(VirtualMachine vm) {
        if (vm == null)
            return false;
        // For a wrapper, the underlying VM is checked. The class name must match exactly, so
        // subclasses do not count.
        if (vm instanceof HVirtualMachine)
            return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(
                    ((HVirtualMachine) vm).underlying().getClass().getName());
        else
            return "org.eclipse.jdi.internal.VirtualMachineImpl"
                    .equals(vm.getClass().getName());
    }

    public static String getSuspendPolicy(EventSet eventSet) {
        int policy = eventSet.suspendPolicy();
        switch (policy) {
            case EventRequest.SUSPEND_NONE:
                return "NONE";
            case EventRequest.SUSPEND_ALL:
                return "ALL";
            case EventRequest.SUSPEND_EVENT_THREAD:
                return "THREAD";
            default:
                // Any other policy value raises IllegalArgumentException carrying that number.
                throw new IllegalArgumentException(String.valueOf(policy));
        }
    }

    public static String identityToString(Object obj) {
        if (obj == null)
            return "null";
        // Uses the identity hash, so an overridden toString or hashCode is bypassed; the result is
        // the class name, '@' and the hash in lower-case hex.
        return obj.getClass().getName() + "@" +
                Integer.toHexString(System.identityHashCode(obj));
    }
}

/*
 * Converts between raw JDI mirrors and their wrappers. Every typed wrap overload and every list
 * helper goes through one dispatcher, which tests the mirror's runtime kind and calls the matching
 * factory on the wrapping VM. Unwrap strips one wrapper back to its underlying mirror. Stack
 * frames take a separate route because each needs an index, and virtual machines and the manager
 * have their own entry points. Lists are copied element by element into new lists, so the caller's
 * list is left as it was.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteType;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharType;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatType;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongType;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.VoidType;
import com.sun.jdi.VoidValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Static wrap and unwrap of every JDI mirror kind. Each wrap maps null to null and hands back a
 * mirror that is already wrapped as it is, so nothing is wrapped twice. Wrappers are built by the
 * per-kind factories of HVirtualMachine.
 */
public class HWrapper {

	/**
	 * Returns whatever HWrapperProxy.p returns for the argument; the wrapper is neither rebuilt
	 * nor unwrapped here.
	 */
	public static <T> T p(T t) {
		return HWrapperProxy.p(t);
	}

	/**
	 * Wrapping a raw VM builds its wrapper and its managers.
	 */
	public static VirtualMachine wrap(VirtualMachine vm) {
		// A VM that is already a wrapper is returned as it is, so wrapping twice gives the same
		// object rather than a wrapper around a wrapper.
		if (vm == null || vm instanceof HVirtualMachine) {
			return vm;
		}
		// Each call with a raw VM creates a new wrapper, so two calls with the same raw VM give
		// two distinct wrappers.
		HVirtualMachine hvm = new HVirtualMachine(vm);
		// Initialisation runs before the wrapper is returned, so no caller receives an
		// uninitialised wrapper.
		hvm.initHVM();
		return hvm;
	}

	/**
	 * The result keeps the input's size and order, with each element passed through
	 * wrap(VirtualMachine); null elements stay null.
	 */
	public static List<VirtualMachine> wrapVirtualMachines(List<VirtualMachine> vms) {
		if (vms == null) {
			return null;
		}
		List<VirtualMachine> result = new ArrayList<VirtualMachine>(vms.size());
		for (VirtualMachine vm : vms) {
			result.add(wrap(vm));
		}
		return result;
	}

	/**
	 * The parameter is Object and is cast, so a non-null argument that is not a
	 * VirtualMachineManager fails with ClassCastException.
	 */
	public static VirtualMachineManager wrapVirtualMachineManager(Object vmm) {
		if (vmm == null || vmm instanceof HVirtualMachineManager) {
			return (VirtualMachineManager) vmm;
		}
		// Each call with a raw manager builds a new wrapper; nothing is cached here.
		return new HVirtualMachineManager((VirtualMachineManager) vmm);
	}

	@SuppressWarnings("unchecked")
	public static <T> T unwrap(T mirror) {
		// Only one layer is removed. Anything that is not a wrapper, including null, comes back
		// unchanged.
		if (mirror instanceof HMirror) {
			return (T) ((HMirror) mirror).underlying();
		}
		return mirror;
	}

	/**
	 * Picks the wrapper by the mirror's runtime kind. A type with a fake name is never cached.
	 */
	private static Object wrapMirror(HVirtualMachine vm, Object m, String fakeName) {
		if (m == null || m instanceof HMirror) {
			return m;
		}
		// Order matters. In JDI, thread, thread group, class loader, class object, string and
		// array references are all object references, so they are tested before the plain
		// ObjectReference case. Otherwise a StringReference would get the generic object wrapper.
		if (m instanceof ThreadReference) {
			return vm.threadReference((ThreadReference) m);
		} else if (m instanceof ThreadGroupReference) {
			return vm.threadGroupReference((ThreadGroupReference) m);
		} else if (m instanceof ClassLoaderReference) {
			return vm.classLoaderReference((ClassLoaderReference) m);
		} else if (m instanceof ClassObjectReference) {
			return vm.classObjectReference((ClassObjectReference) m);
		} else if (m instanceof StringReference) {
			return vm.stringReference((StringReference) m);
		} else if (m instanceof ArrayReference) {
			return vm.arrayReference((ArrayReference) m);
		} else if (m instanceof ObjectReference) {
			return vm.objectReference((ObjectReference) m);
		} else if (m instanceof BooleanValue) {
			return vm.booleanValue((BooleanValue) m);
		} else if (m instanceof ByteValue) {
			return vm.byteValue((ByteValue) m);
		} else if (m instanceof CharValue) {
			return vm.charValue((CharValue) m);
		} else if (m instanceof ShortValue) {
			return vm.shortValue((ShortValue) m);
		} else if (m instanceof IntegerValue) {
			return vm.integerValue((IntegerValue) m);
		} else if (m instanceof LongValue) {
			return vm.longValue((LongValue) m);
		} else if (m instanceof FloatValue) {
			return vm.floatValue((FloatValue) m);
		} else if (m instanceof DoubleValue) {
			return vm.doubleValue((DoubleValue) m);
		} else if (m instanceof VoidValue) {
			return vm.voidValue((VoidValue) m);
		} else if (m instanceof ClassType) {
			// Only class and interface types receive the fake name; every other kind ignores it.
			return vm.classType((ClassType) m, fakeName);
		} else if (m instanceof InterfaceType) {
			return vm.interfaceType((InterfaceType) m, fakeName);
		} else if (m instanceof ArrayType) {
			return vm.arrayType((ArrayType) m);
		} else if (m instanceof BooleanType) {
			return vm.booleanType((BooleanType) m);
		} else if (m instanceof ByteType) {
			return vm.byteType((ByteType) m);
		} else if (m instanceof CharType) {
			return vm.charType((CharType) m);
		} else if (m instanceof ShortType) {
			return vm.shortType((ShortType) m);
		} else if (m instanceof IntegerType) {
			return vm.integerType((IntegerType) m);
		} else if (m instanceof LongType) {
			return vm.longType((LongType) m);
		} else if (m instanceof FloatType) {
			return vm.floatType((FloatType) m);
		} else if (m instanceof DoubleType) {
			return vm.doubleType((DoubleType) m);
		} else if (m instanceof VoidType) {
			return vm.voidType((VoidType) m);
		} else if (m instanceof Field) {
			return vm.field((Field) m);
		} else if (m instanceof Method) {
			return vm.method((Method) m);
		} else if (m instanceof Location) {
			return vm.location((Location) m);
		} else if (m instanceof LocalVariable) {
			return vm.localVariable((LocalVariable) m);
		} else if (m instanceof MonitorInfo) {
			return vm.monitorInfo((MonitorInfo) m);
		}
		// Reached when no test matches, for example for a StackFrame, which is wrapped only
		// through the indexed wrap below.
		throw new IllegalArgumentException("Unknown mirror " + m.getClass().getName());
	}

	@SuppressWarnings("unchecked")
	private static <T> T w(HVirtualMachine vm, T m) {
		return (T) wrapMirror(vm, m, null);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> wrapList(HVirtualMachine vm, List<? extends T> list, String fakeName) {
		if (list == null) {
			return null;
		}
		List<T> result = new ArrayList<T>(list.size());
		for (T t : list) {
			result.add((T) wrapMirror(vm, t, fakeName));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> unwrapList(List<? extends T> list) {
		if (list == null) {
			return null;
		}
		List<T> result = new ArrayList<T>(list.size());
		for (T t : list) {
			result.add(unwrap(t));
		}
		return result;
	}

	/**
	 * The overload is chosen by the argument's static type, but the wrapper kind is chosen at run
	 * time by wrapMirror. For example, wrap(vm, (Value) s) with s a StringReference still yields
	 * the string wrapper, typed as Value.
	 */
	public static Value wrap(HVirtualMachine vm, Value v) { return w(vm, v); }
	public static ObjectReference wrap(HVirtualMachine vm, ObjectReference v) { return w(vm, v); }
	public static ThreadReference wrap(HVirtualMachine vm, ThreadReference v) { return w(vm, v); }
	public static ThreadGroupReference wrap(HVirtualMachine vm, ThreadGroupReference v) { return w(vm, v); }
	public static ClassLoaderReference wrap(HVirtualMachine vm, ClassLoaderReference v) { return w(vm, v); }
	public static ClassObjectReference wrap(HVirtualMachine vm, ClassObjectReference v) { return w(vm, v); }
	public static StringReference wrap(HVirtualMachine vm, StringReference v) { return w(vm, v); }
	public static ArrayReference wrap(HVirtualMachine vm, ArrayReference v) { return w(vm, v); }
	public static BooleanValue wrap(HVirtualMachine vm, BooleanValue v) { return w(vm, v); }
	public static ByteValue wrap(HVirtualMachine vm, ByteValue v) { return w(vm, v); }
	public static CharValue wrap(HVirtualMachine vm, CharValue v) { return w(vm, v); }
	public static ShortValue wrap(HVirtualMachine vm, ShortValue v) { return w(vm, v); }
	public static IntegerValue wrap(HVirtualMachine vm, IntegerValue v) { return w(vm, v); }
	public static LongValue wrap(HVirtualMachine vm, LongValue v) { return w(vm, v); }
	public static FloatValue wrap(HVirtualMachine vm, FloatValue v) { return w(vm, v); }
	public static DoubleValue wrap(HVirtualMachine vm, DoubleValue v) { return w(vm, v); }
	public static VoidValue wrap(HVirtualMachine vm, VoidValue v) { return w(vm, v); }
	/**
	 * The type overloads also reach wrapMirror, so a ReferenceType argument is sent to the class,
	 * interface or array factory by its runtime kind.
	 */
	public static Type wrap(HVirtualMachine vm, Type t) { return w(vm, t); }
	public static ReferenceType wrap(HVirtualMachine vm, ReferenceType t) { return w(vm, t); }
	public static ClassType wrap(HVirtualMachine vm, ClassType t) { return w(vm, t); }
	public static InterfaceType wrap(HVirtualMachine vm, InterfaceType t) { return w(vm, t); }
	public static ArrayType wrap(HVirtualMachine vm, ArrayType t) { return w(vm, t); }
	public static Field wrap(HVirtualMachine vm, Field f) { return w(vm, f); }
	public static Method wrap(HVirtualMachine vm, Method m) { return w(vm, m); }
	public static Location wrap(HVirtualMachine vm, Location l) { return w(vm, l); }
	public static LocalVariable wrap(HVirtualMachine vm, LocalVariable l) { return w(vm, l); }
	public static MonitorInfo wrap(HVirtualMachine vm, MonitorInfo mi) { return w(vm, mi); }

	public static StackFrame wrap(HVirtualMachine vm, StackFrame sf, int index) {
		// Frames are not in wrapMirror's chain because their factory needs an index beside the
		// frame. A frame that is already a wrapper keeps the index it was given before.
		return (sf == null || sf instanceof HMirror) ? sf : vm.stackFrame(sf, index);
	}

	/**
	 * Each frame is wrapped with its position in the given list as its index.
	 */
	public static List<StackFrame> wrapFrames(HVirtualMachine vm, List<StackFrame> frames) {
		if (frames == null) {
			return null;
		}
		List<StackFrame> result = new ArrayList<StackFrame>(frames.size());
		// The index comes from the loop counter alone; for example, a list of three frames gives
		// wrappers with indices 0, 1 and 2.
		for (int i = 0; i < frames.size(); i++) {
			result.add(wrap(vm, frames.get(i), i));
		}
		return result;
	}

	public static List<Value> wrapValues(HVirtualMachine vm, List<? extends Value> l) { return wrapList(vm, l, null); }
	public static List<ObjectReference> wrapObjectReferences(HVirtualMachine vm, List<? extends ObjectReference> l) { return wrapList(vm, l, null); }
	public static List<ThreadReference> wrapThreadReferences(HVirtualMachine vm, List<? extends ThreadReference> l) { return wrapList(vm, l, null); }
	public static List<ThreadGroupReference> wrapThreadGroupReferences(HVirtualMachine vm, List<? extends ThreadGroupReference> l) { return wrapList(vm, l, null); }
	public static List<ReferenceType> wrapReferenceTypes(HVirtualMachine vm, List<? extends ReferenceType> l) { return wrapList(vm, l, null); }
	/**
	 * The only list helper that passes a fake name; every other list wrapper passes null.
	 */
	public static List<ReferenceType> wrapReferenceTypes(HVirtualMachine vm, List<? extends ReferenceType> l, String fakeName) { return wrapList(vm, l, fakeName); }
	public static List<ClassType> wrapClassTypes(HVirtualMachine vm, List<? extends ClassType> l) { return wrapList(vm, l, null); }
	public static List<InterfaceType> wrapInterfaceTypes(HVirtualMachine vm, List<? extends InterfaceType> l) { return wrapList(vm, l, null); }
	public static List<Field> wrapFields(HVirtualMachine vm, List<? extends Field> l) { return wrapList(vm, l, null); }
	public static List<Method> wrapMethods(HVirtualMachine vm, List<? extends Method> l) { return wrapList(vm, l, null); }
	public static List<Location> wrapLocations(HVirtualMachine vm, List<? extends Location> l) { return wrapList(vm, l, null); }
	public static List<LocalVariable> wrapLocalVariables(HVirtualMachine vm, List<? extends LocalVariable> l) { return wrapList(vm, l, null); }
	public static List<MonitorInfo> wrapMonitorInfos(HVirtualMachine vm, List<? extends MonitorInfo> l) { return wrapList(vm, l, null); }

	/**
	 * Each unwrap helper reverses the list wrappers one element at a time; a null list stays null.
	 */
	public static List<Value> unwrapValues(List<? extends Value> l) { return unwrapList(l); }
	public static List<Field> unwrapFields(List<? extends Field> l) { return unwrapList(l); }
	public static List<LocalVariable> unwrapLocalVariables(List<? extends LocalVariable> l) { return unwrapList(l); }
	public static List<ReferenceType> unwrapReferenceTypes(List<? extends ReferenceType> l) { return unwrapList(l); }
}

/*
 * Converts between raw JDI event requests and this package's H* wrapper classes. Each wrap
 * overload returns null for null input; otherwise it builds the matching wrapper bound to the
 * given HVirtualMachine, passes it through HWrapperProxy.p and casts the result back to the JDI
 * interface. The EventRequest and WatchpointRequest overloads choose the concrete overload by
 * instanceof checks and throw IllegalArgumentException for kinds they do not know. The list
 * helpers apply the single-item wrap to each element into a new list. The unwrap methods reverse
 * the process with HWrapperProxy.up followed by HEventRequest.underlying.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.request.AccessWatchpointRequest;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.ClassUnloadRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.ModificationWatchpointRequest;
import com.sun.jdi.request.MonitorContendedEnterRequest;
import com.sun.jdi.request.MonitorContendedEnteredRequest;
import com.sun.jdi.request.MonitorWaitRequest;
import com.sun.jdi.request.MonitorWaitedRequest;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;
import com.sun.jdi.request.VMDeathRequest;
import com.sun.jdi.request.WatchpointRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapperProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers and no fields, so callers share no state through this class.
 */
public class HRequestWrapper {

	/**
	 * Alias for HWrapperProxy.p, through which every wrapper built here passes before it is
	 * returned. Its result is cast to the requested interface, so p has to give back an object
	 * implementing that interface or the cast fails.
	 */
	private static <T> T p(T t) {
		return HWrapperProxy.p(t);
	}

	/**
	 * Alias for HWrapperProxy.up; both unwrap overloads apply it before checking for an
	 * HEventRequest.
	 */
	private static <T> T up(T t) {
		return HWrapperProxy.up(t);
	}

	/**
	 * Wraps the request manager itself in an HEventRequestManager bound to vm; a null manager
	 * stays null.
	 */
	public static EventRequestManager wrap(HVirtualMachine vm, EventRequestManager underlying) {
		return (underlying == null) ? null : (EventRequestManager) p(new HEventRequestManager(vm, underlying));
	}

	/**
	 * Dispatches a request of unknown kind to the matching typed overload by its runtime
	 * interface, so the caller gets the specific wrapper; for example, a BreakpointRequest goes to
	 * the breakpoint overload and comes back as a proxied HBreakpointRequest. The first matching
	 * branch wins. Access and modification watchpoints both extend WatchpointRequest in JDI, so
	 * they land in the last branch, which dispatches again.
	 */
	public static EventRequest wrap(HVirtualMachine vm, EventRequest underlying) {
		if (underlying == null) {
			return null;
		}
		if (underlying instanceof BreakpointRequest) {
			return wrap(vm, (BreakpointRequest) underlying);
		} else if (underlying instanceof ClassPrepareRequest) {
			return wrap(vm, (ClassPrepareRequest) underlying);
		} else if (underlying instanceof ClassUnloadRequest) {
			return wrap(vm, (ClassUnloadRequest) underlying);
		} else if (underlying instanceof ExceptionRequest) {
			return wrap(vm, (ExceptionRequest) underlying);
		} else if (underlying instanceof MethodEntryRequest) {
			return wrap(vm, (MethodEntryRequest) underlying);
		} else if (underlying instanceof MethodExitRequest) {
			return wrap(vm, (MethodExitRequest) underlying);
		} else if (underlying instanceof MonitorContendedEnteredRequest) {
			return wrap(vm, (MonitorContendedEnteredRequest) underlying);
		} else if (underlying instanceof MonitorContendedEnterRequest) {
			return wrap(vm, (MonitorContendedEnterRequest) underlying);
		} else if (underlying instanceof MonitorWaitedRequest) {
			return wrap(vm, (MonitorWaitedRequest) underlying);
		} else if (underlying instanceof MonitorWaitRequest) {
			return wrap(vm, (MonitorWaitRequest) underlying);
		} else if (underlying instanceof StepRequest) {
			return wrap(vm, (StepRequest) underlying);
		} else if (underlying instanceof ThreadDeathRequest) {
			return wrap(vm, (ThreadDeathRequest) underlying);
		} else if (underlying instanceof ThreadStartRequest) {
			return wrap(vm, (ThreadStartRequest) underlying);
		} else if (underlying instanceof VMDeathRequest) {
			return wrap(vm, (VMDeathRequest) underlying);
		} else if (underlying instanceof WatchpointRequest) {
			return wrap(vm, (WatchpointRequest) underlying);
		}
		// A request implementing none of the checked interfaces is rejected rather than returned
		// unwrapped. Supporting a new request kind therefore takes both a branch here and a typed
		// overload.
		throw new IllegalArgumentException("unknown request type: " + underlying);
	}

	/**
	 * Every typed overload below has the same shape: null gives null, and otherwise a new wrapper
	 * of the matching H* class is constructed on each call and routed through p before the cast
	 * back.
	 */
	public static AccessWatchpointRequest wrap(HVirtualMachine vm, AccessWatchpointRequest underlying) {
		return (underlying == null) ? null : (AccessWatchpointRequest) p(new HAccessWatchpointRequest(vm, underlying));
	}

	public static BreakpointRequest wrap(HVirtualMachine vm, BreakpointRequest underlying) {
		return (underlying == null) ? null : (BreakpointRequest) p(new HBreakpointRequest(vm, underlying));
	}

	public static ClassPrepareRequest wrap(HVirtualMachine vm, ClassPrepareRequest underlying) {
		return (underlying == null) ? null : (ClassPrepareRequest) p(new HClassPrepareRequest(vm, underlying));
	}

	public static ClassUnloadRequest wrap(HVirtualMachine vm, ClassUnloadRequest underlying) {
		return (underlying == null) ? null : (ClassUnloadRequest) p(new HClassUnloadRequest(vm, underlying));
	}

	public static ExceptionRequest wrap(HVirtualMachine vm, ExceptionRequest underlying) {
		return (underlying == null) ? null : (ExceptionRequest) p(new HExceptionRequest(vm, underlying));
	}

	public static MethodEntryRequest wrap(HVirtualMachine vm, MethodEntryRequest underlying) {
		return (underlying == null) ? null : (MethodEntryRequest) p(new HMethodEntryRequest(vm, underlying));
	}

	public static MethodExitRequest wrap(HVirtualMachine vm, MethodExitRequest underlying) {
		return (underlying == null) ? null : (MethodExitRequest) p(new HMethodExitRequest(vm, underlying));
	}

	/**
	 * The modification-watchpoint overload is reached only directly or through the
	 * WatchpointRequest dispatcher, never from a branch of its own in the EventRequest dispatcher.
	 */
	public static ModificationWatchpointRequest wrap(HVirtualMachine vm, ModificationWatchpointRequest underlying) {
		return (underlying == null) ? null
				: (ModificationWatchpointRequest) p(new HModificationWatchpointRequest(vm, underlying));
	}

	public static MonitorContendedEnteredRequest wrap(HVirtualMachine vm, MonitorContendedEnteredRequest underlying) {
		return (underlying == null) ? null
				: (MonitorContendedEnteredRequest) p(new HMonitorContendedEnteredRequest(vm, underlying));
	}

	public static MonitorContendedEnterRequest wrap(HVirtualMachine vm, MonitorContendedEnterRequest underlying) {
		return (underlying == null) ? null
				: (MonitorContendedEnterRequest) p(new HMonitorContendedEnterRequest(vm, underlying));
	}

	public static MonitorWaitedRequest wrap(HVirtualMachine vm, MonitorWaitedRequest underlying) {
		return (underlying == null) ? null : (MonitorWaitedRequest) p(new HMonitorWaitedRequest(vm, underlying));
	}

	public static MonitorWaitRequest wrap(HVirtualMachine vm, MonitorWaitRequest underlying) {
		return (underlying == null) ? null : (MonitorWaitRequest) p(new HMonitorWaitRequest(vm, underlying));
	}

	/**
	 * Step requests get an HStepRequest, which, unlike the plain forwarders, consults the virtual
	 * machine's step manager when filtered or enabled.
	 */
	public static StepRequest wrap(HVirtualMachine vm, StepRequest underlying) {
		return (underlying == null) ? null : (StepRequest) p(new HStepRequest(vm, underlying));
	}

	public static ThreadDeathRequest wrap(HVirtualMachine vm, ThreadDeathRequest underlying) {
		return (underlying == null) ? null : (ThreadDeathRequest) p(new HThreadDeathRequest(vm, underlying));
	}

	public static ThreadStartRequest wrap(HVirtualMachine vm, ThreadStartRequest underlying) {
		return (underlying == null) ? null : (ThreadStartRequest) p(new HThreadStartRequest(vm, underlying));
	}

	public static VMDeathRequest wrap(HVirtualMachine vm, VMDeathRequest underlying) {
		return (underlying == null) ? null : (VMDeathRequest) p(new HVMDeathRequest(vm, underlying));
	}

	/**
	 * Second-level dispatch for watchpoints accepts only the access and modification kinds. Any
	 * other WatchpointRequest implementation throws IllegalArgumentException, and null returns
	 * null.
	 */
	public static WatchpointRequest wrap(HVirtualMachine vm, WatchpointRequest underlying) {
		if (underlying == null) {
			return null;
		}
		if (underlying instanceof AccessWatchpointRequest) {
			return wrap(vm, (AccessWatchpointRequest) underlying);
		} else if (underlying instanceof ModificationWatchpointRequest) {
			return wrap(vm, (ModificationWatchpointRequest) underlying);
		}
		throw new IllegalArgumentException("unknown watchpoint request type: " + underlying);
	}

	/**
	 * Wraps each element in order into a new ArrayList sized to the input, and the input list is
	 * only read. For example, a list of two access watchpoints yields a two-element list whose
	 * entries came from the access-watchpoint overload at the same indexes. A null element stays
	 * null, and a null list returns null rather than an empty list.
	 */
	public static List<AccessWatchpointRequest> wrapAccessWatchpointRequests(HVirtualMachine vm,
			List<AccessWatchpointRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<AccessWatchpointRequest> wrapperList = new ArrayList<AccessWatchpointRequest>(underlyingList.size());
		for (AccessWatchpointRequest underlying : underlyingList) {
			// Overload resolution uses the element's static type here, so each element goes
			// straight to the typed overload with no instanceof dispatch.
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Same element-by-element wrapping through the breakpoint overload, with a null list giving
	 * null and order and size preserved.
	 */
	public static List<BreakpointRequest> wrapBreakpointRequests(HVirtualMachine vm,
			List<BreakpointRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<BreakpointRequest> wrapperList = new ArrayList<BreakpointRequest>(underlyingList.size());
		for (BreakpointRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps class-prepare requests one by one into a new list of equal size; a null list yields
	 * null.
	 */
	public static List<ClassPrepareRequest> wrapClassPrepareRequests(HVirtualMachine vm,
			List<ClassPrepareRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<ClassPrepareRequest> wrapperList = new ArrayList<ClassPrepareRequest>(underlyingList.size());
		for (ClassPrepareRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps class-unload requests element by element; a null element maps to null, and a null list
	 * returns null.
	 */
	public static List<ClassUnloadRequest> wrapClassUnloadRequests(HVirtualMachine vm,
			List<ClassUnloadRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<ClassUnloadRequest> wrapperList = new ArrayList<ClassUnloadRequest>(underlyingList.size());
		for (ClassUnloadRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps exception requests in order into a fresh list; the input list is never written to.
	 */
	public static List<ExceptionRequest> wrapExceptionRequests(HVirtualMachine vm,
			List<ExceptionRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<ExceptionRequest> wrapperList = new ArrayList<ExceptionRequest>(underlyingList.size());
		for (ExceptionRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps method-entry requests into a new list of the same length, returning null for a null
	 * list.
	 */
	public static List<MethodEntryRequest> wrapMethodEntryRequests(HVirtualMachine vm,
			List<MethodEntryRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<MethodEntryRequest> wrapperList = new ArrayList<MethodEntryRequest>(underlyingList.size());
		for (MethodEntryRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps method-exit requests one by one, keeping each at its original index.
	 */
	public static List<MethodExitRequest> wrapMethodExitRequests(HVirtualMachine vm,
			List<MethodExitRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<MethodExitRequest> wrapperList = new ArrayList<MethodExitRequest>(underlyingList.size());
		for (MethodExitRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps modification watchpoints directly through their own overload, bypassing the
	 * WatchpointRequest dispatcher.
	 */
	public static List<ModificationWatchpointRequest> wrapModificationWatchpointRequests(HVirtualMachine vm,
			List<ModificationWatchpointRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<ModificationWatchpointRequest> wrapperList = new ArrayList<ModificationWatchpointRequest>(underlyingList
				.size());
		for (ModificationWatchpointRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps monitor-contended-entered requests element by element into a new list; a null list
	 * gives null.
	 */
	public static List<MonitorContendedEnteredRequest> wrapMonitorContendedEnteredRequests(HVirtualMachine vm,
			List<MonitorContendedEnteredRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<MonitorContendedEnteredRequest> wrapperList = new ArrayList<MonitorContendedEnteredRequest>(underlyingList
				.size());
		for (MonitorContendedEnteredRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps monitor-contended-enter requests in order; null elements stay null.
	 */
	public static List<MonitorContendedEnterRequest> wrapMonitorContendedEnterRequests(HVirtualMachine vm,
			List<MonitorContendedEnterRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<MonitorContendedEnterRequest> wrapperList = new ArrayList<MonitorContendedEnterRequest>(underlyingList
				.size());
		for (MonitorContendedEnterRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps monitor-waited requests into a fresh list sized to the input.
	 */
	public static List<MonitorWaitedRequest> wrapMonitorWaitedRequests(HVirtualMachine vm,
			List<MonitorWaitedRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<MonitorWaitedRequest> wrapperList = new ArrayList<MonitorWaitedRequest>(underlyingList.size());
		for (MonitorWaitedRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps monitor-wait requests one by one, returning null for a null list.
	 */
	public static List<MonitorWaitRequest> wrapMonitorWaitRequests(HVirtualMachine vm,
			List<MonitorWaitRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<MonitorWaitRequest> wrapperList = new ArrayList<MonitorWaitRequest>(underlyingList.size());
		for (MonitorWaitRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps step requests so that each element becomes a proxied HStepRequest at the same index.
	 */
	public static List<StepRequest> wrapStepRequests(HVirtualMachine vm, List<StepRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<StepRequest> wrapperList = new ArrayList<StepRequest>(underlyingList.size());
		for (StepRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps thread-death requests into a new list, and a null list gives null.
	 */
	public static List<ThreadDeathRequest> wrapThreadDeathRequests(HVirtualMachine vm,
			List<ThreadDeathRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<ThreadDeathRequest> wrapperList = new ArrayList<ThreadDeathRequest>(underlyingList.size());
		for (ThreadDeathRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps thread-start requests element by element, preserving order.
	 */
	public static List<ThreadStartRequest> wrapThreadStartRequests(HVirtualMachine vm,
			List<ThreadStartRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<ThreadStartRequest> wrapperList = new ArrayList<ThreadStartRequest>(underlyingList.size());
		for (ThreadStartRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Wraps VM-death requests into a new list of equal size; a null list returns null.
	 */
	public static List<VMDeathRequest> wrapVMDeathRequests(HVirtualMachine vm, List<VMDeathRequest> underlyingList) {
		if (underlyingList == null) {
			return null;
		}
		List<VMDeathRequest> wrapperList = new ArrayList<VMDeathRequest>(underlyingList.size());
		for (VMDeathRequest underlying : underlyingList) {
			wrapperList.add(wrap(vm, underlying));
		}
		return wrapperList;
	}

	/**
	 * Strips the proxy with up, then returns the JDI request held by one of this package's
	 * wrappers. Any other request, such as one never wrapped, comes back as up produced it.
	 */
	public static EventRequest unwrap(EventRequest val) {
		EventRequest wrapper = up(val);
		if (wrapper instanceof HEventRequest) {
			return ((HEventRequest) wrapper).underlying();
		}
		return wrapper;
	}

	/**
	 * Variant for values of any type. Non-request values come back as up returned them, and an
	 * HEventRequest found after up is unwrapped further.
	 */
	public static Object unwrap(Object val) {
		Object wrapper = up(val);
		if (wrapper instanceof HEventRequest) {
			return unwrap((HEventRequest) wrapper);
		}
		return wrapper;
	}

	/**
	 * Builds a new list of the underlying requests in the same order. Each element's static type
	 * is EventRequest, so it resolves to the EventRequest overload of unwrap; a null list gives
	 * null.
	 */
	public static List<? extends EventRequest> unwrapEventRequests(List<? extends EventRequest> t) {
		if (t == null) {
			return null;
		}
		List<EventRequest> list = new ArrayList<EventRequest>(t.size());
		for (EventRequest wrapper : t) {
			list.add(unwrap(wrapper));
		}
		return list;
	}

}

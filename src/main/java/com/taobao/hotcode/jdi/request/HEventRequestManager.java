/*
 * Wraps a JDI EventRequestManager for an HVirtualMachine so that callers only ever see H-wrapped
 * requests. Each call unwraps any wrapped argument, delegates to the underlying manager, and wraps
 * the result through HRequestWrapper. Breakpoint, class-prepare, method-entry and method-exit
 * requests are also registered with the VM's matching manager when created. The breakpoint and
 * class-prepare lists are passed through those managers' filters before wrapping. Deletion removes
 * the raw request from the underlying manager first and then from each VM-side manager. Any
 * Throwable goes to ExceptionFilter.processException, and its result is cast to the method's
 * return type.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.Field;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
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
import com.taobao.hotcode.jdi.HMirror;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;
import com.taobao.hotcode.jdi.exceptionfilter.ExceptionFilter;

import java.util.List;

/**
 * Keeps no state of its own: everything is reached through hVirtualMachine() and underlying(),
 * both inherited from HMirror.
 */
public class HEventRequestManager extends HMirror implements EventRequestManager {
  
  public HEventRequestManager(HVirtualMachine vm, EventRequestManager underlying) {
    super(vm,underlying);
  }
  
  /**
   * The raw JDI manager that every method below delegates to; the cast narrows HMirror's stored
   * object to this interface.
   */
  public EventRequestManager underlying() {
    return (EventRequestManager) super.underlying();
  }
  
  public List<AccessWatchpointRequest> accessWatchpointRequests() {
    try {
      
      // The raw list is wrapped element by element with no filtering step, unlike the breakpoint
      // and class-prepare lists.
      return HRequestWrapper.wrapAccessWatchpointRequests(hVirtualMachine(), underlying().accessWatchpointRequests());
    } catch (Throwable thr) {
      // The catch hands this and the throwable to ExceptionFilter and returns whatever it yields,
      // cast to the list type. Every method below follows the same pattern, appending the call's
      // own arguments where it has any.
      return (List<AccessWatchpointRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<BreakpointRequest> breakpointRequests() {
    try {
      List<BreakpointRequest> reqs = underlying().breakpointRequests();
      // Filtering runs on the raw list, before wrapping, so the event manager compares the same
      // unwrapped objects that createBreakpointRequest registered.
      reqs = hVirtualMachine().eventManager().filterOurBreakpointRequest(reqs);
      return HRequestWrapper.wrapBreakpointRequests(hVirtualMachine(), reqs);
    } catch (Throwable thr) {
      return (List<BreakpointRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<ClassPrepareRequest> classPrepareRequests() {
    try {
      List<ClassPrepareRequest> reqs = underlying().classPrepareRequests();
      // Two filters run in sequence: the class-prepare manager's filter first, then the event
      // manager's filterOurBreakpointRequest, each applied to the result of the previous step.
      reqs = hVirtualMachine().classPrepareManager().filterOurClassPrepareRequest(reqs);
      reqs = hVirtualMachine().eventManager().filterOurBreakpointRequest(reqs);
      return HRequestWrapper.wrapClassPrepareRequests(hVirtualMachine(), reqs);
    } catch (Throwable thr) {
      return (List<ClassPrepareRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<ClassUnloadRequest> classUnloadRequests() {
    try {
      return HRequestWrapper.wrapClassUnloadRequests(hVirtualMachine(), underlying().classUnloadRequests());
    } catch (Throwable thr) {
      return (List<ClassUnloadRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public AccessWatchpointRequest createAccessWatchpointRequest(Field field) {
    try {
      // The field is unwrapped so that the underlying JDI manager receives its own mirror rather
      // than an H wrapper.
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createAccessWatchpointRequest(HWrapper.unwrap(field)));
    } catch (Throwable thr) {
      return (AccessWatchpointRequest) ExceptionFilter.processException(this, thr, field);
    }
  }
  
  public BreakpointRequest createBreakpointRequest(Location location) {
    try {
      // The parameter is reassigned to the unwrapped location, so if a later step throws, the
      // catch passes the unwrapped location to ExceptionFilter, not the caller's object.
      location = HWrapper.unwrap(location);
      BreakpointRequest req = underlying().createBreakpointRequest(location);
      // The raw request is registered with the breakpoint manager before it is wrapped.
      // deleteEventRequest later hands that same raw object back to the manager, so registration
      // and deletion agree on the key.
      hVirtualMachine().breakpointManager().createBreakpointRequest(req);
      return HRequestWrapper.wrap(hVirtualMachine(), req);
    } catch (Throwable thr) {
      return (BreakpointRequest) ExceptionFilter.processException(this, thr, location);
    }
  }
  
  public ClassPrepareRequest createClassPrepareRequest() {
    try {
      ClassPrepareRequest req = underlying().createClassPrepareRequest();
      // Registered with the class-prepare manager in its raw form, which is the form the
      // classPrepareRequests filter and deleteEventRequest later work with.
      hVirtualMachine().classPrepareManager().createClassPrepareRequest(req);
      return HRequestWrapper.wrap(hVirtualMachine(), req);
    } catch (Throwable thr) {
      return (ClassPrepareRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public ClassUnloadRequest createClassUnloadRequest() {
    try {
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createClassUnloadRequest());
    } catch (Throwable thr) {
      return (ClassUnloadRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public ExceptionRequest createExceptionRequest(ReferenceType rt, boolean notifyCaught, boolean notifyUncaught) {
    try {
      // Both notify flags are passed through unchanged; only the reference type is unwrapped.
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createExceptionRequest(HWrapper.unwrap(rt), notifyCaught, notifyUncaught));
    } catch (Throwable thr) {
      return (ExceptionRequest) ExceptionFilter.processException(this, thr, rt, notifyCaught, notifyUncaught);
    }
  }
  
  public MethodEntryRequest createMethodEntryRequest() {
    try {
      MethodEntryRequest req = underlying().createMethodEntryRequest();
      // The method breakpoint manager receives the raw request here. HMethodEntryRequest later
      // reports filters, enablement and suspend policy to the same manager, keyed by this raw
      // request.
      hVirtualMachine().methodBreakpointManager().createMethodEntryRequest(req);
      return HRequestWrapper.wrap(hVirtualMachine(), req);
    } catch (Throwable thr) {
      return (MethodEntryRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public MethodExitRequest createMethodExitRequest() {
    try {
      MethodExitRequest req = underlying().createMethodExitRequest();
      // Same registration as for method entry; HMethodExitRequest reports its later changes to the
      // manager against this raw request.
      hVirtualMachine().methodBreakpointManager().createMethodExitRequest(req);
      return HRequestWrapper.wrap(hVirtualMachine(), req);
    } catch (Throwable thr) {
      return (MethodExitRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public ModificationWatchpointRequest createModificationWatchpointRequest(Field field) {
    try {
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createModificationWatchpointRequest(HWrapper.unwrap(field)));
    } catch (Throwable thr) {
      return (ModificationWatchpointRequest) ExceptionFilter.processException(this, thr, field);
    }
  }
  
  public MonitorContendedEnterRequest createMonitorContendedEnterRequest() {
    try {
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createMonitorContendedEnterRequest());
    } catch (Throwable thr) {
      return (MonitorContendedEnterRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public MonitorContendedEnteredRequest createMonitorContendedEnteredRequest() {
    try {
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createMonitorContendedEnteredRequest());
    } catch (Throwable thr) {
      return (MonitorContendedEnteredRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public MonitorWaitRequest createMonitorWaitRequest() {
    try {
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createMonitorWaitRequest());
    } catch (Throwable thr) {
      return (MonitorWaitRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public MonitorWaitedRequest createMonitorWaitedRequest() {
    try {
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createMonitorWaitedRequest());
    } catch (Throwable thr) {
      return (MonitorWaitedRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public StepRequest createStepRequest(ThreadReference tr, int size, int depth) {
    try {
      // Only the thread is unwrapped; size and depth are JDI step constants and are passed through
      // untouched.
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createStepRequest(HWrapper.unwrap(tr), size, depth));
    } catch (Throwable thr) {
      // The catch hands ExceptionFilter size and depth but not the thread.
      return (StepRequest) ExceptionFilter.processException(this, thr, size, depth);
    }
  }
  
  public ThreadDeathRequest createThreadDeathRequest() {
    try {
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createThreadDeathRequest());
    } catch (Throwable thr) {
      return (ThreadDeathRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public ThreadStartRequest createThreadStartRequest() {
    try {
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createThreadStartRequest());
    } catch (Throwable thr) {
      return (ThreadStartRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public VMDeathRequest createVMDeathRequest() {
    try {
      return HRequestWrapper.wrap(hVirtualMachine(), underlying().createVMDeathRequest());
    } catch (Throwable thr) {
      return (VMDeathRequest) ExceptionFilter.processException(this, thr);
    }
  }
  
  public void deleteAllBreakpoints() {
    try {
      // The underlying deletion runs first. If it throws, neither VM-side manager is cleared, and
      // the throwable goes to ExceptionFilter.
      underlying().deleteAllBreakpoints();
      hVirtualMachine().breakpointManager().deleteAll();
      // The method breakpoint manager is only told that a delete-all happened, whereas the
      // breakpoint manager is asked to delete all of its entries.
      hVirtualMachine().methodBreakpointManager().allBreakpointsDeleted();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }
  
  public void deleteEventRequest(EventRequest request) {
    try {
      // Unwrapping gives the same raw object that the create methods registered, so each manager
      // below can match it.
      EventRequest req = HRequestWrapper.unwrap(request);
      try{
        underlying().deleteEventRequest(req);//删除真正的breakpoint
      }catch(InternalException ex){
        // the underlying request may already be gone; our own bookkeeping is still cleaned up below
      }
      //删除我们的breakpoint
      hVirtualMachine().breakpointManager().deleteEventRequest(req);
      hVirtualMachine().classPrepareManager().deleteEventRequest(req);
      hVirtualMachine().stepManager().deleteEventRequest(req);
      hVirtualMachine().methodBreakpointManager().deleteEventRequest(req);
      
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, request);
    }
  }
  
  public void deleteEventRequests(List<? extends EventRequest> requests) {
    try {
      // The list is unwrapped once for the managers and unwrapped again for the underlying call,
      // so the underlying manager and the managers receive different list objects built from the
      // same requests.
      List<? extends EventRequest> list = HRequestWrapper.unwrapEventRequests(requests);
      // Unlike the single-request delete, an InternalException here is not caught locally. It
      // reaches the outer catch, and in that case none of the four managers is updated.
      underlying().deleteEventRequests(HRequestWrapper.unwrapEventRequests(requests));
      hVirtualMachine().breakpointManager().deleteEventRequests(list);
      hVirtualMachine().classPrepareManager().deleteEventRequests(list);
      hVirtualMachine().stepManager().deleteEventRequests(list);
      hVirtualMachine().methodBreakpointManager().deleteEventRequests(list);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, requests);
    }
  }
  
  public List<ExceptionRequest> exceptionRequests() {
    try {
      // This and the remaining list getters wrap the underlying list as-is. Method entry and exit
      // requests are not filtered here, even though their creation registers them with the method
      // breakpoint manager.
      return HRequestWrapper.wrapExceptionRequests(hVirtualMachine(), underlying().exceptionRequests());
    } catch (Throwable thr) {
      return (List<ExceptionRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<MethodEntryRequest> methodEntryRequests() {
    try {
      return HRequestWrapper.wrapMethodEntryRequests(hVirtualMachine(), underlying().methodEntryRequests());
    } catch (Throwable thr) {
      return (List<MethodEntryRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<MethodExitRequest> methodExitRequests() {
    try {
      return HRequestWrapper.wrapMethodExitRequests(hVirtualMachine(), underlying().methodExitRequests());
    } catch (Throwable thr) {
      return (List<MethodExitRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<ModificationWatchpointRequest> modificationWatchpointRequests() {
    try {
      return HRequestWrapper.wrapModificationWatchpointRequests(hVirtualMachine(), underlying().modificationWatchpointRequests());
    } catch (Throwable thr) {
      return (List<ModificationWatchpointRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<MonitorContendedEnterRequest> monitorContendedEnterRequests() {
    try {
      return HRequestWrapper.wrapMonitorContendedEnterRequests(hVirtualMachine(), underlying().monitorContendedEnterRequests());
    } catch (Throwable thr) {
      return (List<MonitorContendedEnterRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<MonitorContendedEnteredRequest> monitorContendedEnteredRequests() {
    try {
      return HRequestWrapper.wrapMonitorContendedEnteredRequests(hVirtualMachine(), underlying().monitorContendedEnteredRequests());
    } catch (Throwable thr) {
      return (List<MonitorContendedEnteredRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<MonitorWaitRequest> monitorWaitRequests() {
    try {
      return HRequestWrapper.wrapMonitorWaitRequests(hVirtualMachine(), underlying().monitorWaitRequests());
    } catch (Throwable thr) {
      return (List<MonitorWaitRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<MonitorWaitedRequest> monitorWaitedRequests() {
    try {
      return HRequestWrapper.wrapMonitorWaitedRequests(hVirtualMachine(), underlying().monitorWaitedRequests());
    } catch (Throwable thr) {
      return (List<MonitorWaitedRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<StepRequest> stepRequests() {
    try {
      return HRequestWrapper.wrapStepRequests(hVirtualMachine(), underlying().stepRequests());
    } catch (Throwable thr) {
      return (List<StepRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<ThreadDeathRequest> threadDeathRequests() {
    try {
      return HRequestWrapper.wrapThreadDeathRequests(hVirtualMachine(), underlying().threadDeathRequests());
    } catch (Throwable thr) {
      return (List<ThreadDeathRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<ThreadStartRequest> threadStartRequests() {
    try {
      return HRequestWrapper.wrapThreadStartRequests(hVirtualMachine(), underlying().threadStartRequests());
    } catch (Throwable thr) {
      return (List<ThreadStartRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<VMDeathRequest> vmDeathRequests() {
    try {
      return HRequestWrapper.wrapVMDeathRequests(hVirtualMachine(), underlying().vmDeathRequests());
    } catch (Throwable thr) {
      return (List<VMDeathRequest>) ExceptionFilter.processException(this, thr);
    }
  }
  
}

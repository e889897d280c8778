/*
 * Wraps a JDI MethodExitRequest in the same way HMethodEntryRequest wraps entry requests. Each
 * filter is appended to desc, applied to the raw request, and reported to the VM's method
 * breakpoint manager under that raw request. Enabling is gated by the manager's boolean reply,
 * while disable, count and suspend policy go to HEventRequest first and then to the manager.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MethodExitRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMethodExitRequest extends HEventRequest implements MethodExitRequest {
  
  public HMethodExitRequest(HVirtualMachine vm,MethodExitRequest underlying) {
    super(vm,underlying);
  }
  
  /**
   * The raw request registered by HEventRequestManager.createMethodExitRequest, used as the
   * manager's key in every call below.
   */
  protected MethodExitRequest underlying() {
    return (MethodExitRequest) super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
  	desc.append(" ClassExclusionFilter=").append(classPattern);
    underlying().addClassExclusionFilter(classPattern);
    hVirtualMachine().methodBreakpointManager().addClassExclusionFilter(underlying(),classPattern);
  }

  public void addClassFilter(ReferenceType rt) {
    // The name is read only for the description; an exception here is swallowed, and the filter is
    // still added.
    try{
      desc.append(" HMethodExitRequest rt ClassFilter=").append(rt.name());
    }catch(Exception ex){
      
    }
    // One unwrapped reference type is shared by the underlying request and the manager, so both
    // see the same mirror.
    ReferenceType refType = HWrapper.unwrap(rt);
    underlying().addClassFilter(refType);
    hVirtualMachine().methodBreakpointManager().addClassFilter(underlying(),refType);
  }

  public void addClassFilter(String classPattern) {
    desc.append(" HMethodExitRequest classPattern ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
    hVirtualMachine().methodBreakpointManager().addClassFilter(underlying(),classPattern);
  }

  public void addInstanceFilter(ObjectReference or) {
    try{
      // Only the description depends on this lookup; the instance filter below runs even if it
      // throws.
      desc.append(" InstanceFilter=").append(or.referenceType().name());
    }catch(Exception ex){
      
    }
    ObjectReference obj = HWrapper.unwrap(or);
    underlying().addInstanceFilter(obj);
    hVirtualMachine().methodBreakpointManager().addInstanceFilter(underlying(), obj);
    
  }

  public void addThreadFilter(ThreadReference ref) {
    try{
      desc.append(" ThreadFilter='").append(ref.name()).append("'");//may be get is zombie
    }catch(Exception ex){
      
    }
    // The thread is unwrapped after the description step, so a failed name() call does not stop
    // the filter from reaching the underlying request and the manager.
    ThreadReference thr = HWrapper.unwrap(ref);
    underlying().addThreadFilter(thr);
    hVirtualMachine().methodBreakpointManager().addThreadFilter(underlying(),thr);
  }

  public void addCountFilter(int count) {
    super.addCountFilter(count);
    hVirtualMachine().methodBreakpointManager().addCountFilter(underlying(),count);
  }

  public void disable() {
    super.disable();
    hVirtualMachine().methodBreakpointManager().disable(underlying());
  }

  public void enable() {
    // super.enable() runs only when the manager returns true; otherwise nothing changes on the
    // wrapped request.
    if(hVirtualMachine().methodBreakpointManager().enable(underlying())){
      super.enable();
    }
  }

  public void setEnabled(boolean val) {
    // As with enable, the manager decides whether the wrapped request's state changes, for true
    // and false alike.
    if(hVirtualMachine().methodBreakpointManager().setEnabled(underlying(),val)){
      super.setEnabled(val);
    }
  }

  public void setSuspendPolicy(int policy) {
    // HEventRequest applies the policy first; the manager then records it for this raw request.
    super.setSuspendPolicy(policy);
    hVirtualMachine().methodBreakpointManager().setSuspendPolicy(underlying(),policy);
  }
  
  
}

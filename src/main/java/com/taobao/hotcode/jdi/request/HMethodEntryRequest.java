/*
 * Wraps a JDI MethodEntryRequest and mirrors every configuration change to the VM's method
 * breakpoint manager, keyed by the raw request. Each change is appended to the inherited desc
 * text, applied to the underlying request (directly or through HEventRequest), and then reported
 * to the manager. For enable and setEnabled, the manager is asked first, and the wrapped request
 * changes only when it returns true.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MethodEntryRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.HWrapper;

public class HMethodEntryRequest extends HEventRequest implements MethodEntryRequest {
  
  public HMethodEntryRequest(HVirtualMachine vm,MethodEntryRequest underlying) {
    super(vm,underlying);
  }
  
  /**
   * The raw request created by HEventRequestManager.createMethodEntryRequest; the manager calls
   * below use it as their key.
   */
  protected MethodEntryRequest underlying() {
    return (MethodEntryRequest) super.underlying();
  }
  
  public void addClassExclusionFilter(String filter) {
    desc.append(" ClassExclusionFilter=").append(filter);
    underlying().addClassExclusionFilter(filter);
    hVirtualMachine().methodBreakpointManager().addClassExclusionFilter(underlying(),filter);
  }
  
  public void addClassFilter(ReferenceType rt) {
    try{
      // Reading the name may fail, so it is wrapped in a try. A failure only loses the description
      // text; the filter is still applied below.
      desc.append(" HMethodEntryRequest rt ClassFilter=").append(rt.name());
    }catch(Exception ex){
      
    }
    // Unwrapped once, so that the underlying request and the manager both receive the same raw
    // mirror.
    ReferenceType refType = HWrapper.unwrap(rt);
    underlying().addClassFilter(refType);
    hVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), refType);
  }
  
  public void addClassFilter(String filter) {
    desc.append(" HMethodEntryRequest classPattern ClassFilter=").append(filter);
    underlying().addClassFilter(filter);
    hVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), filter);
  }
  
  public void addInstanceFilter(ObjectReference instance) {
    try{
      // A failure in instance.referenceType() or name() only drops this description entry.
      desc.append(" InstanceFilter=").append(instance.referenceType().name());
    }catch(Exception ex){
      
    }
    ObjectReference obj = HWrapper.unwrap(instance);
    underlying().addInstanceFilter(obj);
    hVirtualMachine().methodBreakpointManager().addInstanceFilter(underlying(), obj);
  }
  
  public void addThreadFilter(ThreadReference ref) {
    try{
      desc.append(" ThreadFilter='").append(ref.name()).append("'");
    }catch(Exception ex){
      
    }
    ThreadReference thr = HWrapper.unwrap(ref);
    underlying().addThreadFilter(thr);
    hVirtualMachine().methodBreakpointManager().addThreadFilter(underlying(), thr);
  }
  
  public void addCountFilter(int count) {
    // HEventRequest applies the count first, and the manager is then told the same count for the
    // same raw request.
    super.addCountFilter(count);
    hVirtualMachine().methodBreakpointManager().addCountFilter(underlying(), count);
  }
  
  public void disable() {
    super.disable();
    hVirtualMachine().methodBreakpointManager().disable(underlying());
  }
  
  public void enable() {
    // The manager can veto the change: when it returns false, the wrapped request's enabled state
    // is left as it was.
    if(hVirtualMachine().methodBreakpointManager().enable(underlying())){
      super.enable();
    }
  }
  
  public void setEnabled(boolean val) {
    // Same veto as enable, for either value of val.
    if(hVirtualMachine().methodBreakpointManager().setEnabled(underlying(),val)){
      super.setEnabled(val);
    }
  }
  
  public void setSuspendPolicy(int policy) {
    super.setSuspendPolicy(policy);
    hVirtualMachine().methodBreakpointManager().setSuspendPolicy(underlying(), policy);
  }
  
  
}

/*
 * Wraps a JDI ModificationWatchpointRequest; all behaviour comes from HWatchpointRequest, and
 * underlying() only narrows the stored request's type.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.request.ModificationWatchpointRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;

public class HModificationWatchpointRequest extends HWatchpointRequest implements ModificationWatchpointRequest {
  
  public HModificationWatchpointRequest(HVirtualMachine vm, ModificationWatchpointRequest underlying) {
    super(vm,underlying);
  }
  
  protected ModificationWatchpointRequest underlying() {
    return (ModificationWatchpointRequest) super.underlying();
  }
}

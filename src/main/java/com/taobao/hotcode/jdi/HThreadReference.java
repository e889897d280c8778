/*
 * Wraps a JDI ThreadReference and ties every object it hands back to the owning HVirtualMachine
 * through HWrapper. Values passed in are unwrapped before they reach the underlying thread. Frame
 * hiding applies only when the configuration asks to hide hotcode frames and the VM reports
 * hotcode present. In that case frame, frameCount and the ranged frames call all go through
 * frames(), which filters the whole stack with StackFrameUtil, so their indexes count positions in
 * the filtered list. isSuspended and isAtBreakpoint answer false while the VM fakes a running
 * status.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.taobao.hotcode.jdi.util.Configuration;
import com.taobao.hotcode.jdi.util.StackFrameUtil;
import com.taobao.hotcode.jdi.util.VmUtil;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class HThreadReference extends HObjectReference implements ThreadReference {


    public HThreadReference(HVirtualMachine virtualMachine,
			    ThreadReference underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected ThreadReference underlying() {
	return (ThreadReference) super.underlying();
    }

    @Override
    public ObjectReference currentContendedMonitor()
	    throws IncompatibleThreadStateException {
	return HWrapper.wrap(hVirtualMachine(),
		underlying().currentContendedMonitor());
    }

    @Override
    public void forceEarlyReturn(Value value) throws InvalidTypeException,
	    ClassNotLoadedException, IncompatibleThreadStateException {
	underlying().forceEarlyReturn(HWrapper.unwrap(value));
    }

    @Override
    public StackFrame frame(int index) throws IncompatibleThreadStateException {
	// Delegates to frames(index, 1) so the index counts filtered frames; an index outside the
	// filtered stack ends in IndexOutOfBoundsException from the range check there.
	if(Configuration.getInstance().isHideHotcodeFrames()
		&& hVirtualMachine().isHotCodePresent()){
	    return frames(index, 1).get(0);
	}
	// The index is passed to the wrapper together with the frame.
	return HWrapper.wrap(hVirtualMachine(), underlying().frame(index), index);
    }

    @Override
    public int frameCount() throws IncompatibleThreadStateException {
	if (Configuration.getInstance().isHideHotcodeFrames()
			&& hVirtualMachine().isHotCodePresent()) {
	    // If filtering raises InternalError, it is logged and the unfiltered count from the
	    // underlying thread is returned instead.
	    try {
		return frames().size();
	    } catch (InternalError e) {
		log.error("fail to get frame count", e);
	    }
	}
	return underlying().frameCount();
    }

    @Override
    public List<StackFrame> frames() throws IncompatibleThreadStateException {
	if(Configuration.getInstance().isHideHotcodeFrames()
		&& hVirtualMachine().isHotCodePresent()){
	    List<StackFrame> frames = underlying().frames();
	    // The raw frames and the VM are handed to StackFrameUtil.filter rather than to
	    // HWrapper.wrapFrames.
	    return StackFrameUtil.filter(hVirtualMachine(), frames);
	}
	return HWrapper.wrapFrames(hVirtualMachine(), underlying().frames());
    }

    @Override
    public List<StackFrame> frames(int start, int length)
	    throws IncompatibleThreadStateException {
	if(Configuration.getInstance().isHideHotcodeFrames()
		&& hVirtualMachine().isHotCodePresent()){
	    List<StackFrame> allFrames = frames();
	    // Bounds are checked against the filtered list. With 4 filtered frames, start 1 and length
	    // -1 gives length 3 and frames 1 to 3; start 1 and length 4 throws because 5 > 4. An empty
	    // list rejects every start, even with length 0.
	    if(start < 0 || start >= allFrames.size() ){
		throw new IndexOutOfBoundsException("Invalid index of stack frames given");
	    }
	    if(length < 0){
		length = allFrames.size() - start;
	    }
	    if(start + length > allFrames.size()){
		throw new IndexOutOfBoundsException("Invalid index of stack frames given");
	    }
	    // The sublist is copied so the result does not depend on allFrames.
	    return new ArrayList<StackFrame>(allFrames.subList(start, start + length));
	}
	return HWrapper.wrapFrames(hVirtualMachine(), underlying().frames(start,
		length));
    }

    @Override
    public void interrupt() {
	underlying().interrupt();
    }

    private static final Logger log = Logger.getLogger("tr");

    @Override
    public boolean isAtBreakpoint() {
		// While the VM fakes a running status, the underlying thread is not queried at all.
		if (hVirtualMachine().fakeRunningStatus()) {
			log.debug(" not AtBreakpoint: ");
			return false;
		} else {
			boolean result = underlying().isAtBreakpoint();
			log.debug("isAtBreakpoint: " + result);
			return result;
		}
    }

    @Override
    public boolean isSuspended() {
		if (hVirtualMachine().fakeRunningStatus()) {
			log.debug("not suspend");
			return false;
		} else {
			boolean result = underlying().isSuspended();
			log.debug("isSuspended: " + result);

			return result;
		}
    }

    @Override
    public String name() {
	return underlying().name();
    }

    @Override
    public List<ObjectReference> ownedMonitors()
	    throws IncompatibleThreadStateException {
	return HWrapper.wrapObjectReferences(hVirtualMachine(),
		underlying().ownedMonitors());
    }

    @Override
    public List<MonitorInfo> ownedMonitorsAndFrames()
	    throws IncompatibleThreadStateException {
	return HWrapper.wrapMonitorInfos(hVirtualMachine(),
		underlying().ownedMonitorsAndFrames());
    }

    @Override
    public void popFrames(StackFrame frame) throws IncompatibleThreadStateException {
		// When VmUtil.popToProxyFrame() is true, the frame is mapped through HWrapperProxy.up, and
		// an HStackFrame result supplies its target frame. If that mapping gives nothing, the
		// plainly unwrapped frame is popped.
		StackFrame target = null;
		if(VmUtil.popToProxyFrame()){
			StackFrame sf = HWrapperProxy.up(frame);
			if(sf instanceof HStackFrame){
				target = ((HStackFrame) sf).getTargetFrame();
			}
		}
		if(target == null){
			target = HWrapper.unwrap(frame);
		}
		underlying().popFrames(target);
    }

    @Override
    public void resume() {
		// The isEnabled guard keeps name() and suspendCount() from being called on the underlying
		// thread when logging is off.
		if(log.isEnabled()) log.debug("resume thread " + this.name() + " " + suspendCount());
	underlying().resume();
    }

    @Override
    public int status() {
	return underlying().status();
    }

    @Override
    public void stop(ObjectReference throwable) throws InvalidTypeException {
	underlying().stop(HWrapper.unwrap(throwable));
    }

    @Override
    public void suspend() {
	underlying().suspend();
    }

    @Override
    public int suspendCount() {
	return underlying().suspendCount();
    }

    @Override
    public ThreadGroupReference threadGroup() {
	return HWrapper.wrap(hVirtualMachine(), underlying().threadGroup());
    }

}

/*
 * Wraps a JDI StackFrame and, when the configuration enables fixThat and HotCodeUtil.hasThat
 * accepts the frame's class and method, hides a synthetic variable named that. In that case the
 * variable is dropped from arguments and visible variables, looked up by name as null, and its
 * value is returned by thisObject. That decision is made once per frame, lazily and under the
 * frame's lock, from the underlying location. location() maps the underlying location through
 * StackFrameUtil.findFirstNonGeneratedLocation, and getTargetFrame prefers an optional proxy
 * frame.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.taobao.hotcode.jdi.util.Configuration;
import com.taobao.hotcode.jdi.util.HotCodeUtil;
import com.taobao.hotcode.jdi.util.StackFrameUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HStackFrame extends HMirror implements StackFrame {
	/**
	 * Holds -1 when the underlying class has no readable long field named id.
	 */
	private final long id;
	private final int index;
	private final ThreadReference thread;
	private volatile boolean hasThat;
	private volatile boolean initialized;
	/**
	 * Null unless given to the four-argument constructor.
	 */
	private volatile StackFrame proxyFrame;
	private volatile StackFrame underlying;

	public HStackFrame(HVirtualMachine virtualMachine, StackFrame underlying,int index) {
		super(virtualMachine, underlying);
		
		this.index = index;
		this.thread = underlying.thread();
		this.underlying = underlying;
		
		//Get target frame's id via reflection.
		long idvalue = -1;
		try {
			// getDeclaredField searches only the concrete class of the underlying frame, not its
			// superclasses; any failure keeps -1.
			Field idField = underlying.getClass().getDeclaredField("id");
			idField.setAccessible(true);
			idvalue = idField.getLong(underlying);
		} catch (Exception e) {
			// Ignore.
		} 
		this.id = idvalue;

	}

	public HStackFrame(HVirtualMachine virtualMachine, StackFrame underlying,int index, StackFrame proxyFrame) {
		this(virtualMachine, underlying, index);
		this.proxyFrame = proxyFrame;
	}

	private synchronized void init() {
		// The flag makes the class and method check run at most once per frame; later calls return
		// at once.
		if (!this.initialized) {
			Location loc = underlying().location();
			ReferenceType rt = loc.declaringType();
			String className = rt.name();
			Method m = loc.method();
			// Both the configuration switch and the HotCodeUtil check must agree for the variable
			// to be hidden.
			this.hasThat = Configuration.getInstance().fixThat() && HotCodeUtil.hasThat(className, m, rt);
			this.initialized = true;
		}
	}

	private boolean hasThat() {
		init();
		return hasThat;
	}

	/**
	 * Get the target frame.
	 */
	public StackFrame getTargetFrame() {
		// Returns the proxy frame when one was supplied, otherwise the underlying frame.
		return this.proxyFrame != null ? this.proxyFrame : underlying();
	}

	@Override
	protected StackFrame underlying() {
		synchronized (this) {
			return this.underlying;		
		}
	}

	@Override
	public List<Value> getArgumentValues() {
		// Copied so removing an entry leaves the list from the underlying frame unchanged.
		List arguments = new java.util.ArrayList(this.underlying().getArgumentValues());
		// The first argument is treated as that, e.g. [that, x, y] becomes [x, y]; an empty list
		// is left alone.
		if (this.hasThat() && !arguments.isEmpty()){
			arguments.remove(0);
		}
		return HWrapper.wrapValues(hVirtualMachine(), arguments);
	}

	@Override
	public Value getValue(LocalVariable variable) {
		return HWrapper.wrap(hVirtualMachine(), underlying().getValue(HWrapper.unwrap(variable)));
	}

	@Override
	public Map<LocalVariable, Value> getValues(List<? extends LocalVariable> variables) {
		// The variables are unwrapped, read in one call, then each key and value is wrapped back.
		List unwrapped = HWrapper.unwrapLocalVariables(variables);
		Map<LocalVariable, Value> map = underlying().getValues(unwrapped);
		Map result = new HashMap();
        for (Map.Entry e : map.entrySet()) {
        	result.put(HWrapper.wrap(hVirtualMachine(), (LocalVariable) e.getKey()), HWrapper.wrap(hVirtualMachine(), (Value) e.getValue()));
        }
		return result;
	}

	@Override
	public Location location() {
		// Reports the first non-generated location found from the underlying one rather than the
		// raw location.
		return HWrapper.wrap(hVirtualMachine(), StackFrameUtil.findFirstNonGeneratedLocation(underlying().location()));
	}

	@Override
	public void setValue(LocalVariable variable, Value value)
			throws InvalidTypeException, ClassNotLoadedException {
		underlying().setValue(HWrapper.unwrap(variable), HWrapper.unwrap(value));
	}

	@Override
	public ObjectReference thisObject() {
		if (this.hasThat()) {
			try {
				// When that is not found or variable information is absent, the underlying this
				// object is returned instead.
				LocalVariable that = underlying().visibleVariableByName("that");
				if (that != null) {
					return HWrapper.wrap(hVirtualMachine(),(ObjectReference) underlying().getValue(that));
				}
			} catch (AbsentInformationException ie) {
				// ignore
			}
		}

		return HWrapper.wrap(hVirtualMachine(),underlying().thisObject());
	}

	@Override
	public ThreadReference thread() {
		return HWrapper.wrap(hVirtualMachine(),underlying().thread());
	}

	@Override
	public LocalVariable visibleVariableByName(String name)
			throws AbsentInformationException {
		if (this.hasThat() && "that".equals(name)){
			// Hide the synthetic 'that' variable.
			return null;
		}
		return HWrapper.wrap(hVirtualMachine(),underlying().visibleVariableByName(name));
	}

	@Override
	public List<LocalVariable> visibleVariables() throws AbsentInformationException{
		List locals = underlying().visibleVariables();
		// Removes from the list returned by the underlying frame directly, and only when its first
		// entry is named that.
		if (this.hasThat() && !locals.isEmpty() && "that".equals(((LocalVariable)locals.get(0)).name())) {
			locals.remove(0);
		}
		
		return HWrapper.wrapLocalVariables(hVirtualMachine(),locals);
	}

}

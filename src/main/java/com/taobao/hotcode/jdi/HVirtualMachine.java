/*
 * Presents a JDI virtual machine by wrapping an underlying one, so that a debugger sees the
 * hot-reload versions of classes instead of the raw loaded types. Most calls go straight to the
 * underlying VM, and every mirror returned is wrapped by the package-private factories near the
 * end, which tie the wrapper to this VM. Reference-type and primitive-type wrappers are cached,
 * and hotCodeClassPrepared evicts a reloaded type's wrapper so the next lookup builds a fresh one.
 * classesByName finds the newest "$$M$" version of each class under the same loader, and the
 * reloadable and redefineable checks decide whether the original is listed too. The constructor
 * must run, then initHVM, before the manager accessors or hotCodeClassPrepared are used, since the
 * managers are null until then.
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
import com.sun.jdi.InternalException;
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
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidType;
import com.sun.jdi.VoidValue;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.request.EventRequestManager;
import com.taobao.hotcode.jdi.event.HEventWrapper;
import com.taobao.hotcode.jdi.request.HRequestWrapper;
import com.taobao.hotcode.jdi.util.Configuration;
import com.taobao.hotcode.jdi.util.HotCodeBreakpointManager;
import com.taobao.hotcode.jdi.util.HotCodeClassPrepareManager;
import com.taobao.hotcode.jdi.util.HotCodeEventManager;
import com.taobao.hotcode.jdi.util.HotCodeMethodBreakpointManager;
import com.taobao.hotcode.jdi.util.HotCodeStepManager;
import com.taobao.hotcode.jdi.util.HotCodeUtil;
import com.taobao.hotcode.jdi.util.VmUtil;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HVirtualMachine extends HMirror implements VirtualMachine {
	private final static Logger log = Logger.getLogger("vm");

	private final VirtualMachine underlying;

	private final String vmName;

	public HVirtualMachine(VirtualMachine underlying) {
		// No parent VM or underlying mirror is handed to HMirror here; this class answers
		// virtualMachine() with itself and underlying() with its own field.
		super(null, null);
		this.underlying = underlying;
		// Only an exact "Classic VM" name yields false; any other name, including null, yields
		// true, since equals on null is false.
		this.canDisableGC = !"Classic VM".equals(underlying.name());
		if (log.isEnabled()) {
			log.info("Underlying VM is name:" + underlying.name() + ", version:" + underlying.version()
					+ ", description:" + underlying.description());
			log.info("VM canDisableGC flag: " + this.canDisableGC);
		}
		this.vmName = underlying().name();
	}

	/**
	 * Builds the five managers, each given this VM. A second call replaces them all, so state held
	 * by earlier managers is dropped.
	 */
	public void initHVM() {
		this.eventManager = new HotCodeEventManager(this);
		this.breakpointManager = new HotCodeBreakpointManager(this);
		this.classPrepareManager = new HotCodeClassPrepareManager(this);
		this.methodBreakpointManager = new HotCodeMethodBreakpointManager(this);
		this.stepManager = new HotCodeStepManager(this);
		// The returned manager is not kept; eventRequestManager() below wraps a fresh lookup on
		// each call.
		underlying().eventRequestManager();
	}

	/**
	 * Once set, nothing in this class clears the flag; canGetConstantPool reads it.
	 */
	public void hotCodePresent() {
		this.hotCodePresent = true;
	}

	public boolean isHotCodePresent() {
		return this.hotCodePresent;
	}

	private volatile boolean hotCodePresent;

	/**
	 * These stay null until initHVM runs; volatile so that other threads see the assignment.
	 */
	private volatile HotCodeEventManager eventManager;

	private volatile HotCodeBreakpointManager breakpointManager;

	private volatile HotCodeMethodBreakpointManager methodBreakpointManager;

	private volatile HotCodeClassPrepareManager classPrepareManager;

	private volatile HotCodeStepManager stepManager;

	/**
	 * resume() holds this lock, and threadLock() exposes it so other code can serialize with
	 * resume.
	 */
	private final Object threadLock = new Object();

	// "Classic VM" 时为 false，其他都是 true
	private final boolean canDisableGC;

	/**
	 * attaching and attachTime are written together by setAttaching and read by fakeRunningStatus.
	 */
	private volatile boolean attaching;

	private volatile long attachTime;

	/**
	 * The timestamp is refreshed on every call, including calls that clear the flag.
	 */
	public void setAttaching(boolean attaching) {
		this.attaching = attaching;
		this.attachTime = System.currentTimeMillis();
	}

	/**
	 * Returns false when the runtime cannot be called or attach is asynchronous; otherwise it
	 * returns the attaching flag, which lapses 3000 ms after the last setAttaching. Example:
	 * setAttaching(true) at t=10000 makes t=13000 return true (13000 < 13000 is false), while
	 * t=13001 clears the flag and returns false. The expiry check also runs when asyncAttach is
	 * on.
	 */
	public boolean fakeRunningStatus() {
		if (!Configuration.getInstance().canCallHotCodeRuntime()) {
			return false;
		}

		// attach 状态最多保持 3 秒
		if (this.attaching) {
			if (this.attachTime + 3000L < System.currentTimeMillis()) {
				this.attaching = false;
			}
		}

		return Configuration.getInstance().asyncAttach() ? false : this.attaching;
	}

	public HotCodeEventManager eventManager() {
		return eventManager;
	}

	public HotCodeMethodBreakpointManager methodBreakpointManager() {
		return methodBreakpointManager;
	}

	public HotCodeBreakpointManager breakpointManager() {
		return breakpointManager;
	}

	public HotCodeClassPrepareManager classPrepareManager() {
		return classPrepareManager;
	}

	public HotCodeStepManager stepManager() {
		return stepManager;
	}

	public Object threadLock() {
		return threadLock;
	}

	private final Map<ReferenceType, ReferenceType> originToProxyMap = Collections
			.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

	// 缓存类型是否可重新加载的检测结果
	private final Map<ReferenceType, Boolean> isReloadableMap = Collections
			.synchronizedMap(new HashMap<ReferenceType, Boolean>());

	/**
	 * Returns its argument unchanged.
	 */
	public ReferenceType proxyType(ReferenceType rt) {
		return rt;
	}

	/**
	 * When the underlying type throws InternalException, VmUtil evicts it and null is returned, so
	 * callers must treat null as "no loader".
	 */
	private ClassLoaderReference classloader(ReferenceType rt) {
		try {
			return rt.classLoader();
		} catch (InternalException ie) {
			if (log.isEnabled()) {
				log.info("evicting " + rt.name() + " because of " + ie);
			}
			VmUtil.removeReferenceType(rt);
			return null;
		}
	}

	// 是否是可重新加载的类
	public boolean isReloadableType(ReferenceType rt) {
		// Unwrapping first lets a wrapper and its raw type share one cache entry.
		rt = HWrapper.unwrap(rt);
		boolean result = false;
		// Three states: TRUE and FALSE are cached answers, and null means the type has not been
		// checked yet.
		final Boolean isProxy = isReloadableMap.get(rt);
		if (Boolean.TRUE.equals(isProxy)) {
			result = true;
		}
		// 没找过，则检测一下
		if (isProxy == null) {
			// 检测
			result = detectReloadableType(rt);
			// 加入缓存
			isReloadableMap.put(rt, result);
			if (log.isEnabled()) {
				log.info("isReloadableType " + rt.name() + " " + result);
			}
		}
		return result;
	}

	/**
	 * Arrays and any name starting with "java." are rejected before their fields are read.
	 */
	private boolean detectReloadableType(ReferenceType rt) {
		// 数组和 java. 开头的类不可重新加载
		if (rt instanceof ArrayType || rt.name().startsWith("java.")) {
			return false;
		}
		return detectReloadableTypeHotCode(rt);
	}

	/**
	 * A type counts as reloadable when it declares a field named __H_STATIC_FIELDS__. Any
	 * exception while listing fields yields false, and the caller caches that false, so one failed
	 * read keeps the type non-reloadable.
	 */
	private boolean detectReloadableTypeHotCode(ReferenceType rt) {
		if (HotCodeUtil.isHotCodeClassName(rt.name())) {
			return false;
		}
		// 含有 __H_STATIC_FIELDS__ 字段的类才可重新加载
		try {
			for (Field f : rt.fields()) {
				String name = f.name();
				if ("__H_STATIC_FIELDS__".equals(name)) {
					return true;
				}
			}
		} catch (Exception e) { // ignore exception
			return false;
		}
		return false;
	}

	/**
	 * Needs three things: a name that is not a hot-code class name, a reloadable type, and a field
	 * named __H_HOTSWAP__. Unlike isReloadableType, the answer is not cached, so the fields are
	 * scanned on every call.
	 */
	public boolean isRedefineableType(ReferenceType rt) {
		if (HotCodeUtil.isHotCodeClassName(rt.name())) {
			return false;
		}
		if (!this.isReloadableType(rt)) {
			return false;
		}
		try {
			for (Field f : rt.fields()) {
				String name = f.name();
				if ("__H_HOTSWAP__".equals(name)) {
					return true;
				}
			}
		} catch (Exception e) { // ignore exception
			return false;
		}
		return false;
	}

	/**
	 * Always reports true.
	 */
	public boolean hasReloaded() {
		return true;
	}

	/**
	 * Order matters: the proxy is flushed when the new version is an assist class, the cached
	 * wrapper is dropped so classType or interfaceType rebuilds it, currentTypeMap is emptied, and
	 * both breakpoint managers are told. This needs initHVM to have run, or the manager calls fail
	 * on null.
	 */
	public void hotCodeClassPrepared(ReferenceType proxyType, ReferenceType verType) {
		if (HotCodeUtil.isAssistClassName(verType.name())) {
			flushType(proxyType);
		}
		referenceTypeWrapperCache.remove(proxyType);
		currentTypeMap.clear();
		this.methodBreakpointManager.hotCodeClassPrepared(proxyType, verType);
		this.breakpointManager.hotCodeClassPrepared(proxyType, verType);

		// remove caced Data
		Configuration.getInstance().removeCacedData();
	}

	/**
	 * Both classRetransformed overloads are deliberately empty.
	 */
	public void classRetransformed(String className) {
	}

	public void classRetransformed(ReferenceType retransformMarker) {
	}

	private void flushType(ReferenceType rt) {
		if (log.isEnabled()) {
			log.info("flush type " + rt.name());
		}
		VmUtil.flushType(rt);
	}

	@SuppressWarnings("unused")
	private ObjectReference wrapObjectReference(ObjectReference or) {
		return objectReference(or);
	}

	public HVirtualMachine virtualMachine() {
		return this;
	}

	public VirtualMachine underlying() {
		return underlying;
	}

	@Override
	public String toString() {
		return underlying().toString();
	}

	/**
	 * VmUtil filters the full class list before each type is wrapped.
	 */
	public List<ReferenceType> allClasses() {
		return HWrapper.wrapReferenceTypes(virtualMachine(),
				VmUtil.filterGenReferenceTypes(this, underlying().allClasses()));
	}

	/**
	 * The only operation this class performs on it is the clear in hotCodeClassPrepared.
	 */
	private Map<ReferenceType, ReferenceType> currentTypeMap = Collections
			.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

	/**
	 * Keyed by original class name. classesByName fills it when queried with an assist name, and
	 * getOriginReferenceType reads it.
	 */
	private Map<String, List<ReferenceType>> originReferenceType = new ConcurrentHashMap<String, List<ReferenceType>>();

	// map underlying type to its wrapper
	private Map<ReferenceType, ReferenceType> referenceTypeWrapperCache = Collections
			.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

	/**
	 * For each loaded type with this name, returns its newest "$$M$" version under the same
	 * loader, preceded by the original when a newer version exists and the original is
	 * redefineable. Example: Foo with Foo$$M$1 and Foo$$M$3 loaded by one loader gives Foo$$M$3,
	 * or [Foo, Foo$$M$3] when Foo carries __H_HOTSWAP__. A type with no versions is returned
	 * alone.
	 */
	public List<ReferenceType> classesByName(String name) {
		List<ReferenceType> result = new ArrayList<ReferenceType>();
		List<ReferenceType> originalTypes = underlying().classesByName(name);

		Map<ReferenceType, ReferenceType> typeMapping = new HashMap<ReferenceType, ReferenceType>();
		// Fetched once and reused for every original, instead of listing all classes again per
		// type.
		List<ReferenceType> allTypes = underlying().allClasses();
		Set<ClassLoaderReference> foundClassLoaders = new HashSet<ClassLoaderReference>();
		for (ReferenceType rt : originalTypes) {
			List<ReferenceType> tmp = new ArrayList<ReferenceType>();
			String fakeName = null;
			ReferenceType mapped = typeMapping.get(rt);
			if (mapped != null) {
				fakeName = rt.name();
				rt = mapped;
			}
			foundClassLoaders.add(classloader(rt));

			ReferenceType latest = latestType(rt, allTypes);
			// latest != rt is an identity check; when no version parses, latestType returns rt
			// itself and only that one type is added.
			if (latest != rt && isRedefineableType(rt)) {
				tmp.add(rt);
			}
			tmp.add(latest);

			result.addAll(HWrapper.wrapReferenceTypes(virtualMachine(), tmp, fakeName));
		}

		if (result != null && HotCodeUtil.isAssistClassName(name)) {
			String originClassName = HotCodeUtil.originalClassName(name);
			// Replaces any earlier entry for this origin name and can store an empty list, which
			// getOriginReferenceType then returns instead of querying again.
			originReferenceType.put(originClassName, underlying().classesByName(originClassName));
		}
		return result;
	}

	/**
	 * Parses the text after the last "$$M$" as an int and keeps the largest. Example: Foo$$M$2 and
	 * Foo$$M$10 give Foo$$M$10, a numeric rather than text comparison. Suffixes that do not parse,
	 * including the empty one, are skipped, as are negatives because the start value is -1. On a
	 * tie the first type seen wins, and an empty list or no parseable suffix gives null.
	 */
	private ReferenceType findLatestVersionType(List<ReferenceType> verTypes) {
		int maxVersion = -1;
		ReferenceType result = null;
		for (ReferenceType rt : verTypes) {
			String s = rt.name();
			String suffix = substringAfterLast(s, "$$M$");
			try {
				int version = Integer.parseInt(suffix);
				if (version > maxVersion) {
					maxVersion = version;
					result = rt;
				}
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	/**
	 * Falls back to the original when no version is found, so the result is never null for a
	 * non-null original.
	 */
	ReferenceType latestType(ReferenceType original, List<ReferenceType> allTypes) {
		List<ReferenceType> verTypes = versionedTypes(original, allTypes);
		ReferenceType latest = findLatestVersionType(verTypes);
		return (latest != null) ? latest : original;
	}

	/**
	 * Returns "" when the separator is absent or ends the string. Example: "Foo$$M$12" finds the
	 * separator at 3 and returns substring(7), "12".
	 */
	private static String substringAfterLast(String str, String separator) {
		int pos = str.lastIndexOf(separator);
		if (pos == -1 || pos == str.length() - separator.length()) {
			return "";
		}
		return str.substring(pos + separator.length());
	}

	/**
	 * Collects versioned types named original name + "$$M$" that share the original's class loader.
	 * The separator in the prefix keeps FooBar$$M$1 out of Foo's versions. If the original's
	 * loader is null, nothing matches. The loader lookup runs again for every candidate, and each
	 * lookup may evict a type.
	 */
	private List<ReferenceType> versionedTypes(ReferenceType original, List<ReferenceType> allTypes) {
		String name = HotCodeUtil.originalClassName(original.name());
		List<ReferenceType> tmp = new ArrayList<ReferenceType>();

		for (ReferenceType rt : allTypes) {
			if (rt.name().startsWith(name + "$$M$")) {
				ClassLoaderReference cl = classloader(original);
				if (cl != null && cl.equals(classloader(rt))) {
					tmp.add(rt);
				}
			}
		}
		return tmp;
	}

	/**
	 * Uses a plain prefix without the "$$M$" separator, so names such as FooBar... also match
	 * "Foo" when they are assist names.
	 */
	private boolean hasVersionedType(String unversionedName, List<ReferenceType> types) {
		for (ReferenceType rt : types) {
			if (rt.name().startsWith(unversionedName)) {
				if (HotCodeUtil.isAssistClassName(rt.name())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * VmUtil filters the underlying thread list before each thread is wrapped.
	 */
	public List<ThreadReference> allThreads() {
		return HWrapper.wrapThreadReferences(virtualMachine(), VmUtil.filterThreads(underlying().allThreads()));
	}

	public boolean canAddMethod() {
		return underlying().canAddMethod();
	}

	public boolean canBeModified() {
		return underlying().canBeModified();
	}

	public boolean canForceEarlyReturn() {
		return underlying().canForceEarlyReturn();
	}

	public boolean canGetBytecodes() {
		return underlying().canGetBytecodes();
	}

	public boolean canGetClassFileVersion() {
		return underlying().canGetClassFileVersion();
	}

	/**
	 * Reports false when the configured IDE type is 1 and hot code has been flagged; otherwise it
	 * defers to the underlying VM.
	 */
	public boolean canGetConstantPool() {
		if (Configuration.getInstance().getIDEType() == 1 && isHotCodePresent()) {
			return false;
		}
		return underlying().canGetConstantPool();
	}

	public boolean canGetCurrentContendedMonitor() {
		return underlying().canGetCurrentContendedMonitor();
	}

	public boolean canGetInstanceInfo() {
		return underlying().canGetInstanceInfo();
	}

	public boolean canGetMethodReturnValues() {
		return underlying().canGetMethodReturnValues();
	}

	public boolean canGetMonitorFrameInfo() {
		return underlying().canGetMonitorFrameInfo();
	}

	public boolean canGetMonitorInfo() {
		return underlying().canGetMonitorInfo();
	}

	public boolean canGetOwnedMonitorInfo() {
		return underlying().canGetOwnedMonitorInfo();
	}

	public boolean canGetSourceDebugExtension() {
		return underlying().canGetSourceDebugExtension();
	}

	public boolean canGetSyntheticAttribute() {
		return underlying().canGetSyntheticAttribute();
	}

	public boolean canPopFrames() {
		return underlying().canPopFrames();
	}

	public boolean canRedefineClasses() {
		return underlying().canRedefineClasses();
	}

	public boolean canRequestMonitorEvents() {
		return underlying().canRequestMonitorEvents();
	}

	public boolean canRequestVMDeathEvent() {
		return underlying().canRequestVMDeathEvent();
	}

	public boolean canUnrestrictedlyRedefineClasses() {
		return underlying().canUnrestrictedlyRedefineClasses();
	}

	public boolean canUseInstanceFilters() {
		return underlying().canUseInstanceFilters();
	}

	public boolean canUseSourceNameFilters() {
		return underlying().canUseSourceNameFilters();
	}

	public boolean canWatchFieldAccess() {
		return underlying().canWatchFieldAccess();
	}

	public boolean canWatchFieldModification() {
		return underlying().canWatchFieldModification();
	}

	public String description() {
		return underlying().description();
	}

	public void dispose() {
		underlying().dispose();
	}

	/**
	 * Created lazily by eventQueue() and then reused.
	 */
	private EventQueue eventQueue;

	/**
	 * synchronized so that concurrent first calls build one wrapper, and every caller shares the
	 * same queue wrapper.
	 */
	public synchronized EventQueue eventQueue() {
		if (eventQueue == null) {
			eventQueue = HEventWrapper.wrap(this, underlying().eventQueue());
		}
		return eventQueue;
	}

	/**
	 * HRequestWrapper.wrap is called on every call; unlike eventQueue, no wrapper is held in a
	 * field here.
	 */
	public EventRequestManager eventRequestManager() {
		return HRequestWrapper.wrap(this, underlying().eventRequestManager());
	}

	public void exit(int exitCode) {
		underlying().exit(exitCode);
	}

	public String getDefaultStratum() {
		return underlying().getDefaultStratum();
	}

	/**
	 * The underlying VM is given its own mirrors rather than these wrappers.
	 */
	public long[] instanceCounts(List<? extends ReferenceType> refTypes) {
		return underlying().instanceCounts(HWrapper.unwrapReferenceTypes(refTypes));
	}

	/**
	 * Each primitive and string mirror is created by the underlying VM and then wrapped so that it
	 * reports this VM.
	 */
	public BooleanValue mirrorOf(boolean value) {
		return HWrapper.wrap(this, underlying().mirrorOf(value));
	}

	public ByteValue mirrorOf(byte value) {
		return HWrapper.wrap(this, underlying().mirrorOf(value));
	}

	public CharValue mirrorOf(char value) {
		return HWrapper.wrap(this, underlying().mirrorOf(value));
	}

	public ShortValue mirrorOf(short value) {
		return HWrapper.wrap(this, underlying().mirrorOf(value));
	}

	public IntegerValue mirrorOf(int value) {
		return HWrapper.wrap(this, underlying().mirrorOf(value));
	}

	public LongValue mirrorOf(long value) {
		return HWrapper.wrap(this, underlying().mirrorOf(value));
	}

	public FloatValue mirrorOf(float value) {
		return HWrapper.wrap(this, underlying().mirrorOf(value));
	}

	public DoubleValue mirrorOf(double value) {
		return HWrapper.wrap(this, underlying().mirrorOf(value));
	}

	public StringReference mirrorOf(String value) {
		return HWrapper.wrap(this, underlying().mirrorOf(value));
	}

	public VoidValue mirrorOfVoid() {
		return HWrapper.wrap(this, underlying().mirrorOfVoid());
	}

	public String name() {
		return underlying().name();
	}

	public Process process() {
		return underlying().process();
	}

	/**
	 * Builds "name signature"; a type without a generic signature still gets the trailing space,
	 * e.g. "a.Foo ".
	 */
	private static String getRTSignature(ReferenceType rt) {
		String name = rt.name();
		String signature = rt.genericSignature();
		return name + ' ' + (signature == null ? "" : signature);
	}

	private volatile boolean reloading = false;

	/**
	 * Only reads the reloading flag; this class never assigns it after initialization.
	 */
	public boolean isReloading() {
		return reloading;
	}

	/**
	 * Keys are unwrapped before the call. If two keys unwrap to the same type, the later entry in
	 * iteration order replaces the earlier one's bytes.
	 */
	public void redefineClasses(Map<? extends ReferenceType, byte[]> classes) {
		Map<ReferenceType, byte[]> unwrapped = new HashMap<ReferenceType, byte[]>();
		for (Map.Entry<? extends ReferenceType, byte[]> e : classes.entrySet()) {
			unwrapped.put(HWrapper.unwrap(e.getKey()), e.getValue());
		}
		underlying().redefineClasses(unwrapped);
	}

	public void resume() {
		// Held across both the resume and the logging, so other holders of threadLock never see a
		// half-finished resume.
		synchronized (threadLock()) {
			underlying().resume();
			if (log.isEnabled() && !Configuration.getInstance().disableLogAfterResume()) {
				// Lists the underlying threads unfiltered, unlike allThreads().
				for (ThreadReference tr : underlying().allThreads()) {
					log.info("suspend count after vm resume " + VmUtil.getThreadName(tr) + " " + tr.suspendCount());
				}
			}
		}
	}

	public void setDebugTraceMode(int traceFlags) {
		underlying().setDebugTraceMode(traceFlags);
	}

	public void setDefaultStratum(String stratum) {
		underlying().setDefaultStratum(stratum);
	}

	/**
	 * Unlike resume(), this call does not take threadLock.
	 */
	public void suspend() {
		underlying().suspend();
	}

	public List<ThreadGroupReference> topLevelThreadGroups() {
		return HWrapper.wrapThreadGroupReferences(virtualMachine(), underlying().topLevelThreadGroups());
	}

	public String version() {
		return underlying().version();
	}

	////////////////////////////////////////////////////////////////

	Field field(Field field) {
		// Each factory down to shortValue builds a new wrapper on every call; only reference types
		// and primitive types are cached below.
		return HWrapper.p(new HField(this, field));
	}

	Field field(Field field, Field proxyField, int modifiers) {
		return HWrapper.p(new HField(this, field, proxyField, modifiers));
	}

	ThreadReference threadReference(ThreadReference tr) {
		return HWrapper.p(new HThreadReference(this, tr));
	}

	StackFrame stackFrame(StackFrame sf, int index) {
		return HWrapper.p(new HStackFrame(this, sf, index));
	}

	public StackFrame stackFrame(StackFrame reflected, int index, StackFrame proxy) {
		return HWrapper.p(new HStackFrame(this, reflected, index, proxy));
	}

	MonitorInfo monitorInfo(MonitorInfo mi) {
		return HWrapper.p(new HMonitorInfo(this, mi));
	}

	ThreadGroupReference threadGroupReference(ThreadGroupReference tgr) {
		return HWrapper.p(new HThreadGroupReference(this, tgr));
	}

	LocalVariable localVariable(LocalVariable l) {
		return HWrapper.p(new HLocalVariable(this, l));
	}

	Method method(Method m) {
		return HWrapper.p(new HMethod(this, m));
	}

	Method method(Method m, Method proxyMethod, int modifiers) {
		return HWrapper.p(new HMethod(this, m, proxyMethod, modifiers));
	}

	Location location(Location l) {
		return HWrapper.p(new HLocation(this, l));
	}

	ClassLoaderReference classLoaderReference(ClassLoaderReference clr) {
		return HWrapper.p(new HClassLoaderReference(this, clr));
	}

	ClassObjectReference classObjectReference(ClassObjectReference cor) {
		return HWrapper.p(new HClassObjectReference(this, cor));
	}

	ArrayReference arrayReference(ArrayReference ar) {
		return HWrapper.p(new HArrayReference(this, ar));
	}

	StringReference stringReference(StringReference sr) {
		return HWrapper.p(new HStringReference(this, sr));
	}

	/**
	 * With a fakeName, a fresh uncached wrapper is built every time. Without one, the wrapper is
	 * looked up by the underlying type while holding the cache's own lock, so concurrent callers
	 * get one shared instance until hotCodeClassPrepared removes it.
	 */
	InterfaceType interfaceType(InterfaceType it, String fakeName) {
		if (fakeName != null) {
			return HWrapper.p(new HInterfaceType(this, it, fakeName));
		} else {
			synchronized (referenceTypeWrapperCache) {
				ReferenceType wrapper = referenceTypeWrapperCache.get(it);
				if (wrapper == null) {
					wrapper = HWrapper.p(new HInterfaceType(this, it));
					referenceTypeWrapperCache.put(it, wrapper);
				}
				return (InterfaceType) wrapper;
			}
		}
	}

	/**
	 * Same caching rule as interfaceType: fakeName wrappers are never cached.
	 */
	ClassType classType(ClassType ct, String fakeName) {
		if (fakeName != null) {
			return HWrapper.p(new HClassType(this, ct, fakeName));
		} else {
			synchronized (referenceTypeWrapperCache) {
				ReferenceType wrapper = referenceTypeWrapperCache.get(ct);
				if (wrapper == null) {
					wrapper = HWrapper.p(new HClassType(this, ct));
					referenceTypeWrapperCache.put(ct, wrapper);
				}
				return (ClassType) wrapper;
			}
		}
	}

	/**
	 * Array types are always cached, as they take no fakeName.
	 */
	ArrayType arrayType(ArrayType at) {
		synchronized (referenceTypeWrapperCache) {
			ReferenceType wrapper = referenceTypeWrapperCache.get(at);
			if (wrapper == null) {
				wrapper = HWrapper.p(new HArrayType(this, at));
				referenceTypeWrapperCache.put(at, wrapper);
			}
			return (ArrayType) wrapper;
		}
	}

	ObjectReference objectReference(ObjectReference or) {
		return HWrapper.p(new HObjectReference(this, or));
	}

	VoidValue voidValue(VoidValue value) {
		return HWrapper.p(new HVoidValue(this, value));
	}

	BooleanValue booleanValue(BooleanValue value) {
		return HWrapper.p(new HBooleanValue(this, value));
	}

	ByteValue byteValue(ByteValue value) {
		return HWrapper.p(new HByteValue(this, value));
	}

	CharValue charValue(CharValue value) {
		return HWrapper.p(new HCharValue(this, value));
	}

	DoubleValue doubleValue(DoubleValue value) {
		return HWrapper.p(new HDoubleValue(this, value));
	}

	FloatValue floatValue(FloatValue value) {
		return HWrapper.p(new HFloatValue(this, value));
	}

	IntegerValue integerValue(IntegerValue value) {
		return HWrapper.p(new HIntegerValue(this, value));
	}

	LongValue longValue(LongValue value) {
		return HWrapper.p(new HLongValue(this, value));
	}

	ShortValue shortValue(ShortValue value) {
		return HWrapper.p(new HShortValue(this, value));
	}

	/**
	 * Each primitive type wrapper is built on the first call under the instance lock; later calls
	 * return it and ignore their argument.
	 */
	private VoidType voidType;

	synchronized VoidType voidType(VoidType type) {
		if (voidType == null) {
			voidType = HWrapper.p(new HVoidType(this, type));
		}
		return voidType;
	}

	private ByteType byteType;

	synchronized ByteType byteType(ByteType type) {
		if (byteType == null) {
			byteType = HWrapper.p(new HByteType(this, type));
		}
		return byteType;
	}

	private BooleanType booleanType;

	synchronized BooleanType booleanType(BooleanType type) {
		if (booleanType == null) {
			booleanType = HWrapper.p(new HBooleanType(this, type));
		}
		return booleanType;
	}

	private CharType charType;

	synchronized CharType charType(CharType type) {
		if (charType == null) {
			charType = HWrapper.p(new HCharType(this, type));
		}
		return charType;
	}

	private DoubleType doubleType;

	synchronized DoubleType doubleType(DoubleType type) {
		if (doubleType == null) {
			doubleType = HWrapper.p(new HDoubleType(this, type));
		}
		return doubleType;
	}

	private FloatType floatType;

	synchronized FloatType floatType(FloatType type) {
		if (floatType == null) {
			floatType = HWrapper.p(new HFloatType(this, type));
		}
		return floatType;
	}

	private IntegerType integerType;

	synchronized IntegerType integerType(IntegerType type) {
		if (integerType == null) {
			integerType = HWrapper.p(new HIntegerType(this, type));
		}
		return integerType;
	}

	private LongType longType;

	synchronized LongType longType(LongType type) {
		if (longType == null) {
			longType = HWrapper.p(new HLongType(this, type));
		}
		return longType;
	}

	private ShortType shortType;

	synchronized ShortType shortType(ShortType type) {
		if (shortType == null) {
			shortType = HWrapper.p(new HShortType(this, type));
		}
		return shortType;
	}

	/**
	 * What the last classesByName query of an assist name recorded, or else the loaded types of
	 * that name.
	 */
	public List<ReferenceType> getOriginReferenceType(String originClassName) {
		List<ReferenceType> types = originReferenceType.get(originClassName);
		// The fallback queries the underlying VM on each call and is not stored in the map.
		return types != null ? types : underlying().classesByName(originClassName);
	}

}

/*
 * Backs each JDI method entry or exit request a caller hands in with shadow requests made on the
 * underlying VM's event request manager. A per-request info object records every filter, the
 * suspend policy and the enabled state, and replays them onto its shadow requests; maps lead from
 * each shadow request back to the caller's request. Requests on reloadable classes are also listed
 * by class name. hotCodeClassPrepared can then switch them off when a new version is prepared and,
 * in fake-entry mode, put one breakpoint per method on the new assist class, reported as
 * FakeMethodEntryEvents. A create call must come first, since other calls on unknown requests do
 * nothing.
 */
package com.taobao.hotcode.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.event.FakeMethodEntryEvent;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The breakpoint manager.
 * 
 */
public class HotCodeMethodBreakpointManager {
    private static final Logger log = Logger.getLogger("methodbreakpoint");

    private final HVirtualMachine vm;

    /**
     * Caller's entry request to the info holding its filters, state, shadow requests and fake
     * breakpoints; a request absent from this map is ignored by every public method.
     */
    private final Map<MethodEntryRequest, MethodEntryRequestInfo> mapEntryRequestToRequestInfo = Collections
            .synchronizedMap(new HashMap<MethodEntryRequest, MethodEntryRequestInfo>());

    /**
     * Shadow entry request to the caller's request it stands for; findOriginalRequest reads it so
     * events can be reported against the caller's request.
     */
    private final Map<MethodEntryRequest, MethodEntryRequest> mapEntryRequestToOriginalRequest = Collections
            .synchronizedMap(new HashMap<MethodEntryRequest, MethodEntryRequest>());

    /**
     * Exit-side counterpart of the entry info map; exit infos never hold fake breakpoints.
     */
    private final Map<MethodExitRequest, MethodExitRequestInfo> mapExitRequestToRequestInfo = Collections
            .synchronizedMap(new HashMap<MethodExitRequest, MethodExitRequestInfo>());

    /**
     * Shadow exit request to the caller's exit request, filled and emptied together with the exit
     * info map.
     */
    private final Map<MethodExitRequest, MethodExitRequest> mapExitRequestToOriginalRequest = Collections
            .synchronizedMap(new HashMap<MethodExitRequest, MethodExitRequest>());

    /**
     * Class name to the caller's requests filtered on it, kept in synchronized lists; entries
     * whose info has since been deleted stay until hotCodeClassPrepared prunes them.
     */
    private final Map<String, List<EventRequest>> classNameToRequest = Collections
            .synchronizedMap(new HashMap<String, List<EventRequest>>());

    /**
     * Non-redefineable types already seen by hotCodeClassPrepared; addClassFilter checks it to
     * keep the caller's own request off for a type that was reloaded earlier.
     */
    private final Set<ReferenceType> reloadedTypes = Collections.synchronizedSet(new HashSet<ReferenceType>());

    /**
     * Fake breakpoint to the caller's entry request it reports entries for; entries leave when
     * that request is disabled in fake-entry mode or deleted.
     */
    private final Map<BreakpointRequest, MethodEntryRequest> mapFakeRequestToEntryRequest = Collections
            .synchronizedMap(new HashMap<BreakpointRequest, MethodEntryRequest>());

    public HotCodeMethodBreakpointManager(HVirtualMachine vm) {
        this.vm = vm;
    }

    /**
     * A shadow entry or exit request gives the caller's request, a non-shadow request of those two
     * kinds gives null from the map miss, and any other kind, such as a breakpoint, is returned as
     * its own original.
     */
    public EventRequest findOriginalRequest(EventRequest r) {
        if (r == null) {
            return null;
        }
        if (r instanceof MethodEntryRequest) {
            return mapEntryRequestToOriginalRequest.get(r);
        } else if (r instanceof MethodExitRequest) {
            return mapExitRequestToOriginalRequest.get(r);
        } else {
            return r;
        }
    }

    public void createMethodExitRequest(MethodExitRequest req) {
        // With breakpoint handling off nothing is recorded, so every later call for this request
        // finds no info and does nothing.
        if (!Configuration.getInstance().handleBreakpoints()) {
            return;
        }
        MethodExitRequestInfo ri = new MethodExitRequestInfo();
        mapExitRequestToRequestInfo.put(req, ri);
        MethodExitRequest newReq = vm.underlying().eventRequestManager().createMethodExitRequest();
        // The info is registered before the shadow is made, and addRequest replays the filters
        // recorded so far (none yet), leaving the shadow disabled with suspend policy 0, which is
        // EventRequest.SUSPEND_NONE.
        ri.addRequest(newReq);
        mapExitRequestToOriginalRequest.put(newReq, req);
    }

    public void createMethodEntryRequest(MethodEntryRequest req) {
        // Same flow as createMethodExitRequest, for entry requests; each create call makes exactly
        // one shadow request.
        if (!Configuration.getInstance().handleBreakpoints()) {
            return;
        }
        MethodEntryRequestInfo ri = new MethodEntryRequestInfo();
        mapEntryRequestToRequestInfo.put(req, ri);
        MethodEntryRequest newReq = vm.underlying().eventRequestManager().createMethodEntryRequest();
        ri.addRequest(newReq);
        mapEntryRequestToOriginalRequest.put(newReq, req);
    }

    /**
     * Removes the info first, so a second delete of the same request finds nothing and returns;
     * then each shadow request and fake breakpoint is deleted from the VM and dropped from its
     * map.
     */
    private void deleteMethodEntryRequest(MethodEntryRequest req) {
        MethodEntryRequestInfo ri = mapEntryRequestToRequestInfo.remove(req);
        if (ri == null) {
            return;
        }
        for (MethodEntryRequest r : ri.ourRequests) {
            vm.underlying().eventRequestManager().deleteEventRequest(r);
            mapEntryRequestToOriginalRequest.remove(r);
        }
        for (BreakpointRequest br : ri.fakeBreakpointRequests) {
            vm.underlying().eventRequestManager().deleteEventRequest(br);
            mapFakeRequestToEntryRequest.remove(br);
        }
    }

    /**
     * Exit infos carry no fake breakpoints, so only shadow requests are deleted.
     */
    private void deleteMethodExitRequest(MethodExitRequest req) {
        MethodExitRequestInfo ri = mapExitRequestToRequestInfo.remove(req);
        if (ri == null) {
            return;
        }
        for (MethodExitRequest r : ri.ourRequests) {
            vm.underlying().eventRequestManager().deleteEventRequest(r);
            mapExitRequestToOriginalRequest.remove(r);
        }
    }

    /**
     * Other request kinds are not tracked here and are left alone.
     */
    public void deleteEventRequest(EventRequest er) {
        if (er instanceof MethodEntryRequest) {
            deleteMethodEntryRequest((MethodEntryRequest) er);
        } else if (er instanceof MethodExitRequest) {
            deleteMethodExitRequest((MethodExitRequest) er);
        }
    }

    /**
     * A null list is ignored; each element goes through deleteEventRequest.
     */
    public void deleteEventRequests(List<? extends EventRequest> requests) {
        if (requests == null) {
            return;
        }
        for (EventRequest er : requests) {
            deleteEventRequest(er);
        }
    }

    public void allBreakpointsDeleted() {
    }

    private void addRequestForType(EventRequest req, ReferenceType rt) {
        // Tracked under the class name HotCodeUtil derives from the type's name, not under the
        // name itself.
        addRequestForClassName(req, HotCodeUtil.originalClassName(rt.name()));
    }

    private void addRequestForClassName(EventRequest req, String className) {
        List requests;
        // Lookup and creation happen under the map's lock so two callers cannot install separate
        // lists for one name; the add after the block relies on the list itself being
        // synchronized.
        synchronized (classNameToRequest) {
            requests = classNameToRequest.get(className);
            if (requests == null) {
                requests = Collections.synchronizedList(new ArrayList());
                classNameToRequest.put(className, requests);
            }
        }
        requests.add(req);
    }

    /**
     * Runs when a type is prepared; verType's name decides whether fake breakpoints are made, and
     * they are placed on verType's methods.
     */
    public void hotCodeClassPrepared(ReferenceType rt, ReferenceType verType) {
        if (!Configuration.getInstance().handleBreakpoints()) {
            return;
        }
        // Redefineable types are neither recorded nor acted on.
        if (vm.isRedefineableType(rt)) {
            return;
        }
        reloadedTypes.add(rt);

        // Looked up by the type's own name, whereas addRequestForType files lists under the name
        // derived by HotCodeUtil.originalClassName.
        List requests = classNameToRequest.get(rt.name());
        if (requests == null) {
            return;
        }
        // Iterating a synchronized list needs the list's own lock, which also keeps the removal
        // below consistent with concurrent adds.
        synchronized (requests) {
            for (Iterator i = requests.iterator(); i.hasNext();) {
                EventRequest er = (EventRequest) i.next();
                // Requests deleted since they were listed have no info any more and are pruned
                // here rather than at delete time.
                if ((er instanceof MethodEntryRequest && getRequestInfo((MethodEntryRequest) er) == null)
                        || (er instanceof MethodExitRequest && getRequestInfo((MethodExitRequest) er) == null)) {
                    i.remove();
                    continue;
                }
                // The caller's own request is switched off once a new version of its class is
                // prepared.
                if (er.isEnabled()) {
                    er.disable();
                    log.info("disable() request " + hashCode() + ": " + er.toString());
                }
                // With fake entry events on, a prepared assist class gets one breakpoint per
                // method in place of an enabled entry request.
                if (Configuration.getInstance().fakeMethodEntryEvents() && er instanceof MethodEntryRequest
                        && HotCodeUtil.isAssistClassName(verType.name())) {
                    MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) er);
                    // Only when the caller last asked for the request to be on; a disabled request
                    // gets no breakpoints here.
                    if (ri.enabled) {
                        createFakeBreakpointRequests(er, ri, verType);
                    }
                }
            }
        }
    }

    /**
     * Instance filters are recorded in the info and pushed to existing shadow requests; fake
     * breakpoints made later copy them too. Unknown requests are ignored.
     */
    public void addInstanceFilter(EventRequest req, ObjectReference or) {
        if (req instanceof MethodEntryRequest) {
            MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
            if (ri != null) {
                ri.addInstanceFilter(or);
            }
        } else if (req instanceof MethodExitRequest) {
            MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
            if (ri != null) {
                ri.addInstanceFilter(or);
            }
        }
    }

    /**
     * Thread filters follow the same path as instance filters, including being copied onto fake
     * breakpoints made later.
     */
    public void addThreadFilter(EventRequest req, ThreadReference tr) {
        if (req instanceof MethodEntryRequest) {
            MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
            if (ri != null) {
                ri.addThreadFilter(tr);
            }
        } else if (req instanceof MethodExitRequest) {
            MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
            if (ri != null) {
                ri.addThreadFilter(tr);
            }
        }
    }

    /**
     * Count filters reach shadow requests only; fake breakpoints never get them.
     */
    public void addCountFilter(EventRequest req, int count) {
        if (req instanceof MethodEntryRequest) {
            MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
            if (ri != null) {
                ri.addCountFilter(count);
            }
        } else if (req instanceof MethodExitRequest) {
            MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
            if (ri != null) {
                ri.addCountFilter(count);
            }
        }
    }

    public void disable(EventRequest req) {
        setEnabled(req, false);
    }

    /**
     * Returns false when the caller's own request must stay off, as decided in setEnabled.
     */
    public boolean enable(EventRequest req) {
        return setEnabled(req, true);
    }

    /**
     * Null for a request that is not one of the fake breakpoints made here.
     */
    public MethodEntryRequest fakeBreakpointEntryRequest(EventRequest req) {
        return mapFakeRequestToEntryRequest.get(req);
    }

    public Event handleFakeBreakpointEvent(BreakpointEvent e) {
        // A breakpoint from one of the fake requests is rewrapped as a method entry event for the
        // caller's entry request; any other breakpoint event is returned unchanged.
        MethodEntryRequest mr = mapFakeRequestToEntryRequest.get(e.request());
        if (mr == null) {
            return e;
        }
        return new FakeMethodEntryEvent(vm, mr, e);
    }

    /**
     * Tries the method's own location first, then scans all line locations in order for the first
     * line that is not a HotCode line; for example, if the first line is a HotCode line and the
     * second is not, the second location is returned. Null when every line is a HotCode line or
     * there is no line information, and the caller then skips the method.
     */
    private static Location findFirstRealLocation(Method m) {
        Location loc = m.location();
        if (!StackFrameUtil.isHotCodeLine(loc.lineNumber())) {
            return loc;
        }
        loc = null;
        try {
            List ll = m.allLineLocations();
            for (Iterator i = ll.iterator(); i.hasNext();) {
                Location l = (Location) i.next();
                if (!StackFrameUtil.isHotCodeLine(l.lineNumber())) {
                    return l;
                }
            }
        } catch (AbsentInformationException e) {
            // no line information: there is no real location to report
        }
        return loc;
    }

    /**
     * Makes one set of breakpoints per recorded type; every call makes a new set, and the sets are
     * removed only when the request is disabled in fake-entry mode or deleted.
     */
    private void createFakeBreakpointRequests(EventRequest req, MethodEntryRequestInfo ri) {
        for (Iterator i = ri.originalClassTypeFilters.iterator(); i.hasNext();) {
            ReferenceType rt = (ReferenceType) i.next();
            createFakeBreakpointRequests(req, ri, rt);
        }
    }

    /**
     * Covers every method of rt whose name is not a HotCode method name, at its first real line;
     * methods without one are skipped. Only instance and thread filters and the current suspend
     * policy are copied from the info.
     */
    private void createFakeBreakpointRequests(EventRequest req, MethodEntryRequestInfo ri,
            ReferenceType rt) {
        for (Iterator j = rt.methods().iterator(); j.hasNext();) {
            Method m = (Method) j.next();
            if (!HotCodeUtil.isHotCodeMethodName(m.name())) {
                Location loc = findFirstRealLocation(m);
                if (loc == null) {
                    continue;
                }
                BreakpointRequest br = vm.underlying().eventRequestManager().createBreakpointRequest(loc);
                for (Iterator k = ri.instanceFilters.iterator(); k.hasNext();) {
                    ObjectReference or = (ObjectReference) k.next();
                    br.addInstanceFilter(or);
                }
                for (Iterator k = ri.threadFilters.iterator(); k.hasNext();) {
                    ThreadReference tr = (ThreadReference) k.next();
                    br.addThreadFilter(tr);
                }

                br.setSuspendPolicy(ri.suspendPolicy);
                // Mapped before enable(), so an event from this breakpoint can always be
                // translated by handleFakeBreakpointEvent.
                mapFakeRequestToEntryRequest.put(br, (MethodEntryRequest) req);
                // Enabled only after all filters are set, since JDI rejects filter changes on an
                // enabled request.
                br.enable();
                ri.addFakeBreakpointRequest(br);
            }
        }
    }

    /**
     * The state is stored and reaches shadow requests only if a class filter set mayEnable. The
     * result tells the caller whether its own request may be on: false once dontEnableOriginal was
     * called, whatever val is; unknown requests and other kinds give true.
     */
    public boolean setEnabled(EventRequest req, boolean val) {
        if (req instanceof MethodEntryRequest) {
            MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
            if (ri != null) {
                ri.setEnabled(val);
                if (Configuration.getInstance().fakeMethodEntryEvents()) {
                    // In fake-entry mode with recorded types, enabling builds breakpoints for each
                    // recorded type and disabling removes every fake breakpoint of this request.
                    if (ri.hasReloadableClassTypeFilter()) {
                        if (val) {
                            createFakeBreakpointRequests(req, ri);
                        } else {
                            // Deleted from the VM, then unmapped, then forgotten; the list is
                            // cleared last because both earlier steps read it.
                            vm.underlying().eventRequestManager().deleteEventRequests(ri.fakeBreakpointRequests);
                            mapFakeRequestToEntryRequest.keySet().removeAll(ri.fakeBreakpointRequests);
                            ri.fakeBreakpointRequests.clear();
                        }
                    }
                }
                if (!ri.mayEnableOriginal()) {
                    return false;
                }
            }
        } else if (req instanceof MethodExitRequest) {
            MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
            if (ri != null) {
                ri.setEnabled(val);
                if (!ri.mayEnableOriginal()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setSuspendPolicy(MethodEntryRequest req, int policy) {
        // The policy is stored so shadow requests and fake breakpoints made later get it; fake
        // breakpoints that already exist keep the policy they were made with.
        MethodEntryRequestInfo ri = getRequestInfo(req);
        if (ri != null) {
            ri.setSuspendPolicy(policy);
        }
    }

    public void setSuspendPolicy(MethodExitRequest req, int policy) {
        MethodExitRequestInfo ri = getRequestInfo(req);
        if (ri != null) {
            ri.setSuspendPolicy(policy);
        }
    }

    private MethodEntryRequestInfo getRequestInfo(MethodEntryRequest req) {
        return mapEntryRequestToRequestInfo.get(req);
    }

    private MethodExitRequestInfo getRequestInfo(MethodExitRequest req) {
        return mapExitRequestToRequestInfo.get(req);
    }

    public void addClassExclusionFilter(EventRequest req, String classPattern) {
        // Exclusion filters reach shadow requests only; fake breakpoints never get them.
        if (req instanceof MethodEntryRequest) {
            MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
            if (ri != null) {
                ri.addClassExclusionFilter(classPattern);
            }
        } else if (req instanceof MethodExitRequest) {
            MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
            if (ri != null) {
                ri.addClassExclusionFilter(classPattern);
            }
        }
    }

    /**
     * Whether the type is reloadable is judged by its proxy type. For a reloadable type the filter
     * is not put on the created requests; outside fake-entry mode they filter on the type's assist
     * classes (Name$$A$*) instead. The request is tracked by class name, and the
     * caller's own request may be kept disabled: always in fake-entry mode, and otherwise only
     * when the type is its own proxy, is not redefineable and has already been reloaded.
     */
    public void addClassFilter(EventRequest req, ReferenceType rt) {
        if (req instanceof MethodEntryRequest) {
            MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
            if (ri != null) {
                ReferenceType proxyType = vm.proxyType(rt);
                if (vm.isReloadableType(proxyType)) {
                    /*
                     * Requests for reloadable classes are tracked by class
                     * name so they can be adjusted on every (re)load.
                     */
                    addRequestForType(req, rt);
                    // Fake-entry mode: the type is recorded only for fake breakpoints, no filter
                    // reaches shadow requests, and mayEnable stays unset, so enabling is not
                    // forwarded to them by this call.
                    if (Configuration.getInstance().fakeMethodEntryEvents()) {
                        ri.addOriginalClassFilter(rt);
                        ri.dontEnableOriginal();
                    } else {
                        // Example: for a type named a.B the shadow requests filter on a.B$$A$*,
                        // and mayEnable lets later enable and disable calls reach them.
                        ri.addClassFilter(rt.name() + "$$A$*");
                        ri.mayEnable();
                        if (!vm.isRedefineableType(proxyType) && rt.equals(proxyType)
                                && reloadedTypes.contains(proxyType)) {
                            ri.dontEnableOriginal();
                        }
                    }
                } else {
                    // A non-reloadable type is filtered directly, which for entry requests also
                    // records it among the types that get fake breakpoints.
                    ri.addClassFilter(rt);
                }
            }
        } else if (req instanceof MethodExitRequest) {
            MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
            if (ri != null) {
                ReferenceType proxyType = vm.proxyType(rt);
                if (vm.isReloadableType(proxyType)) {
                    /*
                     * Requests for reloadable classes are tracked by class
                     * name so they can be adjusted on every (re)load.
                     */
                    if (Configuration.getInstance().fakeMethodEntryEvents()) {
                        // Exit requests in fake-entry mode get no filter and no tracking; the
                        // caller's own request is only kept off.
                        ri.dontEnableOriginal();
                    } else {
                        ri.addClassFilter(rt.name() + "$$A$*");
                        ri.mayEnable();
                        addRequestForType(req, rt);
                        if (!vm.isRedefineableType(proxyType) && rt.equals(proxyType)
                                && reloadedTypes.contains(proxyType)) {
                            ri.dontEnableOriginal();
                        }
                    }
                } else {
                    ri.addClassFilter(rt);
                }
            }
        }
    }

    /**
     * A pattern with a leading or trailing '*' is only recorded as a filter. An exact name also
     * tracks the request under that name and, outside fake-entry mode for entry requests, allows
     * forwarding of the enabled state; the created requests then filter on that class's assist
     * classes (Name$$A$*), which the caller's own request does not match.
     */
    public void addClassFilter(EventRequest req, String classPattern) {
        if (req instanceof MethodEntryRequest) {
            MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
            if (ri != null) {
                String modifiedClassPattern;
                // Example: com.x.* or *Impl pass through unchanged and nothing is tracked;
                // com.x.Foo becomes com.x.Foo$$A$* and the request is listed under com.x.Foo.
                if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
                    modifiedClassPattern = classPattern;
                } else {
                    modifiedClassPattern = classPattern + "$$A$*";
                    // In fake-entry mode the fake breakpoints made at each reload report the entries.
                    if (!Configuration.getInstance().fakeMethodEntryEvents()) {
                        ri.mayEnable();
                    }
                    addRequestForClassName(req, classPattern);
                }
                ri.addClassFilter(modifiedClassPattern);
            }
        } else if (req instanceof MethodExitRequest) {
            MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
            if (ri != null) {
                String modifiedClassPattern;
                if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
                    modifiedClassPattern = classPattern;
                } else {
                    modifiedClassPattern = classPattern + "$$A$*";
                    // Exit requests allow forwarding of the enabled state in both modes.
                    ri.mayEnable();
                    addRequestForClassName(req, classPattern);
                }
                ri.addClassFilter(modifiedClassPattern);
            }
        }
    }

    /**
     * Per-request record of every filter given so far, kept so each new shadow request can be
     * given the same filters, plus the flags that steer enabling.
     */
    abstract static class MethodRequestInfo {
        final List<String> classExclusionFilters = new ArrayList<String>(1);

        final List<String> classFilters = new ArrayList<String>(1);

        final List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);

        final List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);

        final List<Integer> countFilters = new ArrayList<Integer>(1);

        final List<ReferenceType> classTypeFilters = new ArrayList<ReferenceType>(1);

        final List<String> sourceNamePatternFilters = new ArrayList<String>(1);

        /**
         * Last state the caller asked for; addRequest passes it to new shadow requests.
         */
        volatile boolean enabled = false;

        /**
         * Set by class filters on reloadable or exactly named classes; until then setEnabled only
         * records the state.
         */
        volatile boolean mayEnable = false;

        /**
         * Cleared once the caller's own request must stay off; the manager's setEnabled returns
         * it.
         */
        volatile boolean mayEnableOriginal = true;

        /**
         * Starts at 0, which is EventRequest.SUSPEND_NONE, until a policy is set.
         */
        volatile int suspendPolicy;

        public void mayEnable() {
            mayEnable = true;
        }

        public void dontEnableOriginal() {
            mayEnableOriginal = false;
        }

        public boolean mayEnableOriginal() {
            return mayEnableOriginal;
        }
    }

    /**
     * Entry infos also hold the types that receive fake breakpoints and the fake breakpoints
     * currently made.
     */
    static class MethodEntryRequestInfo extends MethodRequestInfo {
        final List<MethodEntryRequest> ourRequests = new ArrayList<MethodEntryRequest>(1);

        /**
         * Every type given through addClassFilter(ReferenceType), plus reloadable types added in
         * fake-entry mode; setEnabled makes breakpoints for each.
         */
        final List<ReferenceType> originalClassTypeFilters = new ArrayList<ReferenceType>(1);

        final List<BreakpointRequest> fakeBreakpointRequests = new ArrayList<BreakpointRequest>(1);

        public void addClassExclusionFilter(String classPattern) {
            classExclusionFilters.add(classPattern);
            for (MethodEntryRequest req : ourRequests) {
                req.addClassExclusionFilter(classPattern);
            }
        }

        public void addClassFilter(String classPattern) {
            classFilters.add(classPattern);
            for (MethodEntryRequest req : ourRequests) {
                req.addClassFilter(classPattern);
            }
        }

        public void addClassFilter(ReferenceType rt) {
            // Besides filtering shadow requests, the type is also recorded for fake breakpoints.
            classTypeFilters.add(rt);
            for (MethodEntryRequest req : ourRequests) {
                req.addClassFilter(rt);
            }
            addOriginalClassFilter(rt);
        }

        public void addOriginalClassFilter(ReferenceType rt) {
            originalClassTypeFilters.add(rt);
        }

        public boolean hasReloadableClassTypeFilter() {
            // True once any type is recorded, whether or not it is reloadable.
            return !originalClassTypeFilters.isEmpty();
        }

        public void addInstanceFilter(ObjectReference or) {
            instanceFilters.add(or);
            for (MethodEntryRequest req : ourRequests) {
                req.addInstanceFilter(or);
            }
        }

        public void addThreadFilter(ThreadReference tr) {
            threadFilters.add(tr);
            for (MethodEntryRequest req : ourRequests) {
                req.addThreadFilter(tr);
            }
        }

        public void addCountFilter(int count) {
            countFilters.add(Integer.valueOf(count));
            for (MethodEntryRequest req : ourRequests) {
                req.addCountFilter(count);
            }
        }

        public void setEnabled(boolean val) {
            // enabled is stored before the mayEnable check so later shadow requests pick it up
            // even while forwarding is blocked.
            enabled = val;
            if (!mayEnable) {
                return;
            }
            for (MethodEntryRequest req : ourRequests) {
                req.setEnabled(val);
            }
        }

        public void setSuspendPolicy(int policy) {
            suspendPolicy = policy;
            for (MethodEntryRequest req : ourRequests) {
                req.setSuspendPolicy(policy);
            }
        }

        /**
         * Replays each recorded filter, then the suspend policy, and sets the enabled state last,
         * because JDI rejects filter changes on an enabled request.
         */
        public void addRequest(EventRequest evtRequest) {
            MethodEntryRequest req = (MethodEntryRequest) evtRequest;
            ourRequests.add(req);
            for (String s : classExclusionFilters) {
                req.addClassExclusionFilter(s);
            }
            for (String s : classFilters) {
                req.addClassFilter(s);
            }
            for (ReferenceType rt : classTypeFilters) {
                req.addClassFilter(rt);
            }
            for (Integer count : countFilters) {
                req.addCountFilter(count.intValue());
            }
            for (ObjectReference or : instanceFilters) {
                req.addInstanceFilter(or);
            }
            for (ThreadReference tr : threadFilters) {
                req.addThreadFilter(tr);
            }
            req.setSuspendPolicy(suspendPolicy);
            req.setEnabled(enabled);
        }

        public void addFakeBreakpointRequest(BreakpointRequest br) {
            fakeBreakpointRequests.add(br);
        }
    }

    /**
     * Reuses the entry info's filter lists and flags but declares its own ourRequests list, which
     * hides the inherited one, so every override here works on exit requests.
     */
    static class MethodExitRequestInfo extends MethodEntryRequestInfo {
        final List<MethodExitRequest> ourRequests = new ArrayList<MethodExitRequest>(1);

        @Override
        public void addClassExclusionFilter(String classPattern) {
            classExclusionFilters.add(classPattern);
            for (MethodExitRequest req : ourRequests) {
                req.addClassExclusionFilter(classPattern);
            }
        }

        @Override
        public void addClassFilter(String classPattern) {
            classFilters.add(classPattern);
            for (MethodExitRequest req : ourRequests) {
                req.addClassFilter(classPattern);
            }
        }

        @Override
        public void addClassFilter(ReferenceType rt) {
            classTypeFilters.add(rt);
            for (MethodExitRequest req : ourRequests) {
                req.addClassFilter(rt);
            }
        }

        @Override
        public void addInstanceFilter(ObjectReference or) {
            instanceFilters.add(or);
            for (MethodExitRequest req : ourRequests) {
                req.addInstanceFilter(or);
            }
        }

        @Override
        public void addThreadFilter(ThreadReference tr) {
            threadFilters.add(tr);
            for (MethodExitRequest req : ourRequests) {
                req.addThreadFilter(tr);
            }
        }

        @Override
        public void addCountFilter(int count) {
            countFilters.add(Integer.valueOf(count));
            for (MethodExitRequest req : ourRequests) {
                req.addCountFilter(count);
            }
        }

        @Override
        public void setEnabled(boolean val) {
            enabled = val;
            if (!mayEnable) {
                return;
            }
            for (MethodExitRequest req : ourRequests) {
                req.setEnabled(val);
            }
        }

        @Override
        public void setSuspendPolicy(int policy) {
            suspendPolicy = policy;
            for (MethodExitRequest req : ourRequests) {
                req.setSuspendPolicy(policy);
            }
        }

        @Override
        public void addRequest(EventRequest evtRequest) {
            MethodExitRequest req = (MethodExitRequest) evtRequest;
            ourRequests.add(req);
            for (String s : classExclusionFilters) {
                req.addClassExclusionFilter(s);
            }
            for (String s : classFilters) {
                req.addClassFilter(s);
            }
            for (ReferenceType rt : classTypeFilters) {
                req.addClassFilter(rt);
            }
            for (Integer count : countFilters) {
                req.addCountFilter(count.intValue());
            }
            for (ObjectReference or : instanceFilters) {
                req.addInstanceFilter(or);
            }
            for (ThreadReference tr : threadFilters) {
                req.addThreadFilter(tr);
            }
            req.setSuspendPolicy(suspendPolicy);
            req.setEnabled(enabled);
        }
    }
}

/*
 * Records each breakpoint request the debugger makes, with its class and line, and every filter,
 * enablement and suspend-policy change made to it afterwards. Each change is applied at once to
 * the requests already created for that breakpoint. When hotCodeClassPrepared meets a matching
 * assist class, it creates a request on the underlying VM's manager, and RequestInfo.addRequest
 * replays the recorded state onto it. originalRequest leads each created request back to the
 * debugger's request. Every method other than createBreakpointRequest ignores requests that were
 * never recorded, such as those made while handleBreakpoints is off.
 */
package com.taobao.hotcode.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shadows the breakpoint requests a debugger makes. When an assist class of the breakpoint's class
 * is prepared, the same breakpoint is set at the same line in it, with every filter, the
 * enablement and the suspend policy recorded so far, and its hits are reported under the
 * debugger's request.
 */
public class HotCodeBreakpointManager {

    private static final Logger                         log             = Logger.getLogger("breakpoint");

    private final HVirtualMachine                       vm;

    /**
     * Keyed by the debugger's own request. Iterating it needs a lock on the map itself, as
     * hotCodeClassPrepared does.
     */
    private Map<BreakpointRequest, RequestInfo>         requestInfo     = Collections.synchronizedMap(new HashMap<BreakpointRequest, RequestInfo>());
    /**
     * Maps each request created here back to the debugger's request it serves.
     */
    private Map<BreakpointRequest, BreakpointRequest>   originalRequest = Collections.synchronizedMap(new HashMap<BreakpointRequest, BreakpointRequest>());

    public HotCodeBreakpointManager(HVirtualMachine vm) {
        this.vm = vm;
    }

    public void createBreakpointRequest(BreakpointRequest req) {
        // With breakpoints not handled, nothing is recorded, so every later call for this request
        // finds no record and does nothing.
        if (!Configuration.getInstance().handleBreakpoints()) {
            return;
        }
        // Recording the same request again replaces its record, including the list of requests
        // created for it.
        requestInfo.put(req, new RequestInfo(req.location()));
    }

    /**
     * Null for a request that was not created here.
     */
    public EventRequest originalBreakpointRequest(EventRequest req) {
        return originalRequest.get(req);
    }

    /**
     * Sets each recorded breakpoint of the original class at its line in the newly prepared assist
     * class.
     */
    public void hotCodeClassPrepared(ReferenceType original, ReferenceType assist) {
        if (!HotCodeUtil.isAssistClassName(assist.name())) {
            return;
        }
        // This is compared with the name RequestInfo derives the same way from the breakpoint's
        // declaring type.
        String className = HotCodeUtil.originalClassName(assist.name());
        List<Map.Entry<BreakpointRequest, RequestInfo>> entries;
        // Copying under the map's lock keeps puts from other threads from breaking the iteration.
        // The JDI calls below then run without holding the lock.
        synchronized (requestInfo) {
            entries = new ArrayList<Map.Entry<BreakpointRequest, RequestInfo>>(requestInfo.entrySet());
        }
        for (Map.Entry<BreakpointRequest, RequestInfo> e : entries) {
            RequestInfo ri = e.getValue();
            if (!className.equals(ri.className)) {
                continue;
            }
            try {
                List<Location> locations = assist.locationsOfLine(ri.lineNumber);
                if (locations.isEmpty()) {
                    continue;
                }
                // Only the first location of the line is used. The request goes to the underlying
                // VM's manager, not through this wrapper.
                BreakpointRequest newReq = vm.underlying().eventRequestManager().createBreakpointRequest(locations.get(0));
                // The mapping is stored before addRequest, which enables the request last, so a
                // hit can always be traced back.
                originalRequest.put(newReq, e.getKey());
                ri.addRequest(newReq);
                if (log.isEnabled()) {
                    log.info("breakpoint " + className + ":" + ri.lineNumber + " set in " + assist.name());
                }
            } catch (AbsentInformationException ex) {
                // An assist class without line information gets no breakpoint, and the loop moves
                // on to the next record.
                log.error(ex);
            }
        }
    }

    /**
     * Unknown requests are ignored. Every request created for this one is deleted in the target VM.
     */
    public void deleteEventRequest(EventRequest er) {
        // Only the requests created here are deleted. The debugger's own request is left to
        // whoever deletes it.
        RequestInfo ri = requestInfo.remove(er);
        if (ri == null) {
            return;
        }
        for (BreakpointRequest r : ri.ourRequests) {
            vm.underlying().eventRequestManager().deleteEventRequest(r);
            originalRequest.remove(r);
        }
    }

    public void deleteEventRequests(List<? extends EventRequest> requests) {
        if (requests == null) {
            return;
        }
        for (EventRequest er : requests) {
            deleteEventRequest(er);
        }
    }

    /**
     * The underlying manager has already deleted every breakpoint, ours included.
     */
    public void deleteAll() {
        // No delete calls are made here; the maps are only cleared.
        requestInfo.clear();
        originalRequest.clear();
    }

    public void addInstanceFilter(BreakpointRequest req, ObjectReference or) {
        RequestInfo ri = requestInfo.get(req);
        if (ri != null) {
            // The filter is kept for assist classes prepared later, and added now to each request
            // already created.
            ri.instanceFilters.add(or);
            for (BreakpointRequest r : ri.ourRequests) {
                r.addInstanceFilter(or);
            }
        }
    }

    public void addThreadFilter(BreakpointRequest req, ThreadReference tr) {
        RequestInfo ri = requestInfo.get(req);
        if (ri != null) {
            ri.threadFilters.add(tr);
            for (BreakpointRequest r : ri.ourRequests) {
                r.addThreadFilter(tr);
            }
        }
    }

    public void addCountFilter(BreakpointRequest req, int count) {
        RequestInfo ri = requestInfo.get(req);
        if (ri != null) {
            // Count filters are replayed in the order they were added, so 3 then 5 stays 3 then 5.
            ri.countFilters.add(count);
            for (BreakpointRequest r : ri.ourRequests) {
                r.addCountFilter(count);
            }
        }
    }

    public void disable(BreakpointRequest req) {
        setEnabled(req, false);
    }

    public void enable(BreakpointRequest req) {
        setEnabled(req, true);
    }

    public void setEnabled(BreakpointRequest req, boolean val) {
        RequestInfo ri = requestInfo.get(req);
        if (ri != null) {
            // Stored so that requests created later start in the same state.
            ri.enabled = val;
            for (BreakpointRequest r : ri.ourRequests) {
                r.setEnabled(val);
            }
        }
    }

    public void setSuspendPolicy(BreakpointRequest req, int policy) {
        RequestInfo ri = requestInfo.get(req);
        if (ri != null) {
            ri.suspendPolicy = policy;
            for (BreakpointRequest r : ri.ourRequests) {
                r.setSuspendPolicy(policy);
            }
        }
    }

    /**
     * What the debugger did to its request, replayed onto each request created for it.
     */
    static class RequestInfo {

        final String               className;
        final int                  lineNumber;

        List<ObjectReference>      instanceFilters = new ArrayList<ObjectReference>(1);
        List<ThreadReference>      threadFilters   = new ArrayList<ThreadReference>(1);
        List<Integer>              countFilters    = new ArrayList<Integer>(1);

        /**
         * These match a new JDI request, which starts disabled and with SUSPEND_ALL.
         */
        boolean                    enabled         = false;
        int                        suspendPolicy   = EventRequest.SUSPEND_ALL;

        List<BreakpointRequest>    ourRequests     = new ArrayList<BreakpointRequest>(1);

        RequestInfo(Location location) {
            this.className = HotCodeUtil.originalClassName(location.declaringType().name());
            this.lineNumber = location.lineNumber();
        }

        /**
         * Filters and suspend policy come before setEnabled, because JDI rejects those calls on an
         * enabled request.
         */
        void addRequest(BreakpointRequest req) {
            ourRequests.add(req);
            for (ObjectReference or : instanceFilters) {
                req.addInstanceFilter(or);
            }
            for (ThreadReference tr : threadFilters) {
                req.addThreadFilter(tr);
            }
            for (Integer count : countFilters) {
                req.addCountFilter(count);
            }
            req.setSuspendPolicy(suspendPolicy);
            req.setEnabled(enabled);
        }
    }
}

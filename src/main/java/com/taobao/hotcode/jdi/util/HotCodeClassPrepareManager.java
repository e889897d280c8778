/*
 * Mirrors each class prepare request the debugger makes onto requests in the underlying VM, so
 * that the loading of a class's assist classes is caught as well. createClassPrepareRequest
 * registers a RequestInfo for the debugger's request. Every later filter, enable or suspend-policy
 * call looks that record up, and does nothing when it is missing. An exact class filter makes
 * addRequest create an underlying request, which the RequestInfo then keeps in step with
 * everything recorded before and after. originalRequest maps each underlying request back to the
 * debugger's request so the event manager can tell the two apart, and deleteEventRequest removes
 * all of it together.
 */
package com.taobao.hotcode.jdi.util;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shadows the class prepare requests a debugger makes. Each exact class name becomes its own
 * underlying request for that class's assist classes, and filters, enablement and suspend policy
 * are replayed onto every one of them.
 */
public class HotCodeClassPrepareManager {

    private static final Logger                            log                   = Logger.getLogger("classprepare");

    private final HVirtualMachine                          vm;

    /**
     * Keyed by the debugger's own request. An entry exists only for requests created while
     * handleBreakpoints was on, which is why every public setter below can quietly skip unknown
     * requests.
     */
    private Map<ClassPrepareRequest, RequestInfo>          requestInfo           = Collections.synchronizedMap(new HashMap<ClassPrepareRequest, RequestInfo>());
    /**
     * Maps each underlying request created in addRequest to the debugger request it serves. Its
     * key set is how filterOurClassPrepareRequest and the event manager recognise requests made
     * here.
     */
    private Map<ClassPrepareRequest, ClassPrepareRequest>  originalRequest       = Collections.synchronizedMap(new HashMap<ClassPrepareRequest, ClassPrepareRequest>());
    /**
     * Debugger requests that got a class filter starting or ending with '*'. For such requests the
     * event manager does not hide class prepare events, except for an assist class during
     * reloading.
     */
    private Set<ClassPrepareRequest>                       wildcardRequest       = Collections.synchronizedSet(new HashSet<ClassPrepareRequest>());

    public HotCodeClassPrepareManager(HVirtualMachine vm) {
        this.vm = vm;
    }

    /**
     * Only records an empty RequestInfo; no underlying request exists until an exact class filter
     * arrives. With handleBreakpoints off nothing is recorded, so every later call for this
     * request is a no-op.
     */
    public void createClassPrepareRequest(ClassPrepareRequest req) {
        if (!Configuration.getInstance().handleBreakpoints()) {
            return;
        }
        RequestInfo ri = new RequestInfo();
        requestInfo.put(req, ri);
    }

    /**
     * Returns the debugger request behind an underlying one, or null for any request not created
     * by addRequest, including the debugger's own requests.
     */
    public EventRequest originalClassPrepareRequest(EventRequest req) {
        return originalRequest.get(req);
    }

    public boolean isWildcardRequest(EventRequest req) {
        return wildcardRequest.contains(req);
    }

    /**
     * Maps an assist class to the proxy type the VM wrapper reports for it. Any other type, or an
     * assist class with no proxy, comes back unchanged.
     */
    public ReferenceType getReferenceType(ReferenceType rt) {
        if (HotCodeUtil.isAssistClassName(rt.name())) {
            ReferenceType proxy = vm.proxyType(rt);
            if (proxy != null) {
                return proxy;
            }
        }

        return rt;
    }

    /**
     * Unknown requests are ignored. For a known one, each underlying request is deleted in the
     * real VM and dropped from originalRequest, so later events and filtering no longer treat it
     * as ours; the wildcard mark is cleared last.
     */
    private void deleteClassPrepareRequest(ClassPrepareRequest req) {
        RequestInfo ri = requestInfo.remove(req);
        if (ri == null) {
            return;
        }
        for (ClassPrepareRequest r : ri.ourRequests) {
            vm.underlying().eventRequestManager().deleteEventRequest(r);
            originalRequest.remove(r);
        }
        wildcardRequest.remove(req);
    }

    /**
     * Builds a new list without the underlying requests created here and leaves the input list as
     * it is, so callers see only requests not made by addRequest.
     */
    public List<ClassPrepareRequest> filterOurClassPrepareRequest(List<ClassPrepareRequest> requests) {
        List<ClassPrepareRequest> result = new ArrayList<ClassPrepareRequest>();
        for (ClassPrepareRequest cpr : requests) {
            if (!originalRequest.containsKey(cpr)) {
                result.add(cpr);
            }
        }
        return result;
    }

    /**
     * Requests of any other type are ignored here.
     */
    public void deleteEventRequest(EventRequest er) {
        if (er instanceof ClassPrepareRequest) {
            deleteClassPrepareRequest((ClassPrepareRequest) er);
        }
    }

    /**
     * A null list is treated as empty.
     */
    public void deleteEventRequests(List<? extends EventRequest> requests) {
        if (requests == null) {
            return;
        }
        for (EventRequest er : requests) {
            deleteEventRequest(er);
        }
    }

    /**
     * Stored on the RequestInfo and applied at once to every underlying request already created;
     * underlying requests created later get it during their replay.
     */
    public void addClassExclusionFilter(ClassPrepareRequest req, String classPattern) {
        RequestInfo ri = getRequestInfo(req);
        if (ri == null) {
            return;
        }

        ri.addClassExclusionFilter(classPattern);
    }

    /**
     * Same record-then-apply path as the exclusion filter, for a type filter.
     */
    public void addClassFilter(ClassPrepareRequest req, ReferenceType rt) {
        RequestInfo ri = getRequestInfo(req);
        if (ri == null) {
            return;
        }
        ri.addClassFilter(rt);
    }

    /**
     * The pattern is not stored on the RequestInfo. A pattern with a leading or trailing '*' marks
     * a wildcard request, whose own events for assist classes the event manager shows. An exact
     * name goes onto a fresh request of its own that catches that class's assist classes
     * (Name$$A$*), so each name keeps a separate request.
     */
    public void addClassFilter(ClassPrepareRequest req, String classPattern) {
        RequestInfo ri = getRequestInfo(req);
        if (ri == null) {
            return;
        }

        // Example: "*Foo" or "com.bar.*" only mark the request, and a bare "*" counts as wildcard
        // too. "com.bar.Foo" creates an underlying request filtered by "com.bar.Foo$$A$*". Calling
        // this twice with the same exact name creates two underlying requests.
        if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
            wildcardRequest.add(req);
        } else {
            addRequest(ri, req, classPattern + "$$A$*");
        }
    }

    private void addRequest(RequestInfo ri, ClassPrepareRequest req, String classPattern) {
        // The new request first gets this pattern, then every filter, the suspend policy and the
        // enabled flag recorded so far, since JDI takes no filter on an enabled request.
        ClassPrepareRequest newReq = vm.underlying().eventRequestManager().createClassPrepareRequest();
        newReq.addClassFilter(classPattern);
        ri.addRequest(newReq);
        // Registered before the log line so that the event manager can map events of this request
        // back to req.
        originalRequest.put(newReq, req);
        // Set only after the replay in ri.addRequest. From now on setEnabled on the debugger
        // request also reaches the underlying requests.
        ri.mayEnable();
        if (log.isEnabled()) {
            log.info("submit additional request for " + classPattern);
        }
    }

    public void addSourceNameFilter(ClassPrepareRequest req, String sourceNamePattern) {
        RequestInfo ri = getRequestInfo(req);
        if (ri == null) {
            return;
        }

        ri.addSourceNameFilter(sourceNamePattern);
    }

    public void disable(ClassPrepareRequest req) {
        setEnabled(req, false);
    }

    public void enable(ClassPrepareRequest req) {
        setEnabled(req, true);
    }

    /**
     * The flag is stored even when no underlying request exists yet, so a request created later
     * starts in the state the debugger last asked for.
     */
    public void setEnabled(ClassPrepareRequest req, boolean val) {
        RequestInfo ri = getRequestInfo(req);
        if (ri == null) {
            return;
        }

        ri.setEnabled(val);
    }

    /**
     * Stored for requests created later and pushed to existing ones. The int is passed through as
     * given, as one of EventRequest's SUSPEND_ constants.
     */
    public void setSuspendPolicy(ClassPrepareRequest req, int policy) {
        RequestInfo ri = getRequestInfo(req);
        if (ri == null) {
            return;
        }

        ri.setSuspendPolicy(policy);
    }

    private RequestInfo getRequestInfo(ClassPrepareRequest req) {
        return requestInfo.get(req);
    }

    /**
     * Per debugger request: the filters, suspend policy and enabled flag it was given, and the
     * underlying requests created for it. Each setter records its value and pushes it to every
     * existing underlying request, and addRequest replays the record onto a new one. So all
     * underlying requests end up with the same settings whatever order the calls came in.
     */
    static class RequestInfo {

        List<String>               classExclusionFilters  = new ArrayList<String>(1);
        List<String>               classFilters           = new ArrayList<String>(1);
        List<ReferenceType>        classTypeFilters       = new ArrayList<ReferenceType>(1);
        List<String>               sourceNamePatternFilters = new ArrayList<String>(1);

        /**
         * What the debugger last asked for. It stays false until setEnabled is called, so new
         * underlying requests start disabled until then.
         */
        boolean                    enabled                = false;
        /**
         * Becomes true once the first underlying request has been added, and is never reset.
         */
        boolean                    mayEnable              = false;
        /**
         * Zero until set, which in JDI is EventRequest.SUSPEND_NONE.
         */
        int                        suspendPolicy;

        /**
         * Underlying requests created for this debugger request, in creation order;
         * deleteClassPrepareRequest deletes them in the VM.
         */
        List<ClassPrepareRequest>  ourRequests            = new ArrayList<ClassPrepareRequest>(1);

        public void addClassExclusionFilter(String classPattern) {
            classExclusionFilters.add(classPattern);
            for (ClassPrepareRequest req : ourRequests) {
                req.addClassExclusionFilter(classPattern);
            }
        }

        public void addClassFilter(String classPattern) {
            classFilters.add(classPattern);
            for (ClassPrepareRequest req : ourRequests) {
                req.addClassFilter(classPattern);
            }
        }

        public void addClassFilter(ReferenceType rt) {
            classTypeFilters.add(rt);
            for (ClassPrepareRequest req : ourRequests) {
                req.addClassFilter(rt);
            }
        }

        public void addSourceNameFilter(String sourceNamePattern) {
            sourceNamePatternFilters.add(sourceNamePattern);
            for (ClassPrepareRequest req : ourRequests) {
                req.addSourceNameFilter(sourceNamePattern);
            }
        }

        public void setEnabled(boolean val) {
            enabled = val;

            // While mayEnable is false, ourRequests is still empty, so returning early skips no
            // request. The stored flag is what a later addRequest applies.
            if (!mayEnable) {
                return;
            }

            for (ClassPrepareRequest req : ourRequests) {
                req.setEnabled(val);
            }
        }

        public void setSuspendPolicy(int policy) {
            suspendPolicy = policy;
            for (ClassPrepareRequest req : ourRequests) {
                req.setSuspendPolicy(policy);
            }
        }

        /**
         * Each list is replayed in the order it was filled, so a new underlying request gets the
         * filters in the order the debugger added them.
         */
        public void addRequest(ClassPrepareRequest req) {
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
            for (String s : sourceNamePatternFilters) {
                req.addSourceNameFilter(s);
            }
            req.setSuspendPolicy(suspendPolicy);
            req.setEnabled(enabled);
        }

        void mayEnable() {
            mayEnable = true;
        }
    }
}

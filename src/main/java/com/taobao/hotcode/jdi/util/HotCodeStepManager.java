/*
 * Keeps bookkeeping for JDI step requests on behalf of an HVirtualMachine. Three synchronized maps
 * link each original step request to a replacement request and to per-request RequestInfo data
 * that holds class exclusion filters. handleStepRequest and handleStepEvent first consult
 * Configuration.handleStepping(), then read the thread's or event's current location. As written,
 * the request hook returns true on every path and the event hook returns false on every path.
 * Deleting a step request removes its replacement from the underlying VM's event request manager
 * and drops its RequestInfo, and the StepKind enum maps JDI step depths to named kinds.
 */
package com.taobao.hotcode.jdi.util;

import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.StepRequest;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotCodeStepManager {
    private static final Logger log = Logger.getLogger("step");

    private static final String HOTCODE_LAST_STEP = "HOTCODE_LAST_STEP";

    private final int STEP_INTO = 1;
    private final int STEP_OVER = 2;
    private final int STEP_OUT = 3;

    // our to original request map
    private final Map<StepRequest, StepRequest> originalRequest =
            Collections.synchronizedMap(new HashMap<StepRequest, StepRequest>());

    // original to our request map
    private final Map<StepRequest, StepRequest> ourRequest =
            Collections.synchronizedMap(new HashMap<StepRequest, StepRequest>());

    /** from original request to RequestInfo data */
    private Map<StepRequest, RequestInfo> requestInfo =
            Collections.synchronizedMap(new HashMap<StepRequest, RequestInfo>());

    /**
     * Wrapper VM whose underlying JDI machine owns the replacement requests that deleteStepRequest
     * removes.
     */
    private final HVirtualMachine vm;
    public HotCodeStepManager(HVirtualMachine vm) {
        this.vm = vm;
    }

    /**
     * Looks the key up in the replacement-to-original map, so a request never stored there as a
     * key, including an original request itself, yields null.
     */
    public EventRequest originalRequest(EventRequest request) {
        return originalRequest.get(request);
    }

    /**
     * Inspects a step event. The event is never consumed here.
     * @param event original source event.
     * @return always false.
     */
    public boolean handleStepEvent(StepEvent event) {
        // With stepping support switched off, the event is left alone before any of its data is
        // read.
        if (!Configuration.getInstance().handleStepping()) {
            return false;
        }

        EventRequest request = event.request();
        Location loc = event.location();
        String className = loc.method().declaringType().name();
        // The cast relies on a StepEvent's request being a StepRequest.
        int originalDepth = ((StepRequest)request).depth();

        boolean lastRequest = false;

        return false;
    }

    public boolean handleStepRequest(StepRequest request) {
        if (!Configuration.getInstance().handleStepping())
            return true;

        // Step-out requests pass through without the thread's frames being read.
        if (request.depth() == StepRequest.STEP_OUT)
            return true;

        ThreadReference tr = request.thread();
        Location loc;
        try {
            // Reading frame 0 needs the thread to be suspended; otherwise JDI throws
            // IncompatibleThreadStateException and the request is accepted unchanged.
            loc = tr.frame(0).location();
        } catch (IncompatibleThreadStateException e) {
            return true;
        }
        int startLine = loc.lineNumber();
        String className = loc.method().declaringType().name();
        int stepKind = request.depth();
        // Only step-into requests are logged, and the message string is built only when the logger
        // is enabled.
        if (stepKind == StepRequest.STEP_INTO && log.isEnabled()) {
            log.info("replace original request " + stepKind + " from " + loc + " " + loc.method());
        }

        return true;
    }

    private void deleteStepRequest(StepRequest sr) {
        // The argument is the original request; its mapped replacement, when there is one, is what
        // gets removed from the target VM, while the original itself is not deleted here.
        EventRequest er = ourRequest.get(sr);
        if (er != null)
            vm.underlying().eventRequestManager().deleteEventRequest(er);
        requestInfo.remove(sr);
    }

    public void deleteEventRequest(EventRequest er) {
        // Requests that are not step requests are ignored, so the mixed lists passed in by
        // deleteEventRequests are accepted.
        if (er instanceof StepRequest) {
            deleteStepRequest((StepRequest) er);
        }
    }

    public void deleteEventRequests(List<? extends EventRequest> requests) {
        // A null list does nothing; each element goes through deleteEventRequest in list order.
        if (requests == null)
            return;
        for (EventRequest er : requests)
            deleteEventRequest(er);
    }

    private RequestInfo getRequestInfo(StepRequest req) {
        return requestInfo.get(req);
    }

    /**
     * Never returns null: the first call for a request stores a fresh empty RequestInfo, and later
     * calls return that same instance.
     */
    private RequestInfo getOrCreateRequestInfo(StepRequest req) {
        RequestInfo ri = requestInfo.get(req);
        if (ri == null) {
            ri = new RequestInfo();
            requestInfo.put(req, ri);
        }
        return ri;
    }

    public void addClassExclusionFilter(StepRequest req, String name) {
        // Filters accumulate per request in call order, and adding the same name twice keeps both
        // entries.
        RequestInfo ri = getOrCreateRequestInfo(req);
        if (ri != null)
            ri.addClassExclusionFilter(name);
    }

    static class RequestInfo {
        List<String> classExclusionFilters = new ArrayList<String>();

        void addClassExclusionFilter(String name) {
            classExclusionFilters.add(name);
        }
    }

    /**
     * Two pairs of constants share a JDI depth, so a depth alone does not identify a kind.
     */
    enum StepKind {
        STEP_INTO(StepRequest.STEP_INTO),
        STEP_INTO_SAME(StepRequest.STEP_INTO),
        STEP_OVER(StepRequest.STEP_OVER),
        STEP_OUT(StepRequest.STEP_OUT),
        STEP_OUT2(StepRequest.STEP_OUT);

        int depth;

        StepKind(int depth) {
            this.depth = depth;
        }

        /**
         * The reverse lookup returns one constant per depth and never STEP_INTO_SAME or STEP_OUT2;
         * any other depth raises IllegalArgumentException.
         */
        static StepKind fromDepth(int depth) {
            switch (depth) {
                case StepRequest.STEP_INTO: return STEP_INTO;
                case StepRequest.STEP_OVER: return STEP_OVER;
                case StepRequest.STEP_OUT: return STEP_OUT;
                default: throw new IllegalArgumentException("unexpected step depth: " + depth);
            }
        }
    }
}

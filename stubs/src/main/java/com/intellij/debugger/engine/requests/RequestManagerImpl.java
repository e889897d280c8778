// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.engine.requests;

import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the JDI requests each requestor (a breakpoint) made, so they can be deleted together.
 */
public class RequestManagerImpl {
    private final EventRequestManager eventRequestManager;
    private final Map<Object, List<EventRequest>> requests = new HashMap<Object, List<EventRequest>>();

    public RequestManagerImpl(EventRequestManager eventRequestManager) {
        this.eventRequestManager = eventRequestManager;
    }

    public EventRequestManager getEventRequestManager() {
        return eventRequestManager;
    }

    public synchronized void registerRequest(Object requestor, EventRequest request) {
        requests.computeIfAbsent(requestor, k -> new ArrayList<EventRequest>()).add(request);
    }

    public synchronized Object findRequestor(EventRequest request) {
        for (Map.Entry<Object, List<EventRequest>> e : requests.entrySet()) {
            if (e.getValue().contains(request)) {
                return e.getKey();
            }
        }
        return null;
    }

    public synchronized void deleteRequest(Object requestor) {
        List<EventRequest> list = requests.remove(requestor);
        if (list != null) {
            eventRequestManager.deleteEventRequests(list);
        }
    }
}

/*
 * Filters each event set from the underlying VM before the debugger sees it, hiding events caused
 * by the HotCode agent and deciding whether the VM can just be resumed. handleEvents sorts the
 * set, runs every event through handleEvent, folds the per-event EventStatus values into one, and
 * reports to the HSuspendStrategy whether it resumed. handleEvent consults, in order, a
 * RequestHandler registered in ourRequests, entry and exit of HotCode methods, the step manager,
 * and the configured thread and class hiding. Along the way it records the newest assist type per
 * original class for getAssistType. The constructor makes sure vm.hotCodePresent is called when
 * the agent class is found already loaded or is later prepared.
 */
package com.taobao.hotcode.jdi.util;

import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotCodeEventManager {

    private static final Logger                  log          = Logger.getLogger("eventmgr");

    /**
     * Requests this class created itself, each with the handler that consumes its events. Such
     * events never reach the later checks in handleEvent, and the sort comparator reads their
     * priorities from here.
     */
    private final Map<EventRequest, RequestHandler> ourRequests                = Collections.synchronizedMap(new HashMap<EventRequest, RequestHandler>(1));

    private final HVirtualMachine                vm;
    private final VirtualMachine                 underlyingVm;

    /**
     * Original class name to the newest assist type seen in a class prepare event. It is a plain
     * HashMap, written in handleEvent and read by getAssistType.
     */
    private Map<String, ReferenceType>           latestAssistClass            = new HashMap<String, ReferenceType>();
    /**
     * Declaring type name to the thread of the last breakpoint event in that type. It is written
     * only inside logEventDetails, so only while logging is enabled.
     */
    private Map<String, ThreadReference>    breakpointEvent            = new HashMap<String, ThreadReference>();

    public HotCodeEventManager(HVirtualMachine vm) {
        this.vm = vm;
        this.underlyingVm = vm.underlying();

        // Must run after vm and underlyingVm are set, since it uses both.
        detectHotCodePresent();
    }

    public List<Event> handleEvents(HSuspendStrategy suspendStrategy, List<Event> allEvents) {
        try {
            suspendStrategy.beforeEventProcessing();

            // Starts at the lowest status, so an empty set, or one whose every event is
            // MAY_RESUME, ends as HOTCODE_MAY_RESUME.
            EventStatus status = EventStatus.HOTCODE_MAY_RESUME;
            List<Event> exposedEvents = new ArrayList<Event>();
            for (Event e : sortedEvents(allEvents)) {
                EventStatus es = handleEvent(e);
                if (es == EventStatus.NOT_HOTCODE) {
                    exposedEvents.add(e);
                }

                // Example: the statuses MAY_RESUME and NOT_HOTCODE give NOT_HOTCODE. Add one
                // HOTCOEDE_RESUME and the whole set becomes HOTCOEDE_RESUME, which drops the
                // exposed event below.
                status = status.newStatus(es);
            }

            // A single must-resume event hides the whole set, including events that were exposed.
            if (status == EventStatus.HOTCOEDE_RESUME) {
                suspendStrategy.afterEventProcessing(true);
                return new ArrayList<Event>();
            }

            // Nothing is left for the debugger, so the VM is resumed as well.
            if (exposedEvents.isEmpty()) {
                suspendStrategy.afterEventProcessing(true);
                return new ArrayList<Event>();
            }

            // Only on this path does the debugger receive events. Breakpoint events first go to
            // the method breakpoint manager, which may return a different event in their place.
            suspendStrategy.afterEventProcessing(false);
            return handleFakeBreakpoints(exposedEvents);
        } catch (VMDisconnectedException disconnect) {
            log.info("got VMDisconnectedException");
            return allEvents;
        } catch (Exception e) {
            log.error("got exception while handling events", e);
            e.printStackTrace();
            return allEvents;
        }
    }

    private List<Event> handleFakeBreakpoints(List<Event> allEvents) {
        List<Event> result = new ArrayList<Event>();
        for (Event e : allEvents) {
            if (e instanceof BreakpointEvent) {
                result.add(vm.methodBreakpointManager().handleFakeBreakpointEvent((BreakpointEvent) e));
            } else {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Sorts a copy. Events of requests in ourRequests come first, higher priority first, then all
     * other events; ties fall back to hash code order. Handler events are therefore processed
     * before the rest of the set.
     */
    private List<Event> sortedEvents(List<Event> allEvents) {
        List<Event> sortedCopy = new ArrayList<Event>(allEvents);
        Collections.sort(sortedCopy, new Comparator<Event>() {

            @Override
            public int compare(Event o1, Event o2) {
                RequestHandler rh1 = ourRequests.get(o1.request());
                RequestHandler rh2 = ourRequests.get(o2.request());

                if (rh1 == null && rh2 == null) {
                    return o1.hashCode() - o2.hashCode();
                }

                if (rh1 == null) {
                    return 1;
                }
                if (rh2 == null) {
                    return -1;
                }

                if (rh1.priority() != rh2.priority()) {
                    return rh2.priority() - rh1.priority();
                }

                return o1.hashCode() - o2.hashCode();
            }

        });
        return sortedCopy;
    }

    private void logEventDetails(Event e) {
        // Returns at once when logging is off, which also skips the breakpointEvent update below.
        // Errors from the mirror calls are logged and swallowed.
        if (!log.isEnabled()) {
            return;
        }

        try {
            if (e instanceof ClassPrepareEvent) {
                ClassPrepareEvent cpe = (ClassPrepareEvent) e;
                log.info("ClassPrepareEvent " + cpe.thread().name() + " " + e + " "
                        + cpe.referenceType().name());
            } else if (e instanceof BreakpointEvent) {
                BreakpointEvent be = (BreakpointEvent) e;
                log.info("BreakpointEvent " + be.thread().name() + " " + e + " " + be.location()
                        + "  " + be.request().suspendPolicy());
                // A later breakpoint in the same type replaces the stored thread.
                breakpointEvent.put(be.location().declaringType().name(), be.thread());
            } else if (e instanceof ThreadDeathEvent) {
                ThreadDeathEvent te = (ThreadDeathEvent) e;
                log.info("ThreadDeathEvent " + te.thread().name() + " " + e + " "
                        + te.request().suspendPolicy());
            } else if (e instanceof ExceptionEvent) {
                ExceptionEvent ee = (ExceptionEvent) e;
                log.info("ExceptionEvent " + ee.thread().name() + " " + e + " "
                        + ee.exception().referenceType().name() + " " + ee.request().suspendPolicy());
            } else {
                log.info("event " + e);
            }
        } catch (Exception ex) {
            log.info("got exception while logging event");
            log.error(ex);
        }
    }

    /**
     * The first check that matches decides the status. The order is: a registered handler, HotCode
     * method entry or exit (MAY_RESUME), step events the step manager consumes (RESUME), HotCode
     * thread start or death, then HotCode class prepare. Anything else is NOT_HOTCODE and reaches
     * the debugger.
     */
    private EventStatus handleEvent(Event e) {
        // Runs before any handler or filter, so the latest assist type is recorded even for events
        // that are then hidden. It is keyed by the original class name, and the newest one wins.
        // A class caught by several requests is handed to the managers once, for its first event.
        if (e instanceof ClassPrepareEvent) {
            ClassPrepareEvent cpe = (ClassPrepareEvent) e;
            String className = cpe.referenceType().name();
            if (HotCodeUtil.isAssistClassName(className)) {
                String originalName = HotCodeUtil.originalClassName(className);
                ReferenceType previous = latestAssistClass.put(originalName, cpe.referenceType());
                if (!cpe.referenceType().equals(previous)) {
                    // If the original class is not loaded in the VM, hotCodeClassPrepared is
                    // skipped. With several loaded classes of that name, the first one returned is
                    // used.
                    List<ReferenceType> originals = underlyingVm.classesByName(originalName);
                    if (!originals.isEmpty()) {
                        vm.hotCodeClassPrepared(originals.get(0), cpe.referenceType());
                    }
                }
            }
        }

        logEventDetails(e);

        // Handler events skip every check below, including the class-hiding rules.
        RequestHandler rh = ourRequests.get(e.request());
        if (rh != null) {
            return rh.handle(e);
        }

        if (e instanceof MethodEntryEvent) {
            Method m = ((MethodEntryEvent) e).method();
            // A null method, or a name isHotCodeMethodName rejects, falls through to the later
            // checks.
            if (m != null) {
                if (HotCodeUtil.isHotCodeMethodName(m.name())) {
                    return EventStatus.HOTCODE_MAY_RESUME;
                }
            }
        }

        if (e instanceof MethodExitEvent) {
            Method m = ((MethodExitEvent) e).method();
            if (m != null) {
                if (HotCodeUtil.isHotCodeMethodName(m.name())) {
                    return EventStatus.HOTCODE_MAY_RESUME;
                }
            }
        }

        if (e instanceof StepEvent) {
            // A step event the step manager does not consume matches nothing below and is exposed.
            if (vm.stepManager().handleStepEvent((StepEvent) e)) {
                return EventStatus.HOTCOEDE_RESUME;
            }
        }

        if (Configuration.getInstance().hideHotCodeThreads()) {
            if (e instanceof ThreadStartEvent) {
                ThreadStartEvent te = (ThreadStartEvent) e;
                if (VmUtil.isHotCodeThread(te.thread())) {
                    return EventStatus.HOTCOEDE_RESUME;
                }
            } else if (e instanceof ThreadDeathEvent) {
                ThreadDeathEvent te = (ThreadDeathEvent) e;
                if (VmUtil.isHotCodeThread(te.thread())) {
                    ThreadReference tr = te.thread();
                    // Resumes the agent thread once per suspension, under the VM's thread lock, so
                    // it is not left suspended once this event is hidden.
                    synchronized (vm.threadLock()) {
                        while (tr.suspendCount() > 0) {
                            tr.resume();
                        }
                    }
                    return EventStatus.HOTCOEDE_RESUME;
                }
            }
        }

        if (Configuration.getInstance().hideHotCodeClasses()) {
            if (e instanceof ClassPrepareEvent) {
                ClassPrepareEvent cpe = (ClassPrepareEvent) e;
                String name = cpe.referenceType().name();
                log.info("classPrepare Name: " + name);
                if (HotCodeUtil.isHotCodeClassName(name)) {
                    // && binds tighter than ||. The event is hidden when it comes from a request
                    // the class prepare manager did not create and that is not a wildcard request,
                    // or when it is an assist class during reloading. Otherwise, events from
                    // underlying or wildcard requests are exposed.
                    if ((vm.classPrepareManager().originalClassPrepareRequest(cpe.request()) == null)
                        && (!vm.classPrepareManager().isWildcardRequest(cpe.request()))
                        || (HotCodeUtil.isAssistClassName(name) && vm.isReloading())) {
                        return EventStatus.HOTCODE_MAY_RESUME;
                    } else if (log.isEnabled()) {
                        log.info("prepare additional " + name);
                    }
                }
            }
        }

        return EventStatus.NOT_HOTCODE;
    }

    /**
     * Keeps only requests that are not registered here, not mapped by the breakpoint manager to an
     * original request, and not a fake entry request of the method breakpoint manager. The input
     * list is not changed.
     */
    public <T extends EventRequest> List<T> filterOurBreakpointRequest(List<T> requests) {
        List<T> result = new ArrayList<T>();
        for (T br : requests) {
            if (!ourRequests.containsKey(br) && vm.breakpointManager().originalBreakpointRequest(br) == null
                    && vm.methodBreakpointManager().fakeBreakpointEntryRequest(br) == null) {
                result.add(br);
            }
        }
        return result;
    }

    public ReferenceType getAssistType(String className) {
        // Null when no assist class has been prepared for that name since this manager was
        // created.
        return latestAssistClass.get(className);
    }

    /**
     * If the agent class is already loaded, presence is signalled at once. Otherwise a prepare
     * request that suspends only the event thread waits for it, and its handler is put in
     * ourRequests before enable() so no event arrives without a handler.
     */
    private void detectHotCodePresent() {
        List<ReferenceType> classes = vm.classesByName("com.taobao.hotcode2.AgentMain");
        if (!classes.isEmpty()) {
            vm.hotCodePresent();
            return;
        }
        ClassPrepareRequest req = underlyingVm.eventRequestManager().createClassPrepareRequest();
        req.addClassFilter("com.taobao.hotcode2.AgentMain");
        req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        ourRequests.put(req, new HotCodeClassLoadedHandler(req, underlyingVm.eventRequestManager()));
        req.enable();
    }

    /**
     * Signals presence on its first event, then disables and deletes its request in the VM while
     * its entry stays in ourRequests. Returning HOTCOEDE_RESUME hides the whole event set and
     * resumes.
     */
    class HotCodeClassLoadedHandler implements RequestHandler {

        ClassPrepareRequest  req;
        EventRequestManager  eventRequestManager;

        public HotCodeClassLoadedHandler(ClassPrepareRequest req, EventRequestManager eventRequestManager) {
            this.req = req;
            this.eventRequestManager = eventRequestManager;
        }

        @Override
        public EventStatus handle(Event e) {
            vm.hotCodePresent();
            log.info("Removed HotCodeClassLoadedHandler");
            req.disable();
            eventRequestManager.deleteEventRequest(req);
            return EventStatus.HOTCOEDE_RESUME;
        }

        @Override
        public int priority() {
            // Higher priorities sort earlier in sortedEvents.
            return 0;
        }

    }

    /**
     * Declaration order is the merge order. newStatus keeps the higher ordinal, so moving a
     * constant changes how handleEvents combines a set.
     */
    enum EventStatus {
        HOTCODE_MAY_RESUME,
        NOT_HOTCODE,
        HOTCOEDE_RESUME;

        EventStatus newStatus(EventStatus current) {
            return ordinal() > current.ordinal() ? this : current;
        }
    }

    interface RequestHandler {

        EventStatus handle(Event e);

        int priority();
    }
    
    /**
     * Null unless a breakpoint in that type was seen while logging was enabled.
     */
    public ThreadReference getBreakPointThread(String typeName){
    	return breakpointEvent.get(typeName);
    }
}

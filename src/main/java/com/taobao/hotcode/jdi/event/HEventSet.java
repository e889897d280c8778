/*
 * Wraps a JDI EventSet whose contents come from the VM's event manager instead of from the
 * underlying set. The constructor records the thread of the first thread-bearing event, builds an
 * HSuspendStrategy, and passes it with a copy of the raw events to handleEvents, whose returned
 * list becomes this set. size, isEmpty, contains, iteration and toArray use that list.
 * suspendPolicy reads the underlying set, and resume goes through the strategy. Every Collection
 * mutator logs a warning through ExceptionFilter and throws UnsupportedOperationException.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMStartEvent;
import com.taobao.hotcode.jdi.HMirror;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.exceptionfilter.ExceptionFilter;
import com.taobao.hotcode.jdi.util.HSuspendStrategy;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HEventSet extends HMirror implements EventSet {
    private static final Logger log = Logger.getLogger("eventset");

    // List of Hotcode Events in this set
    private final List<Event> events;

    // Hotcode suspend strategy for this set
    private final HSuspendStrategy suspendStrategy;

    // ThreadReference of the first ClassPrepareEvent, LocatableEvent,
    // ThreadDeathEvent, ThreadStartEvent or VMStartEvent, or null if there are none.
    private final ThreadReference eventThread;

    /**
     * Creates a new instance for the given {@link HVirtualMachine virtual machine} and
     * the {@link com.sun.jdi.event.EventSet event set} being wrapped.
     *
     * @param vm         the Hotcode virtual machine
     * @param underlying the underlying EventSet from the target
     */
    public HEventSet(HVirtualMachine vm, EventSet underlying) {
        super(vm, underlying);

        // eventThread is assigned before this object is passed to HSuspendStrategy, so it is
        // already set if the strategy reads it. events is still unassigned at that point.
        this.eventThread = getEventThread(underlying);
        this.suspendStrategy = new HSuspendStrategy(this, underlying);

        // The returned list, not the underlying set, defines what this set holds from here on.
        this.events = vm.eventManager().handleEvents(suspendStrategy, getEvents(underlying));
    }

    /**
     * Returns the thread of the first event, in iteration order, that is one of the five listed
     * types. For example, [ClassUnloadEvent, BreakpointEvent on T1, ThreadStartEvent on T2] gives
     * T1, because ClassUnloadEvent is not one of them. A set with none of these types gives null.
     */
    private ThreadReference getEventThread(EventSet underlying) {
        // Start by assuming we have no eventThread
        ThreadReference result = null;

        for (EventIterator it = underlying.eventIterator(); it.hasNext();) {
            Event e = it.nextEvent();
            if (e instanceof ClassPrepareEvent) {
                result = ((ClassPrepareEvent)e).thread();
                break;
            } else if (e instanceof LocatableEvent) {
                result = ((LocatableEvent)e).thread();
                break;
            } else if (e instanceof ThreadDeathEvent) {
                result = ((ThreadDeathEvent)e).thread();
                break;
            } else if (e instanceof ThreadStartEvent) {
                result = ((ThreadStartEvent)e).thread();
                break;
            } else if (e instanceof VMStartEvent) {
                result = ((VMStartEvent)e).thread();
                break;
            }
        }

        return result;

    }

    /**
     * Copies the raw events in iteration order into a new modifiable list, which is what
     * handleEvents receives.
     */
    private static List<Event> getEvents(EventSet eventSet) {
        List<Event> result = new ArrayList<Event>();
        EventIterator it = eventSet.eventIterator();
        while (it.hasNext()) {
            result.add(it.nextEvent());
        }
        return result;
    }

    /**
     * May be null when no event in the set carried a thread.
     */
    public ThreadReference getEventThread() {
        return eventThread;
    }

    /**
     * Gets the underlying (wrapped) mirror instance.
     *
     * @return the underlying (wrapped) mirror instance.
     */
    @Override
    protected EventSet underlying() {
        return (EventSet)super.underlying();
    }

    /**
     * Resuming goes through the suspend strategy, not the underlying set's resume. A failure is
     * logged first and then passed to ExceptionFilter.
     */
    public void resume() {
        try {
            suspendStrategy.onResume();
        } catch (Throwable thr) {
            log.error(thr);
            ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public EventIterator eventIterator() {
        try{
            // Iterates the processed list through EventIt and wraps the iterator, so callers see
            // the event manager's output.
            return HEventWrapper.wrap(
                    this.hVirtualMachine(),
                    new EventIt(events.iterator()));
        } catch (Throwable thr) {
            return (EventIterator)ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public int suspendPolicy() {
        try {
            // Comes from the underlying set, so it is unaffected by what handleEvents kept.
            return this.underlying().suspendPolicy();
        } catch(Throwable thr) {
            return (Integer)ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public int size() {
        // Counts the processed list, which can differ from the underlying set's size.
        return events.size();
    }

    @Override
    public boolean isEmpty() {
        return events.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        // HEvent arguments are unwrapped before the lookup, since the comparison is made against
        // the list's elements.
        if (o instanceof HEvent) o = HEventWrapper.unwrap(o);
        return events.contains(o);
    }

    @Override
    public Iterator<Event> iterator() {
        try {
            final Iterator it = events.iterator();
            // Each element is wrapped lazily in next(). remove() here passes through to the
            // internal list's iterator.
            return it == null ? null : new Iterator() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Event next() {
                    return HEventWrapper.wrap(hVirtualMachine(), (Event)it.next());
                }

                @Override
                public void remove() {
                    it.remove();
                }
            };
        } catch (Throwable thr) {
            return (Iterator)ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public Object[] toArray() {
        Object[] objects = events.toArray();
        // Elements are returned in the form HEventWrapper.unwrapEventObjects gives back, or null
        // if it returns null.
        Collection unwrapped = HEventWrapper.unwrapEventObjects(Arrays.asList(objects));
        return unwrapped == null ? null : unwrapped.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        ExceptionFilter.warning(this, "Called toArray()");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(Event o) {
        ExceptionFilter.warning(this, "Called add(Event)");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        ExceptionFilter.warning(this, "Called remove(Object)");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        ExceptionFilter.warning(this,"Called containsAll(Collection)");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends Event> c) {
        ExceptionFilter.warning(this,"Called addAll(Collection)");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        ExceptionFilter.warning(this,"Called retainAll(Collection)");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        ExceptionFilter.warning(this,"Called removeAll(Collection)");
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        ExceptionFilter.warning(this,"Called clear()");
        throw new UnsupportedOperationException();
    }

    /**
     * Plain adapter over the processed list: next and nextEvent return the same element, and
     * wrapping is left to the caller.
     */
    private static class EventIt implements EventIterator {
        final Iterator<Event> it;

        EventIt(Iterator<Event> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Event next() {
            return it.next();
        }

        @Override
        public Event nextEvent() {
            return it.next();
        }

        @Override
        public void remove() {
            // Removal is unsupported, so iterators obtained through eventIterator cannot alter the
            // events list.
            throw new UnsupportedOperationException();
        }

    }
}

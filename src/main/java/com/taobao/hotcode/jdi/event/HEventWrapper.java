/*
 * Static helpers that put HVirtualMachine-bound wrappers around JDI event objects and take them
 * off again. The wrap overloads cover the queue, event-set, iterator and single-event levels, and
 * each returns null for null input. The Event overload picks a concrete H* class by testing which
 * JDI interface the event implements at runtime. The unwrap methods go the other way: they replace
 * HEvent instances with the JDI event each one holds and pass every other object through
 * untouched.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.event.AccessWatchpointEvent;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.MonitorContendedEnterEvent;
import com.sun.jdi.event.MonitorContendedEnteredEvent;
import com.sun.jdi.event.MonitorWaitEvent;
import com.sun.jdi.event.MonitorWaitedEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.taobao.hotcode.jdi.HVirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HEventWrapper {
	public static EventQueue wrap(HVirtualMachine vm, EventQueue queue) {
		if (queue == null) {
			return null;
		}
		return new HEventQueue(vm, queue);
	}
	
	public static EventSet wrap(HVirtualMachine vm, EventSet set) {
		if (set == null) {
			return null;
		}
		
		return new HEventSet(vm, set);
	}
	
	public static EventIterator wrap(HVirtualMachine vm, EventIterator iter) {
		if (iter == null) {
			return null;
		}
		return new HEventIterator(vm, iter);
	}
	
	/**
	 * The type tests form a fixed tree: class prepare and unload come first, then the locatable
	 * kinds, with watchpoints split into access and modification, then the remaining thread and VM
	 * events. An event that matches no branch, including a watchpoint that is neither access nor
	 * modification, reaches the IllegalArgumentException at the end and is never returned
	 * unwrapped.
	 */
	public static Event wrap(HVirtualMachine vm, Event event) {
		if (event == null) {
			return null;
		}
		if (event instanceof ClassPrepareEvent) {
			return new HClassPrepareEvent(vm, (ClassPrepareEvent) event);
		} else if (event instanceof ClassUnloadEvent) {
			return new HClassUnloadEvent(vm, (ClassUnloadEvent) event);
		} else if (event instanceof LocatableEvent) {
			if (event instanceof BreakpointEvent) {
				return new HBreakpointEvent(vm, (BreakpointEvent) event);
			} else if (event instanceof ExceptionEvent) {
				return new HExceptionEvent(vm, (ExceptionEvent) event);
			} else if (event instanceof MethodEntryEvent) {
				return new HMethodEntryEvent(vm, (MethodEntryEvent) event);
			} else if (event instanceof MethodExitEvent) {
				return new HMethodExitEvent(vm, (MethodExitEvent) event);
			} else if (event instanceof MonitorContendedEnteredEvent) {
				return new HMonitorContendedEnteredEvent(vm, (MonitorContendedEnteredEvent) event);
			} else if (event instanceof MonitorContendedEnterEvent) {
				return new HMonitorContendedEnterEvent(vm, (MonitorContendedEnterEvent) event);
			} else if (event instanceof MonitorWaitedEvent) {
				return new HMonitorWaitedEvent(vm, (MonitorWaitedEvent) event);
			} else if (event instanceof MonitorWaitEvent) {
				return new HMonitorWaitEvent(vm, (MonitorWaitEvent) event);
			} else if (event instanceof StepEvent) {
				return new HStepEvent(vm, (StepEvent) event);
			} else if (event instanceof WatchpointEvent) {
				if (event instanceof AccessWatchpointEvent) {
					return new HAccessWatchpointEvent(vm, (AccessWatchpointEvent) event);
				} else if (event instanceof ModificationWatchpointEvent) {
					return new HModificationWatchpointEvent(vm, (ModificationWatchpointEvent) event);
				}
			}
		} else {
			if (event instanceof ThreadDeathEvent) {
				return new HThreadDeathEvent(vm, (ThreadDeathEvent) event);
			} else if (event instanceof ThreadStartEvent) {
				return new HThreadStartEvent(vm, (ThreadStartEvent) event);
			} else if (event instanceof VMDeathEvent) {
				return new HVMDeathEvent(vm, (VMDeathEvent) event);
			} else if (event instanceof VMDisconnectEvent) {
				return new HVMDisconnectEvent(vm, (VMDisconnectEvent) event);
			} else if (event instanceof VMStartEvent) {
				return new HVMStartEvent(vm, (VMStartEvent) event);
			} 
		}
		
		// This is reached only when no branch above returned. The message includes the event's
		// toString, so the unhandled type shows up.
		throw new IllegalArgumentException("unknown event type: " + event);
	}
	
	/**
	 * Returns the JDI event held by an HEvent wrapper. A null event or a plain JDI event comes
	 * back as is, because instanceof is false for both.
	 */
	public static Event unwrap(Event event) {
		if (event instanceof HEvent) {
			return ((HEvent) event).underlying();
		}
		return event;
	}
	
	/**
	 * HEvent objects go to unwrap and come out as the events they hold; anything else, null
	 * included, is returned unchanged.
	 */
	public static Object unwrap(Object obj) {
		if (obj instanceof HEvent) {
			return unwrap((HEvent) obj);
		}
		return obj;
	}
	
	/**
	 * Builds a new list in the input's iteration order with each element unwrapped, leaving the
	 * input collection as it was. An empty input gives an empty list and a null input gives null.
	 */
	public static Collection<Object> unwrapEventObjects(Collection<?> objects) {
		if (objects == null) {
			return null;
		}
		List<Object> newObjs = new ArrayList<Object>(objects.size());
		for (Object obj : objects) {
			newObjs.add(unwrap(obj));
		}
		return newObjs;
	}
	
	/**
	 * Works the same way as unwrapEventObjects, but keeps an Event element type for callers that
	 * need one.
	 */
	public static Collection<? extends Event> unwrapEvents(Collection<? extends Event> events) {
		if (events == null) {
			return null;
		}
		List<Event> newEvents = new ArrayList<Event>(events.size());
		for (Event e : events) {
			newEvents.add(unwrap(e));
		}
		return newEvents;
	}

}

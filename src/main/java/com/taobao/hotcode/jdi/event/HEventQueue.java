/*
 * Provides a JDI EventQueue whose remove calls either go straight to the underlying queue or, when
 * pumping is configured, read from a private list. With pumping on, a daemon thread blocks on the
 * underlying queue, wraps each EventSet and appends it to the list under this object's monitor.
 * Callers of remove wait on that same monitor, and a TimerThread can wake them once a timeout
 * passes. A VMDisconnectedException on the pump thread closes the queue, and waiting callers then
 * get a VMDisconnectedException once the list is empty.
 */
package com.taobao.hotcode.jdi.event;

import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.InconsistentDebugInfoException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VMOutOfMemoryException;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.taobao.hotcode.jdi.HMirror;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.exceptionfilter.ExceptionFilter;
import com.taobao.hotcode.jdi.util.Configuration;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.LinkedList;

public class HEventQueue extends HMirror implements EventQueue {
    /**
     * Read once per instance. It decides both whether the constructor starts the pump thread and
     * which branch each remove call takes.
     */
    private final boolean pumpEvents = Configuration.getInstance().pumpEvents();

    private static final Logger logger = Logger.getLogger("evqueue");

    /**
     * Guarded by this object's monitor: enqueue, close and doRemove all touch it only while
     * holding the lock.
     */
    private final LinkedList<EventSet> eventSets = new LinkedList<EventSet>();
    private boolean closed = false;

    public HEventQueue(HVirtualMachine virtualMachine, EventQueue underlying) {
        super(virtualMachine, underlying);

        // Field initializers have already run after super(), so pumpEvents is set by the time it
        // is tested here.
        if (pumpEvents) pumpEvents();
    }

    /**
     * Gets the underlying (wrapped) mirror instance.
     *
     * @return the underlying (wrapped) mirror instance.
     */
    @Override
    protected EventQueue underlying() {
        return (EventQueue)super.underlying();
    }

    private void pumpEvents() {
        Thread t = new Thread("hotcode-jdi-event-pump") {
            @Override
            public void run() {
                logger.info("hotcode-jdi-event-pump started running");

                try {
                    // The loop exits only through the outer catches. VMDisconnectedException
                    // closes the queue, while any other uncaught throwable ends the thread without
                    // calling close.
                    while (true) {
                        try {
                            EventSet eventSet = underlying().remove();
                            // Sets are wrapped before they are queued, so consumers of
                            // removeFromOurQueue always receive wrapped sets.
                            enqueue(HEventWrapper.wrap(hVirtualMachine(), eventSet));
                        } catch (InterruptedException ignored) {
                        } catch (VMOutOfMemoryException vmme) {
                            // This and the other listed JDI exceptions are logged only. The loop
                            // then calls remove again, and the event set that failed is not
                            // retried.
                            logger.info("VMOutOfMemoryException encountered... we will survive");
                            logger.error(vmme);
                        } catch (InconsistentDebugInfoException idie) {
                            logger.info("InconsistentDebugInfoException encountered... we will survive");
                            logger.error(idie);
                        } catch (ObjectCollectedException oce) {
                            logger.info("ObjectCollectedException encountered... we will survive");
                            logger.error(oce);
                        } catch (ClassNotPreparedException cnpe) {
                            logger.info("ClassNotPreparedException encountered... we will survive");
                            logger.error(cnpe);
                        }
                    }
                } catch (VMDisconnectedException vmde) {
                    close();
                } catch (Throwable t) {
                    logger.info("Unrecoverable error encountered, hotcode-jdi-event-pump stopped");
                    logger.error(t);
                }
            }

        };
        // As a daemon thread, the pump never keeps the JVM alive on its own.
        t.setDaemon(true);
        t.start();

    }

    @Override
    public EventSet remove() throws InterruptedException {
        try {
            if (pumpEvents) {
                // A timeout of 0 means no timer is started, so the call waits until an event
                // arrives or the queue closes.
                return removeFromOurQueue(0);

            } else return HEventWrapper.wrap(hVirtualMachine(), underlying().remove());
        } catch(InterruptedException ex) {
            // Pass through the InterruptedException
            throw ex;
        } catch(Throwable thr) {
            return (EventSet)ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public EventSet remove(long timeout) throws InterruptedException {
        try {
            if (pumpEvents) {
                // Negative timeouts are clamped to 0, which means an unbounded wait. For example,
                // remove(-5) becomes removeFromOurQueue(0) and waits indefinitely.
                return removeFromOurQueue(Math.max(timeout, 0));
            } else return HEventWrapper.wrap(hVirtualMachine(), underlying().remove(timeout));
        } catch(InterruptedException ex) {
            // Pass through the InterruptedException
            throw ex;
        } catch(Throwable thr) {
            return (EventSet)ExceptionFilter.processException(this, thr);
        }
    }


    /**
     * Repeats doRemove and discards non-null empty sets. A null result means the timeout expired
     * and is returned as it is.
     */
    public EventSet removeFromOurQueue(long timeout) throws InterruptedException {
        while (true) {
            EventSet es = doRemove(timeout);
            // Skip empty EventSets.
            if (es == null || (!es.isEmpty())) {
                return es;
            }
        }
    }

    /**
     * A new timer thread is started for each timed wait and is interrupted afterwards if it has
     * not fired.
     */
    private TimerThread startTimerThread(long timeout) {
        TimerThread timerThread = new TimerThread(timeout);
        timerThread.setDaemon(true);
        timerThread.start();
        return timerThread;
    }

    /**
     * Waiting continues while the queue is open, no set is queued, and the timer (if any) has not
     * fired. Without a timer, only enqueue or close can end the wait.
     */
    private boolean shouldWait(TimerThread timerThread) {
        return (!closed && eventSets.isEmpty() &&
            (timerThread == null || !timerThread.getTimedOut()));
    }

    /**
     * wait() releases the monitor, which lets the pump thread's enqueue and the timer's notifyAll
     * get in.
     */
    private EventSet doRemove(long timeout) throws InterruptedException {
        EventSet es = null;

        synchronized(this) {
            if (!eventSets.isEmpty()) {
                es = eventSets.removeFirst();
            } else {
                TimerThread timerThread = null;
                try {
                    if (timeout > 0) timerThread = startTimerThread(timeout);

                    while (shouldWait(timerThread)) wait();
                } finally {
                    // Stops a timer that is still sleeping when the wait ended early. Once it has
                    // fired there is nothing left to stop.
                    if (timerThread != null && !timerThread.getTimedOut()) timerThread.interrupt();
                }
                // After the wait, a queued set is returned even if the queue has closed. Only an
                // empty, closed queue throws, and an empty, open queue means the timer fired, so
                // null is returned.
                if (eventSets.isEmpty()) {
                    if (closed) throw new VMDisconnectedException();
                    // Must have timedout
                } else {
                    es = eventSets.removeFirst();
                }
            }
        }
        return es;
    }

    /**
     * Wakes every waiter so that each one re-checks shouldWait and sees closed.
     */
    private synchronized void close() {
        closed = true;
        notifyAll();
    }

    private synchronized void enqueue(EventSet es) {
        eventSets.add(es);
        notifyAll();
    }

    /**
     * Sets timedOut while holding the queue's monitor, the same lock under which shouldWait reads
     * it. An interrupt during the sleep ends the thread without setting the flag.
     */
    private final class TimerThread extends Thread {
        private boolean timedOut = false;
        private long timeout;

        TimerThread(long timeout) {
            this.timeout = timeout;
        }

        boolean getTimedOut() {
            return timedOut;
        }

        public void run() {
            try {
                sleep(timeout);
                synchronized(HEventQueue.this) {
                    timedOut = true;
                    HEventQueue.this.notifyAll();
                }
            } catch (InterruptedException e) {
            }
        }
    }

}

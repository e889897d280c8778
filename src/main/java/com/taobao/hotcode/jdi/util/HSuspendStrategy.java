package com.taobao.hotcode.jdi.util;

import com.sun.jdi.event.EventSet;
import com.taobao.hotcode.jdi.event.HEventSet;
import com.taobao.hotcode.jdi.util.log.Logger;

/**
 * Decides when the underlying event set is resumed. A set whose events are all hidden is resumed
 * at once, so the target goes on; otherwise the debugger resumes it. Either way the underlying set
 * is resumed at most once.
 */
public class HSuspendStrategy {

    private static final Logger log = Logger.getLogger("suspend");

    private final HEventSet eventSet;

    private final EventSet underlying;

    private boolean resumed;

    public HSuspendStrategy(HEventSet eventSet, EventSet underlying) {
        this.eventSet = eventSet;
        this.underlying = underlying;
    }

    public void beforeEventProcessing() {
        if (log.isEnabled()) {
            log.debug("processing event set of thread " + eventSet.getEventThread() + " suspend "
                    + VmUtil.getSuspendPolicy(underlying));
        }
    }

    public void afterEventProcessing(boolean resume) {
        if (resume) {
            resumeOnce();
        }
    }

    public void onResume() {
        resumeOnce();
    }

    private synchronized void resumeOnce() {
        if (!resumed) {
            resumed = true;
            underlying.resume();
        }
    }
}

/*
 * Base wrapper for JDI event requests: each EventRequest call is forwarded to the wrapped request,
 * and any Throwable is handed to ExceptionFilter, whose value is returned where a result is
 * expected. A description string starts with the subclass name, grows as filters and suspend
 * policies are set, and is logged with enable and disable calls. Equality and hash code follow the
 * wrapped request.
 */
package com.taobao.hotcode.jdi.request;

import com.sun.jdi.request.EventRequest;
import com.taobao.hotcode.jdi.HMirror;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.exceptionfilter.ExceptionFilter;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.lang.reflect.Method;

/**
 * @see com.sun.tools.jdi.EventRequestManagerImpl.EventRequestImpl
 */
public class HEventRequest extends HMirror implements EventRequest {
    /**
     * Shared by every request wrapper; subclasses check isEnabled before building costly messages.
     */
    protected static final Logger log = Logger.getLogger("hceventrequest");

    /**
     * Only ever appended to and never reset, so repeated calls each add another entry.
     */
    protected final StringBuilder desc = new StringBuilder(128);

    public HEventRequest(HVirtualMachine hvm, EventRequest underlying) {
        super(hvm, underlying);

        initPropertiesInternally(underlying);
        desc.append(getClass().getSimpleName());
    }

    /**
     * Calls the private getProperties method of the JDK's own EventRequestImpl on the wrapped
     * request and discards the result. If that class cannot be loaded, as under another JDI
     * implementation, it returns at once. If the request is of some other type, nothing is called,
     * and reflection errors are only logged when logging is on.
     */
    private void initPropertiesInternally(EventRequest underlying) {
        Class clazz;
        try {
            clazz = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
        } catch (ClassNotFoundException e1) {
            return;
        }

        try {
            if (clazz.isInstance(underlying)) {
                Method m = clazz.getDeclaredMethod("getProperties");
                m.setAccessible(true);
                m.invoke(underlying);
            }
        } catch (Exception e) {
            if (log.isEnabled()) {
                log.error(e);
            }
        }
    }

    @Override
    protected EventRequest underlying() {
        return (EventRequest) super.underlying();
    }

    public void addCountFilter(int count) {
        // The filter is recorded in the description even if the wrapped call then fails.
        desc.append(" CountFilter=").append(count);
        try {
            underlying().addCountFilter(count);
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, count);
        }
    }

    public void disable() {
        // hashCode() here is the wrapped request's, so the same request carries the same number
        // across log lines from any wrapper of it.
        log.info("disable() request " + hashCode() + ": " + desc.toString());

        try {
            underlying().disable();
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr);
        }
    }

    public void enable() {
        log.info("enable() request " + hashCode() + ": " + desc.toString());


        try {
            underlying().enable();
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr);
        }
    }

    public Object getProperty(Object key) {
        try {
            return underlying().getProperty(key);
        } catch (Throwable thr) {
            return ExceptionFilter.processException(this, thr, key);
        }
    }

    public boolean isEnabled() {
        try {
            return underlying().isEnabled();
        } catch (Throwable thr) {
            return ExceptionFilter.processException(this, thr);
        }
    }

    public void putProperty(Object key, Object value) {
        try {
            underlying().putProperty(key, value);
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, key, value);
        }
    }

    public void setEnabled(boolean val) {
        log.info("setEnabled(" + val + ") request " + hashCode() + ": " + desc.toString());

        try {
            underlying().setEnabled(val);
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, val);
        }
    }

    public void setSuspendPolicy(int policy) {
        desc.append(" SuspendPolicy=").append(policy);
        try {
            underlying().setSuspendPolicy(policy);
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, policy);
        }
    }

    public int suspendPolicy() {
        try {
            return underlying().suspendPolicy();
        } catch (Throwable thr) {
            return ExceptionFilter.processException(this, thr);
        }
    }

    /**
     * Hash and equality both go to the wrapped request, so they stay consistent; equals first
     * passes its argument through HRequestWrapper.unwrap. Unlike the methods above, neither is
     * guarded, so a failure here reaches the caller.
     */
    @Override
    public int hashCode() {
        return underlying().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return underlying().equals(HRequestWrapper.unwrap(obj));
    }
}

/*
 * Abstract logging API; the static getLogger methods look up the configured LoggerFactory on each
 * call and ask it for a logger, with getLogger() passing a null category.
 */
package com.taobao.hotcode.jdi.util.log;

public abstract class Logger {

	public static Logger getLogger() {
		return getLogger(null);
	}

	public static Logger getLogger(String category) {
		return LoggerFactory.getInstance().getLogger(category);
	}

	public abstract boolean isEnabled();

	public abstract void debug(String message);

	public abstract void info(String message);

	public abstract void setLevel(Level level);

	public abstract void error(Throwable thr);

	public abstract void error(Object message, Throwable thr);
}

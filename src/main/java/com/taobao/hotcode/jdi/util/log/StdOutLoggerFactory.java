/*
 * Factory whose loggers print info lines and stack traces to System.out, with a timestamp and a
 * "category: " prefix. getLogger builds a new logger on each call, and one static flag turns
 * output on or off for all of them.
 */
package com.taobao.hotcode.jdi.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StdOutLoggerFactory extends LoggerFactory {

	/**
	 * Volatile so a setEnabled call from any thread is seen by every logger; it starts false, so
	 * nothing prints until output is enabled.
	 */
	private static volatile boolean isEnabled = false;

	public static void setEnabled(boolean enabled) {
		StdOutLoggerFactory.isEnabled = enabled;
	}

	@Override
	public Logger getLogger(String category) {
		return new StdOutLogger(category);
	}

	@Override
	public String toString() {
		return "StdOut";
	}

	static class StdOutLogger extends Logger {
		final String prefix;

		public StdOutLogger(String category) {
			// A null category gives the prefix "null: ".
			this.prefix = category + ": ";
		}

		@Override
		public boolean isEnabled() {
			return StdOutLoggerFactory.isEnabled;
		}

		@Override
		public void debug(String message) {

		}

		@Override
		public void info(String message) {
			if (isEnabled()) {
				System.out.println(now() + this.prefix + message);
			}
		}

		@Override
		public void error(Throwable thr) {
			if (isEnabled()) {
				info(getStackTrace(thr));
			}
		}

		@Override
		public void error(Object message, Throwable thr) {

		}

		@Override
		public void setLevel(Level level) {

		}

		private static String getStackTrace(Throwable throwable) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			throwable.printStackTrace(pw);
			return sw.toString();
		}

		/**
		 * Builds a new formatter on each call, since SimpleDateFormat must not be shared between
		 * threads without locking.
		 */
		private String now() {
			return new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ", Locale.ENGLISH).format(new Date());
		}

	}
}

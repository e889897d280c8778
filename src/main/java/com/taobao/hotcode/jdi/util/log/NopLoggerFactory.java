/*
 * Factory whose loggers discard every call and report isEnabled as false; getLogger builds a new
 * NopLogger each time and ignores the category, so callers can log without producing any output.
 */
package com.taobao.hotcode.jdi.util.log;

public class NopLoggerFactory extends LoggerFactory {

	@Override
	public Logger getLogger(String category) {
		return new NopLogger();
	}

	@Override
	public String toString() {
		return "NOP";
	}

	static class NopLogger extends Logger {

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public void debug(String message) {

		}

		@Override
		public void info(String message) {

		}

		@Override
		public void error(Throwable thr) {

		}

		@Override
		public void error(Object message, Throwable thr) {

		}

		@Override
		public void setLevel(Level level) {

		}
	}
}

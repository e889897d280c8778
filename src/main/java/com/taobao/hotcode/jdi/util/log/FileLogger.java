/*
 * Gives one named category its own level filter and passes each accepted message to the owning
 * FileLoggerFactory, which stamps the message and writes it. Each error variant turns its
 * arguments into text and joins them with ", ". It then adds a newline and the throwable's stack
 * trace before passing the result on.
 */
package com.taobao.hotcode.jdi.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FileLogger extends Logger {
	private final FileLoggerFactory loggerFactory;
	private final String category;
	/**
	 * A message passes only when its level's getLevel() is at least this value's; each logger
	 * keeps its own value, starting at INFO.
	 */
	protected Level currentLogLevel = Level.INFO;

	public FileLogger(FileLoggerFactory factory, String category) {
		this.loggerFactory = factory;
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	@Override
	public boolean isEnabled() {
		return loggerFactory.isEnabled();
	}

	@Override
	public void debug(String message) {
		if (isLevelEnabled(Level.DEBUG)) {
			loggerFactory.writeIntoFile(Level.DEBUG, this, message);
		}
	}

	@Override
	public void info(String message) {
		if (isLevelEnabled(Level.INFO)) {
			loggerFactory.writeIntoFile(Level.INFO, this, message);
		}
	}

	@Override
	public void setLevel(Level level) {
		this.currentLogLevel = level;
	}

	@Override
	public void error(Throwable thr) {
		if (isLevelEnabled(Level.ERROR)) {
			loggerFactory.writeIntoFile(Level.ERROR, this, getStackTrace(thr));
		}
	}

	/**
	 * String.valueOf calls the object's toString, which may throw; the fixed text then stands in
	 * so one bad argument does not stop the error from being written.
	 */
	private static String obj2str(Object obj) {
		String text;
		try {
			text = String.valueOf(obj);
		} catch (Exception ex) {
			text = "Can't get text for an Object";
		}
		return text;
	}

	@Override
	public void error(Object message, Throwable thr) {
		final String text = obj2str(message);

		if (isLevelEnabled(Level.ERROR)) {
			String stackTrace = getStackTrace(thr);
			StringBuilder buffer = new StringBuilder(text == null ? "" : text);
			buffer.append('\n').append(stackTrace);
			loggerFactory.writeIntoFile(Level.ERROR, this, buffer.toString());
		}
	}

	public void error(Object arg1, Object arg2, Throwable thr) {
		final String text1 = obj2str(arg1);
		final String text2 = obj2str(arg2);

		error(text1 + ", " + text2, thr);
	}

	public void error(Object msg1, Object msg2, Object msg3, Throwable thr) {
		final String text1 = obj2str(msg1);
		final String text2 = obj2str(msg2);
		final String text3 = obj2str(msg3);

		error(text1 + ", " + text2 + ", " + text3, thr);
	}

	protected boolean isLevelEnabled(Level level) {
		return level.getLevel() >= currentLogLevel.getLevel();
	}

	/**
	 * Joins the items in order with ", ", so {"a", 1} becomes "a, 1"; a null or empty array gives
	 * empty text, and the entry then holds only the newline and stack trace.
	 */
	public void error(Object[] msgs, Throwable thr) {
		StringBuilder buffer = new StringBuilder(256);
		if (msgs != null && msgs.length > 0) {
			boolean nofirst = false;
			for (Object obj : msgs) {
				if (nofirst) {
					buffer.append(", ");
				} else {
					nofirst = true;
				}
				buffer.append(obj2str(obj));
			}
		}
		error(buffer.toString(), thr);
	}

	/**
	 * A null throwable gives an empty string, so error(message, null) writes the message followed
	 * by a lone newline.
	 */
	private static String getStackTrace(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		StringWriter sw = new StringWriter(4096);
		PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}

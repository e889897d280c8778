package com.taobao.hotcode.jdi.exceptionfilter;

import com.taobao.hotcode.jdi.util.Configuration;
import com.taobao.hotcode.jdi.util.log.FileLogger;
import com.taobao.hotcode.jdi.util.log.FileLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every exception a wrapper catches passes through here. It is written, with its source and the
 * call's arguments, to the JDI exception log that Configuration names, and then thrown on
 * unchanged, so the debugger sees JDI's own exceptions as they were.
 */
public class ExceptionFilter {

	private static final Map<File, FileLogger> loggers = new ConcurrentHashMap<File, FileLogger>();

	/**
	 * Never returns normally. The result type only lets callers write "return processException(...)".
	 */
	public static <T> T processException(Object source, Throwable thr, Object... args) {
		logException(source, thr, args);
		throw ExceptionFilter.<RuntimeException>rethrow(thr);
	}

	public static void logException(Object source, Throwable thr, Object... args) {
		FileLogger logger = logger();
		if (logger != null) {
			Object[] msgs = new Object[args.length + 1];
			msgs[0] = source;
			System.arraycopy(args, 0, msgs, 1, args.length);
			logger.error(msgs, thr);
		}
	}

	public static void warning(Object source, String message) {
		FileLogger logger = logger();
		if (logger != null) {
			logger.info("Warning: " + source + ", " + message);
		}
	}

	/**
	 * One logger for each file; null when no file is configured.
	 */
	private static FileLogger logger() {
		File file = Configuration.getInstance().getFileToLogJDIExceptions();
		if (file == null) {
			return null;
		}
		FileLogger logger = loggers.get(file);
		if (logger == null) {
			synchronized (loggers) {
				logger = loggers.get(file);
				if (logger == null) {
					logger = (FileLogger) new FileLoggerFactory(file).getLogger("jdi");
					loggers.put(file, logger);
				}
			}
		}
		return logger;
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E rethrow(Throwable thr) throws E {
		throw (E) thr;
	}
}

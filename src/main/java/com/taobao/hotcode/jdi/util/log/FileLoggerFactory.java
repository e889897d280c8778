/*
 * Owns one log file with a UTF-8 writer appending to it, and hands out one FileLogger per category
 * name. Loggers call back into writeIntoFile, which formats and flushes each entry under the
 * factory's lock so entries from different threads do not interleave. The constructor prepares the
 * file, opens the writer and writes the header. If no file is given or preparing it fails, the
 * writer stays null and every write does nothing.
 */
package com.taobao.hotcode.jdi.util.log;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileLoggerFactory extends LoggerFactory implements Closeable {

	private static final int MIN_FINE_INDEX = 1;

	private static final int MAX_FILE_INDEX = 100000;

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ", Locale.ENGLISH);

	private final File logFile;

	private OutputStreamWriter fileWriter;
	private final Map<String, FileLogger> categoryMap = new ConcurrentHashMap<String, FileLogger>();

	private final String logHeader;
	private final boolean doNotOverride;

	public FileLoggerFactory(File logFile) {
		this(logFile, true, "Log file " + formatDate(new Date()));
	}

	public FileLoggerFactory(File logFile, boolean doNotOverride, String logHeader) {
		this.logHeader = logHeader == null ? "" : logHeader;
		this.doNotOverride = doNotOverride;
		if (logFile == null) {
			this.logFile = null;
			this.fileWriter = null;
		} else {
			File theFile = null;
			try {
				theFile = generateLogFile(logFile, doNotOverride);
				if (theFile != null) {
					// Append mode matters when doNotOverride kept an existing file: its earlier
					// content stays and new entries follow it.
					FileOutputStream fos = new FileOutputStream(theFile, true);
					this.fileWriter = new OutputStreamWriter(fos, "UTF-8");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				theFile = null;
			} finally {
				this.logFile = theFile;
			}
		}
		writeIntoFileWithoutFormatting(this.logHeader + "\n\n");
	}

	/**
	 * Matches on the part before the first dot and the part after the last, so base "app.log"
	 * accepts "app.log" and "app.3.log" but not "app.3.txt"; a folder that cannot be listed gives
	 * an empty array.
	 */
	public static File[] findLogFilesForBase(File rootFolder, final String logFileBaseName) {
		try {
			final String name = getFileNameWithoutExtension(logFileBaseName);
			final String extension = getFileExtension(logFileBaseName);
			File[] files = rootFolder.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return false;
					String fileName = pathname.getName();
					String thatname = getFileNameWithoutExtension(fileName);
					String thatextension = getFileExtension(fileName);
					return name.equals(thatname) && extension.equals(thatextension);
				}
			});
			return files == null ? new File[0] : files;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new File[0];
		}
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * Puts the index between those two parts: ("app.log", 3) gives "app.3.log", ("a.b.log", 3)
	 * gives "a.3.log" because the middle is dropped, and ("app", 3) gives "app.3".
	 */
	static String getLogFileNameForIndex(String baseFileName, int index) {
		String name = getFileNameWithoutExtension(baseFileName);
		String extension = getFileExtension(baseFileName);
		return name + '.' + index + (extension.length() == 0 ? "" : ("." + extension));
	}

	/**
	 * Static synchronized, so all factories prepare files one at a time on the class lock; an
	 * IOException is printed and turned into a null result.
	 */
	static synchronized File generateLogFile(File file, boolean doNotOverride) {
		if (file == null) {
			return null;
		}

		File result = null;
		try {
			makeFile(file, doNotOverride);
			result = file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	static String getFileNameWithoutExtension(final String name) {
		int dotIndex = name.indexOf('.');
		if (dotIndex >= 0) {
			return name.substring(0, dotIndex);
		}
		return name;
	}

	static String getFileExtension(final String name) {
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex >= 0) {
			return name.substring(dotIndex + 1);
		}
		return "";
	}

	/**
	 * With doNotOverride an existing file is kept as it is; otherwise it is deleted and recreated
	 * empty. Missing parent folders are made first, and createNewFile returning false, as when the
	 * file already exists, raises an IOException.
	 */
	static void makeFile(File file, boolean doNotOverride) throws IOException {
		if (file.exists()) {
			if (doNotOverride) {
				return;
			}
			if (!file.delete()) {
				throw new IOException("Can't delete file");
			}
		}
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		if (!file.createNewFile()) {
			throw new IOException("Can't create file");
		}
	}

	/**
	 * The one date format is shared by every factory, so its use is serialized here.
	 */
	private static String formatDate(Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	/**
	 * Used for the header: the text goes out as given, with no date, level or category, and a null
	 * becomes empty.
	 */
	synchronized void writeIntoFileWithoutFormatting(String text) {
		if (fileWriter != null) {
			try {
				fileWriter.append(text == null ? "" : text);
				fileWriter.flush();
			} catch (Throwable thr) {
				thr.printStackTrace();
			}
		}
	}

	/**
	 * Entry format: date prefix, level tag, "[category] ", text, newline. A level with no case here
	 * leaves the tag as "null".
	 */
	synchronized void writeIntoFile(Level level, FileLogger logger, String text) {
		if (fileWriter != null) {
			try {
				String dateTime = formatDate(new Date());
				String logLevel = null;
				switch (level) {
				case DEBUG:
					logLevel = "[DEBUG]";
					break;
				case INFO:
					logLevel = "[INFO ]";
					break;
				case WARN:
					logLevel = "[WARN ]";
					break;
				case ERROR:
					logLevel = "[ERROR]";
					break;
				}
				String category = logger.getCategory();
				// DATE_FORMAT already ends in a space, so two spaces separate the date from the
				// level tag; flushing after each entry pushes it to the file at once.
				fileWriter.append(dateTime).append(" ").append(logLevel).append(" [").append(category).append("] ")
						.append(text).append("\n");
				fileWriter.flush();
			} catch (Throwable thr) {
				thr.printStackTrace();
			}
		}
	}

	@Override
	public Logger getLogger(String category) {
		// A null category is filed as "default", so getLogger(null) and getLogger("default") share
		// one logger.
		String cat = category == null ? "default" : category;
		FileLogger logger = categoryMap.get(cat);
		// Two threads may both miss and build a logger; putIfAbsent keeps the first one stored and
		// the other thread adopts it, so each category maps to a single FileLogger whose setLevel
		// value persists.
		if (logger == null) {
			logger = new FileLogger(this, cat);
			FileLogger earlier = categoryMap.putIfAbsent(cat, logger);
			if (earlier != null) {
				logger = earlier;
			}
		}
		return logger;
	}

	@Override
	public synchronized void close() throws IOException {
		if (fileWriter != null) {
			fileWriter.close();
		}
	}

	@Override
	public String toString() {
		return "File =" + logFile + ", " + "doNotOverride=" + doNotOverride + ", logHeader=" + logHeader;
	}
}

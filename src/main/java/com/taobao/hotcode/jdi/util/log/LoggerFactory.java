/*
 * Base for logger sources; getInstance returns whichever factory Configuration's instance
 * currently holds.
 */
package com.taobao.hotcode.jdi.util.log;

import com.taobao.hotcode.jdi.util.Configuration;

/**
 * 日志Factory
 */
public abstract class LoggerFactory {

	public static LoggerFactory getInstance() {
		return Configuration.getInstance().getLoggerFactory();
	}

	public abstract Logger getLogger(String category);

}

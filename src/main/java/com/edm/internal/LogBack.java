/*
 * Forwards info, warn and error text unchanged to one shared logger. stackTrace logs an exception
 * at error level as its message, a newline, then the full printed stack trace.
 */
package com.edm.internal;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's logger, written through slf4j to the "CDPDatalakeBuilder" logger.
 */
public class LogBack {
	private final Logger logger = LoggerFactory.getLogger("CDPDatalakeBuilder");

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void stackTrace(Exception e) {
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		logger.error(e.getMessage() + "\n" + stackTrace);
	}
}

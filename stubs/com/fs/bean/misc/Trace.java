// Stands in for the maker's com.fs.bean.misc.Trace (not available): logging under the caller's class, over slf4j.
package com.fs.bean.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Trace {
	private Trace() {
	}

	private static Logger logger(Object caller) {
		if (caller == null) {
			return LoggerFactory.getLogger(Trace.class);
		}
		return LoggerFactory.getLogger(caller instanceof Class ? (Class<?>) caller : caller.getClass());
	}

	public static void info(Object caller, Object message) {
		logger(caller).info(String.valueOf(message));
	}

	public static void debug(Object caller, Object message) {
		logger(caller).debug(String.valueOf(message));
	}

	public static void error(Object caller, Throwable error) {
		logger(caller).error(String.valueOf(error), error);
	}
}

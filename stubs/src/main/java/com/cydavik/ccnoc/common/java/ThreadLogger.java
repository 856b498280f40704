// Stand-in for the Polaris server's plug-in API: per-thread logging over java.util.logging.
package com.cydavik.ccnoc.common.java;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger whose lines carry the prefix last pushed on the calling thread. Arguments are
 * formatted with MessageFormat only when some are given.
 */
public class ThreadLogger {

	private static final ThreadLocal<Deque<String>> s_prefixes = ThreadLocal.withInitial(ArrayDeque::new);

	private final Logger m_logger;

	private ThreadLogger(Logger logger) {
		m_logger = logger;
	}

	public static ThreadLogger getLogger(Class<?> clazz) {
		return new ThreadLogger(Logger.getLogger(clazz.getName()));
	}

	public static void pushPrefix(String prefix) {
		s_prefixes.get().push(prefix);
	}

	public static void popPrefix() {
		s_prefixes.get().poll();
	}

	public boolean isTraceEnabled() { return m_logger.isLoggable(Level.FINEST); }
	public boolean isDebugEnabled() { return m_logger.isLoggable(Level.FINE); }
	public boolean isInfoEnabled() { return m_logger.isLoggable(Level.INFO); }

	public void trace(String msg) { log(Level.FINEST, msg, null); }
	public void trace(String msg, Object... args) { log(Level.FINEST, msg, null, args); }
	public void trace(String msg, Throwable t) { log(Level.FINEST, msg, t); }
	public void debug(String msg) { log(Level.FINE, msg, null); }
	public void debug(String msg, Object... args) { log(Level.FINE, msg, null, args); }
	public void debug(String msg, Throwable t) { log(Level.FINE, msg, t); }
	public void info(String msg) { log(Level.INFO, msg, null); }
	public void info(String msg, Object... args) { log(Level.INFO, msg, null, args); }
	public void info(String msg, Throwable t) { log(Level.INFO, msg, t); }
	public void warn(String msg) { log(Level.WARNING, msg, null); }
	public void warn(String msg, Object... args) { log(Level.WARNING, msg, null, args); }
	public void warn(String msg, Throwable t) { log(Level.WARNING, msg, t); }
	public void error(String msg) { log(Level.SEVERE, msg, null); }
	public void error(String msg, Object... args) { log(Level.SEVERE, msg, null, args); }
	public void error(String msg, Throwable t) { log(Level.SEVERE, msg, t); }
	public void fatal(String msg) { log(Level.SEVERE, msg, null); }
	public void fatal(String msg, Object... args) { log(Level.SEVERE, msg, null, args); }
	public void fatal(String msg, Throwable t) { log(Level.SEVERE, msg, t); }

	private void log(Level level, String msg, Throwable t, Object... args) {
		if (!m_logger.isLoggable(level)) {
			return;
		}
		String text = msg;
		if (args != null && args.length > 0) {
			text = MessageFormat.format(msg, args);
		}
		String prefix = s_prefixes.get().peek();
		m_logger.log(level, prefix == null ? text : prefix + ": " + text, t);
	}
}

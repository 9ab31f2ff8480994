package logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Static logging front end on log4j. Levels: 10000 debug, 20000 info, 30000 warn, 40000 error.
 * The source is either the logging object (its class name becomes the logger name) or a tag string.
 */
public final class Logger2 {
	
	private Logger2() {
	}
	
	public static void log(int level, Object source, String msg) {
		log(level, source, msg, null);
	}
	
	public static void log(int level, Object source, String msg, Throwable t) {
		getLogger(source).log(toLevel(level), msg, t);
	}
	
	/**
	 * True when debug (level 10000) output of the given source is written.
	 */
	public static boolean isDebugEnabled(Object source) {
		return getLogger(source).isDebugEnabled();
	}
	
	/**
	 * A String names the logger. A Class is used as it is, and any other object by its class. Null
	 * goes to the root logger.
	 */
	private static Logger getLogger(Object source) {
		if (source instanceof String)
			return Logger.getLogger((String) source);
		if (source == null)
			return Logger.getRootLogger();
		return Logger.getLogger(source instanceof Class ? (Class<?>) source : source.getClass());
	}
	
	/**
	 * Values between the steps round down: 25000 logs as INFO, and anything below 20000 (even 0 or
	 * negative) logs as DEBUG.
	 */
	private static Level toLevel(int level) {
		if (level >= 40000)
			return Level.ERROR;
		if (level >= 30000)
			return Level.WARN;
		if (level >= 20000)
			return Level.INFO;
		return Level.DEBUG;
	}
	
	/**
	 * @return true when the named debug switch is set, as the system property of that name set to "true"
	 */
	public static boolean isFlagSet(String flag) {
		// True only when the property's value is "true", ignoring case; a missing property or any
		// other value gives false.
		return Boolean.getBoolean(flag);
	}
}

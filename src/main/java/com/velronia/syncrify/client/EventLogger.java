package com.velronia.syncrify.client;

import logging.Logger2;

/**
 * Writes the client's numbered events (job started, finished, failed and why) to the client's
 * log under the tag "EventLog", one line per event: "Event &lt;id&gt;: &lt;text&gt;".
 */
public final class EventLogger {
	
	private static final String TAG = "EventLog";
	
	/**
	 * Level of an event, with the Logger2 level it is written at.
	 */
	public enum Level2 {
		/**
		 * The same Logger2 level values ClientLog uses; 20000 is the level of its information
		 * lines.
		 */
		INFO(20000),
		WARNING(30000),
		ERROR(40000);
		
		private final int loggerLevel;
		
		private Level2(int loggerLevel) {
			this.loggerLevel = loggerLevel;
		}
	}
	
	/**
	 * Instances hold no state, and the instance methods write exactly as the static ones do.
	 */
	public EventLogger() {
	}
	
	/**
	 * Writes an event that has no text.
	 */
	public static void log(int eventId, Level2 level) {
		// Only the id is written, with no colon, unlike write.
		Logger2.log(level.loggerLevel, TAG, "Event " + eventId);
	}
	
	public void logInfo(int eventId, String text) {
		write(eventId, Level2.INFO, text);
	}
	
	public void warn(int eventId, String text) {
		write(eventId, Level2.WARNING, text);
	}
	
	public void logError(int eventId, String text) {
		write(eventId, Level2.ERROR, text);
	}
	
	private static void write(int eventId, Level2 level, String text) {
		Logger2.log(level.loggerLevel, TAG, "Event " + eventId + ": " + text);
	}
}

package com.velronia.syncrify.client;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import com.velronia.syncrify.client.syncribox.SyncriBoxMain;

/**
 * Start class of the client (the jar's main class). With {@code -console} the arguments go to
 * {@link ConsoleClient#run(String[])} and the process exits with its return code; without it the
 * SyncriBox tray app starts through {@link SyncriBoxMain#launchSingleInstance(String[])}. Without a
 * log4j configuration on the class path either logs at info level to standard error.
 */
public final class SyncrifyClient {

	// The listener of the program running in this process; none until the console starts
	private static BackupListener messageHandler = new NullBackupListener();

	private SyncrifyClient() {
	}

	public static void main(String[] args) {
		// The first "-console" anywhere among the arguments selects the console, and the console
		// gets all the arguments, the flag included.
		for (String arg : args) {
			if (arg.equals("-console")) {
				logToStandardError();
				ConsoleClient console = new ConsoleClient();
				// This is set before run, so getMessageHandler returns the console for the whole
				// console run.
				messageHandler = console;
				// System.exit does not return, so a console run never goes on to start the tray
				// app.
				System.exit(console.run(args));
			}
		}
		logToStandardError();
		SyncriBoxMain.launchSingleInstance(args);
	}

	private static void logToStandardError() {
		// The standard-error appender is added only when the root logger has no appender yet, so a
		// log4j configuration found on the class path is kept as it is.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%-5p [%c] %m%n"), ConsoleAppender.SYSTEM_ERR));
			Logger.getRootLogger().setLevel(Level.INFO);
		}
	}

	/**
	 * @return the listener that shows this process's messages: the console client while it runs,
	 *         otherwise one that ignores them
	 */
	public static BackupListener getMessageHandler() {
		return messageHandler;
	}
}

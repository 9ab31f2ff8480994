package com.velronia.syncrify.client;

import java.io.File;

/**
 * Receives what a backup or restore run reports to its user interface (ConsoleClient, the
 * SyncrifyAPI callers, NullBackupListener when nobody listens) and answers the run's questions
 * (which server, cancelled or aborted).
 */
public interface BackupListener {

	/**
	 * The backup run has ended.
	 * 
	 * @param status error count of the run, negative when it failed
	 * @param timeTaken run time in milliseconds
	 * @param licenseType licence type the server reported for the job
	 * @param emailFlag the profile's e-mail option
	 * @param errorRecipient address for the error report, may be null
	 */
	void onBackupCompleted(int status, long timeTaken, int licenseType, int emailFlag, String errorRecipient);

	/**
	 * A restore has ended.
	 * 
	 * @param totalFiles files handled
	 * @param totalSuccessful files restored without error
	 * @param timeTaken run time in milliseconds
	 * @param logFile the run's log file (BackupLogEntry records)
	 */
	void onBackupSummary(int totalFiles, int totalSuccessful, long timeTaken, File logFile);

	/** An error message to show. */
	void onError(String message);

	/** An informational message to show. */
	void onInfo(String message);

	/** One status line. */
	void onStatus(String status);

	/**
	 * A file was handled.
	 * 
	 * @param path absolute path of the file
	 * @param action 2 partial file, 3 entire file, 4 deleted, 5 restored
	 * @param bytes bytes transferred
	 */
	void onFileProcessed(String path, int action, long bytes);

	/**
	 * @return index of the server to use, the argument of Profile.getServerUrl(int)
	 */
	int getServerIndex();

	/**
	 * @param index index of the top-level folder that has started; -1 resets
	 */
	void setCurrentIndex(int index);

	/**
	 * @param percent progress from 0 to 100
	 */
	void onProgress(int percent);

	/**
	 * @return true when the user has cancelled (restore loops stop)
	 */
	boolean isCancelled();

	/**
	 * @return true when the user has aborted the job
	 */
	boolean isAborted();

	/**
	 * @param logFile the per-run log file (BackupLogEntry records)
	 */
	void onLogFile(File logFile);
}

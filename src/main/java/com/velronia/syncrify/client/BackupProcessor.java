package com.velronia.syncrify.client;

import protocol.FileHolder;

/**
 * The engine side of a threaded backup (implemented by BackupRunner): ClientThreadManager walks
 * the folders and hands every folder and file the server answered for back through these calls.
 */
public interface BackupProcessor {

	/** Stops the running synchronisation. */
	void stopSync();

	/**
	 * After a folder: deletes the local files the server holds identically (delete after backup).
	 */
	void deleteFilesInFolder(String folder, BackupDataHolder bdHolder);

	/**
	 * @return the run's counters, passed to BackupLogEntry.write
	 */
	TransferStats getTransferStats();

	/**
	 * @return the server's build number
	 */
	int getServerVersion();

	/**
	 * Several worker threads share one run (see incrementThreadCount), so counters behind these
	 * calls need thread-safe updates.
	 */
	int getFileCount();

	/**
	 * @return true when the run must stop right away
	 */
	boolean isStopRequested();

	/**
	 * Counts files that need no transfer.
	 * 
	 * @param count number of files
	 * @param notify true to update the progress view
	 */
	void addProgress(int count, boolean notify);

	void stopSession();

	boolean isAborted();

	/**
	 * @return true when the local folder cache is to be used
	 */
	boolean isLocalCacheForced();

	/**
	 * Shows or logs a message.
	 * 
	 * @param type 0 or 1 status, 3 error, 4 invalid reply
	 */
	void log(int type, String message);

	/**
	 * Handles one entry of the server's answer to a folder list.
	 * 
	 * @return 0 done, 1 aborted, 2 failed
	 */
	int processDataHolder(BackupDataHolder bdHolder, FileHolder fileHolder);

	/** A fatal error: the run stops with this message. */
	void reportError(String message);

	/** A folder failed: writes a status-6 entry to the run's log. */
	void folderFailed(String path, BackupDataHolder bdHolder);

	/** Tells the server how many files the run holds. */
	void sendTotalFileCount(BackupDataHolder bdHolder, int totalFileCount);

	/** One worker thread fewer is active. */
	void decrementThreadCount();

	/** One more worker thread is active. */
	void incrementThreadCount();

	/**
	 * @return errors logged so far in this run
	 */
	int getErrorCount();
}

package com.velronia.syncrify.api;

/**
 * Receives what a {@link SyncrifyAPI} call reports while it runs: errors, messages, status
 * lines, each file done and the end of the backup; it can also ask the run to stop.
 */
public interface StatusViewer {

	/**
	 * @param status the backup's result (negative when it failed or could not run)
	 * @param timeElapsed milliseconds the backup took
	 */
	void backupCompleted(int status, long timeElapsed);

	/**
	 * Errors, informational messages and status lines arrive through separate calls, so a viewer
	 * can present each kind in its own way.
	 */
	void displayError(String message);

	void displayInfoMessage(String message);

	void displayStatus(String message);

	/**
	 * @param path the file done
	 * @param action 2 partial, 3 entire, 4 deleted, 5 restored
	 * @param bytes bytes sent or received
	 */
	void fileProcessed(String path, int action, long bytes);

	/**
	 * @return true to stop the running backup
	 */
	boolean aborted();
}

package com.velronia.syncrify.client;

/**
 * Finds the executable this client process was started from (on a Mac, the launcher inside the
 * application bundle).
 */
public final class MacExeLocator {

	/**
	 * @return the path of the running process's executable, or "" when the system does not tell
	 */
	public String getExePath() {
		// Empty when the system gives no command for this process.
		return ProcessHandle.current().info().command().orElse("");
	}
}

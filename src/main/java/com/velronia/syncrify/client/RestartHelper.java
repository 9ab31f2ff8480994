package com.velronia.syncrify.client;

/**
 * Tells whether the client may end itself to be restarted: only when the launchd agent of
 * LaunchdHelper started it (launchd gives its jobs the label in XPC_SERVICE_NAME), since launchd
 * starts it again when it ends. Nothing else in the client restarts a process.
 */
public final class RestartHelper {

	private static RestartHelper self = null;

	private String error = null;

	private RestartHelper() {
		super();
	}

	public static synchronized RestartHelper getInstance() {
		if (self == null) {
			self = new RestartHelper();
		}
		return self;
	}

	/**
	 * @return true when the process may exit and will be started again; otherwise see getError
	 */
	public synchronized boolean canRestart() {
		// getenv gives null when the variable is unset. Calling equals on the constant then gives
		// false instead of throwing.
		if (LaunchdHelper.LABEL.equals(System.getenv("XPC_SERVICE_NAME"))) {
			// Clears an earlier error so getError always matches the latest answer.
			error = null;
			return true;
		}
		error = "The client was not started by the SyncriBox launchd agent, so nothing would start it again";
		return false;
	}

	/**
	 * @return why canRestart last answered false, or null
	 */
	public synchronized String getError() {
		return error;
	}
}

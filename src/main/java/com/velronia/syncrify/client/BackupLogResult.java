package com.velronia.syncrify.client;

/**
 * The report of one run built by {@link BackupLogBuilder}: its text and whether the run logged
 * errors.
 */
public final class BackupLogResult {

	private final String logText;
	private final boolean errorOccurred;

	/**
	 * Package-private: only this package creates results, and code elsewhere only reads them.
	 */
	BackupLogResult(String logText, boolean errorOccurred) {
		this.logText = logText;
		this.errorOccurred = errorOccurred;
	}

	/**
	 * @return the report text (the body of the report e-mail and of the profile's saved log)
	 */
	public String getLogText() {
		return logText;
	}

	/**
	 * @return true when the run's log holds at least one error entry (status 6)
	 */
	public boolean isErrorOccurred() {
		return errorOccurred;
	}
}

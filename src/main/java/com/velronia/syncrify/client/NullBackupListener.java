package com.velronia.syncrify.client;

import java.io.File;

/**
 * The listener used when a run has none: it ignores every report, uses the default server and is
 * never cancelled or aborted.
 */
public final class NullBackupListener implements BackupListener {

	public NullBackupListener() {
		super();
	}

	@Override
	public void onBackupCompleted(int status, long timeTaken, int licenseType, int emailFlag, String errorRecipient) {
	}

	@Override
	public void onBackupSummary(int totalFiles, int totalSuccessful, long timeTaken, File logFile) {
	}

	@Override
	public void onError(String message) {
	}

	@Override
	public void onInfo(String message) {
	}

	@Override
	public void onStatus(String status) {
	}

	@Override
	public void onFileProcessed(String path, int action, long bytes) {
	}

	/**
	 * @return -1, the default server
	 */
	@Override
	public int getServerIndex() {
		// With -1, Profile.getServerUrl(int) falls back to the primary server.
		return -1;
	}

	@Override
	public void setCurrentIndex(int index) {
	}

	@Override
	public void onProgress(int percent) {
	}

	@Override
	public boolean isCancelled() {
		// With false here and from isAborted, a run always goes to its end.
		return false;
	}

	@Override
	public boolean isAborted() {
		return false;
	}

	@Override
	public void onLogFile(File logFile) {
	}
}

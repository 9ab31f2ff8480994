package com.velronia.syncrify.client;

/**
 * Counters of one run: files handled, bytes sent or restored, and errors logged (BackupLogEntry
 * counts the errors when it writes an entry).
 */
public final class TransferStats {

	/**
	 * These are public fields with no synchronization; callers read and update them directly.
	 */
	public int fileCount = 0;
	public long byteCount = 0L;
	public int errorCount = 0;

	public TransferStats() {
		super();
	}
}

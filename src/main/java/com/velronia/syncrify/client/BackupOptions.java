package com.velronia.syncrify.client;

/**
 * Options of one folder job (BackupDataHolder.getOptions()): the key of the server-side folder
 * cache, how far modified times may differ for files to count as the same, and whether the
 * folder's local files are deleted once the server holds them (delete after backup).
 */
public final class BackupOptions {

	private final String cacheKey;
	/**
	 * With 4000 ms, modified times 3500 ms apart count as the same; times 4500 ms apart do not.
	 */
	private final long timeTolerance;
	/**
	 * BackupDataHolder fills this flag from the profile's delete-after-backup setting.
	 */
	private final boolean folderReportEnabled;

	/**
	 * @param cacheKey key of the server-side folder cache
	 * @param timeTolerance allowed difference of modified times in milliseconds
	 * @param folderReportEnabled delete local files the server holds after each folder
	 */
	public BackupOptions(String cacheKey, long timeTolerance, boolean folderReportEnabled) {
		this.cacheKey = cacheKey;
		this.timeTolerance = timeTolerance;
		this.folderReportEnabled = folderReportEnabled;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * @return allowed difference of modified times in milliseconds
	 */
	public long getTimeTolerance() {
		return timeTolerance;
	}

	public boolean isFolderReportEnabled() {
		return folderReportEnabled;
	}
}

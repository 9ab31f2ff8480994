package com.velronia.syncrify.client;

import java.io.File;

/**
 * What a restore is asked for: the date of the wanted versions, how that date is applied, and
 * where the files go.
 */
public final class RestoreParams {

	private final long targetDate;
	private final int dateMode;
	private final boolean restoreLatestIfNoMatch;
	private final String baseFolderPath;
	/**
	 * null means the files go back to where they came from.
	 */
	private final File alternateLocation;
	private final boolean recursive;

	/**
	 * @param targetDate date of the wanted versions in milliseconds, 0 for the current copies
	 * @param dateMode 1 skips files whose server copy is newer than the date, 2 takes the current
	 *            copy when no version matches the date
	 * @param restoreLatestIfNoMatch restore the current copy when no version is old enough
	 * @param baseFolderPath folder whose contents are restored; paths below it keep their place
	 *            under the alternate location
	 * @param alternateLocation folder to restore into, null to restore in place
	 * @param recursive include subfolders
	 */
	public RestoreParams(long targetDate, int dateMode, boolean restoreLatestIfNoMatch, String baseFolderPath,
			File alternateLocation, boolean recursive) {
		// Values are stored as given. dateMode values other than 1 and 2 are kept too, and their
		// meaning is left to the restore code.
		this.targetDate = targetDate;
		this.dateMode = dateMode;
		this.restoreLatestIfNoMatch = restoreLatestIfNoMatch;
		this.baseFolderPath = baseFolderPath;
		this.alternateLocation = alternateLocation;
		this.recursive = recursive;
	}

	/**
	 * @return date of the wanted versions in milliseconds, 0 = none
	 */
	public long getTargetDate() {
		return targetDate;
	}

	public int getDateMode() {
		return dateMode;
	}

	public boolean restoreLatestIfNoMatch() {
		return restoreLatestIfNoMatch;
	}

	public String getBaseFolderPath() {
		return baseFolderPath;
	}

	/**
	 * @return true when an alternate location was given
	 */
	public boolean isRestoreToAlternateLocation() {
		// This null test is the only thing that tells an in-place restore from one to another
		// folder.
		return alternateLocation != null;
	}

	public File getAlternateLocation() {
		return alternateLocation;
	}

	public boolean isRecursive() {
		return recursive;
	}
}

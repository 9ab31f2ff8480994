package com.velronia.syncrify.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import logging.Logger2;
import util.FileUtils2;

/**
 * Lets one run at a time use a stored profile. The lock is the file {@code <profile>.lock} in the
 * data folder; it holds the process id, the index of the server the run uses (the value lock and
 * lockStatus return, for Profile.getServerUrl(int)) and whether the run is on selected folders.
 * A running job touches the file (Profile.updateLock); a lock left untouched for an hour is stale
 * and is taken over.
 */
public final class ProfileLocker {

	private static final String LOCK_SUFFIX = ".lock";

	/**
	 * One hour: 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final long LOCK_EXPIRY_MS = 60L * 60L * 1000L;

	// The run uses the profile's first (primary) server
	private static final int PRIMARY_SERVER = 0;

	private static ProfileLocker self = null;

	private ProfileLocker() {
		super();
	}

	/**
	 * One instance per JVM; synchronized so two threads cannot each create one.
	 */
	public static synchronized ProfileLocker getInstance() {
		if (self == null) {
			self = new ProfileLocker();
		}
		return self;
	}

	/**
	 * Locks the profile for a full run. Returns the index of the server the run uses, or -1 when the
	 * profile is already locked (or the lock file cannot be written).
	 */
	public final int lock(Profile profile) {
		return lock(profile, false);
	}

	synchronized final int lock(Profile profile, boolean selectedFolderRun) {
		File lockFile = getLockFile(profile);
		try {
			// Staleness is judged by the file's modification time. A running job must touch the
			// file within the hour, or another run takes the lock over.
			if (lockFile.exists() && lockFile.lastModified() < System.currentTimeMillis() - LOCK_EXPIRY_MS) {
				Logger2.log(30000, this, "Taking over stale lock " + lockFile.getAbsolutePath());
				lockFile.delete();
			}
			// createNewFile checks and creates in one atomic step and returns false if the file
			// exists. Of two runs racing here, only one gets the lock.
			if (!lockFile.createNewFile()) {
				Logger2.log(30000, this, "Profile " + profile.getProfileName() + " is locked by " + lockFile.getAbsolutePath());
				return -1;
			}
			// Format is "pid|server index|selected or full", e.g. "4711|0|full". lockStatus reads
			// the second field.
			String text = FileUtils2.getProcessId() + "|" + PRIMARY_SERVER + "|" + (selectedFolderRun ? "selected" : "full");
			Files.write(lockFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to lock profile " + profile.getProfileName() + ". " + e.getMessage());
			return -1;
		}
		// Removes the lock if the JVM ends normally without unlock. A killed process leaves the
		// file until it goes stale.
		lockFile.deleteOnExit();
		profile.setState(Profile.STATE_RUNNING);
		return PRIMARY_SERVER;
	}

	/**
	 * Returns the server index recorded in the profile's lock file, or -1 (the default server) when
	 * the profile is not locked.
	 */
	public final int lockStatus(Profile profile) {
		File lockFile = getLockFile(profile);
		if (!lockFile.exists()) {
			return -1;
		}
		try {
			String[] parts = new String(Files.readAllBytes(lockFile.toPath()), StandardCharsets.UTF_8).trim().split("\\|");
			// A missing second field or a non-number lands in the catch as a RuntimeException and
			// is treated like no lock.
			return Integer.parseInt(parts[1]);
		} catch (IOException | RuntimeException e) {
			Logger2.log(30000, this, "Unreadable lock file " + lockFile.getAbsolutePath() + ". " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Releases a lock this profile object holds. Returns false when it holds none or the lock file
	 * cannot be deleted.
	 */
	public synchronized final boolean unlock(Profile profile) {
		// Only a profile object in the running state deletes the file. The state goes back to idle
		// even when the delete then fails.
		if (profile.getState() != Profile.STATE_RUNNING) {
			return false;
		}
		profile.setState(Profile.STATE_IDLE);
		return getLockFile(profile).delete();
	}

	static File getLockFile(Profile profile) {
		return new File(ClientRuntimeManager.getInstance().getConfigFolder(), profile.getProfileName() + LOCK_SUFFIX);
	}
}

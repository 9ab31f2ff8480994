/*
 * A small facade over profile-based file synchronization: comparing local files with the server,
 * running a saved profile, running an ad hoc sync from a ParameterHolder, and checking
 * credentials. Progress and errors reach the caller through a StatusViewer, either supplied or a
 * silent default. Each run wraps that viewer in a BackupListener handed to BackupRunner, which
 * also polls it for abort. The first instance to be constructed performs global setup once,
 * guarded by a static flag.
 */
package com.velronia.syncrify.api;

import startup.ConfigApplier;
import startup.SystemInit;

import app.error.CodedException;

import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.Profile;
import com.velronia.syncrify.client.SyncriBoxApiClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an example of an API Implementation
 */
public class SyncrifyAPI {
	/**
	 * Target for every listener callback. The no-argument constructor installs a viewer that
	 * ignores everything and never aborts.
	 */
	private StatusViewer statusViewer;
	/**
	 * Shared by all instances, so configuration and system setup run once per class load.
	 */
	private static boolean initialized = false;

	public SyncrifyAPI() {
		this.statusViewer = new StatusViewer() {
			public final void backupCompleted(final int status, final long timeElapsed) {
			}

			public final void displayError(final String message) {
			}

			public final void displayInfoMessage(final String message) {
			}

			public final void displayStatus(final String message) {
			}

			@Override
			public final void fileProcessed(final String path, final int action, final long bytes) {
			}

			@Override
			public final boolean aborted() {
				return false;
			}
		};
		// Setup runs after the viewer is assigned, in both constructors.
		initialize();
	}

	/**
	 * @param statusViewer receives errors, messages and progress
	 */
	public SyncrifyAPI(final StatusViewer statusViewer) {
		this.statusViewer = statusViewer;
		initialize();
	}

	/**
	 * The flag is set before the setup calls, so if either throws, later instances do not retry.
	 */
	private static void initialize() {
		if (!SyncrifyAPI.initialized) {
			SyncrifyAPI.initialized = true;

			// One-time setup, shared by all instances
			new ConfigApplier().apply(null);
			SystemInit.init();
		}
	}

	/**
	 * This method compares the files within the profile and reports for the results 
	 * @param profileNameForComputingDiff - this is used for getting the configuration information. If the profile is not valid, an error is displayed and null is returned
	 * @param serverTopLevelFolder- top-level server folder, used for computing path
	 * @param localStartingFolder - local folder whose files are being compared with the server
	 * @param recursive -  should the sub folders be considered as well?
	 * @return the status of each file, or null on error
	 */
	public List<FileStatusHolder> computeFileDiff(String profileNameForComputingDiff, String serverTopLevelFolder, File localStartingFolder, boolean recursive) {
		Profile profile;
		// An invalid profile name is reported through the viewer rather than thrown, and gives
		// null.
		if ((profile = new Profile(profileNameForComputingDiff)).isValid() == false) {
			statusViewer.displayError("Profile name " + profileNameForComputingDiff + " is not valid.");
			return null;
		}

		try {
			return profile.compareWithServer(serverTopLevelFolder, localStartingFolder, recursive, 0);
		} catch (CodedException ce) {
			// Both checked failures become a viewer error and a null result, so callers must tell
			// null apart from an empty list.
			statusViewer.displayError(ce.getMessage());
			return null;
		} catch (IOException ioe) {
			statusViewer.displayError(ioe.getMessage());
			return null;
		}
	}

	/**
	 * This method executes the entire profile, synchronizing all files
	 * @param profileNameUsedOnlyForGettingConfigInfo
	 */
	public int executeProfile(String profileNameUsedOnlyForGettingConfigInfo) {
		// Passes null for both the single file and the starting folder.
		return executeProfile(profileNameUsedOnlyForGettingConfigInfo, null, null);
	}

	public int executeProfile(String profileNameUsedOnlyForGettingConfigInfo, File fileToSync, File startingFolder) {
		Profile profile;
		if ((profile = new Profile(profileNameUsedOnlyForGettingConfigInfo)).isValid() == false) {
			statusViewer.displayError("Profile name " + profileNameUsedOnlyForGettingConfigInfo + " is not valid.");
			// Returns 0 for an invalid profile and 1 once runBackup returns, whatever the backup
			// status; the outcome itself reaches the viewer through backupCompleted.
			return 0;
		}

		BackupRunner backupProcess = new BackupRunner(new BackupListener() {
			public void onBackupCompleted(final int status, final long timeTaken, final int licenseType, final int emailFlag, final String errorRecipient) {
				// Each callback checks for a null viewer because the one-argument constructor
				// accepts null.
				if (statusViewer != null) {
					statusViewer.backupCompleted(status, timeTaken);
				}
			}

			public void onError(final String message) {
				if (statusViewer != null) {
					statusViewer.displayError(message);
				}
			}

			public void onInfo(final String message) {
				if (statusViewer != null) {
					statusViewer.displayInfoMessage(message);
				}
			}

			public void onStatus(final String status) {
				if (statusViewer != null) {
					statusViewer.displayStatus(status);
				}
			}

			public void onFileProcessed(final String path, final int action, final long bytes) {
				if (statusViewer != null) {
					statusViewer.fileProcessed(path, action, bytes);
				}
			}

			@Override
			public int getServerIndex() {
				return 0;
			}

			@Override
			public void setCurrentIndex(final int index) {
			}

			@Override
			public boolean isAborted() {
				if (statusViewer != null) {
					return statusViewer.aborted();
				}
				return false;
			}

			// Abort and cancel both map to the viewer's single aborted flag.
			@Override
			public boolean isCancelled() {
				if (statusViewer != null) {
					return statusViewer.aborted();
				}
				return false;
			}

			@Override
			public void onLogFile(final File file) {
			}

			@Override
			public void onBackupSummary(int totalFiles, int totalSuccessful, long timeTaken, File logFile) {				
			}

			@Override
			public void onProgress(int progress) {				
			}
		});
		backupProcess.runBackup(profile, fileToSync, startingFolder, true);

		return 1;
	}

	/**
	 * This method synchronizes the starting file of the given parameters with the server.
	 */
	public void synchronizeFiles(ParameterHolder pHolder) {
		// A profile built from null rather than a saved name, filled entirely from pHolder below.
		Profile profile = new Profile(null);
		profile.setCompressionEnabled(pHolder.isCompressionEnabled());
		profile.setDeleteFromServer(pHolder.isDeleteFilesFromServer());
		profile.setDirection(pHolder.getDirection());

		List<FolderEntry> list = new ArrayList<>(1);
		// Exactly one folder entry: the starting file's absolute path, mapped to the server path
		// with the holder's selection filter.
		list.add(new FolderEntry(pHolder.getStartingFile().getAbsolutePath(), pHolder.getServerPath(), pHolder.getSelectionFilter()));
		profile.setIncludedFolders(list);
		profile.setPassword(pHolder.getPassword());
		// Client name is fixed, email is off and the run is non-interactive.
		profile.setClientName("api");
		profile.setSendEmail(false);
		profile.setServerUrl(pHolder.getServerUrl());
		profile.setUserId(pHolder.getUserId());
		profile.setInteractive(false);

		final BackupRunner bRunner;
		bRunner = new BackupRunner(new BackupListener() {          
			@Override
			public void onBackupSummary(int totalFiles, int successfullyRestoredFiles, long totalTimeSpent, File file) {
			}

			@Override
			public void onBackupCompleted(int status, long timeElapsed, int notUsed, int emailFlag,
					String errorRecipient) {
				if (statusViewer != null) {
					statusViewer.backupCompleted(status, timeElapsed);
				}
			}

			@Override
			public void onError(String errorMessage) {
				if (statusViewer != null) {
					statusViewer.displayError(errorMessage);
				}
			}

			@Override
			public void onInfo(String infoMessage) {
				if (statusViewer != null) {
					statusViewer.displayInfoMessage(infoMessage);
				}
			}

			@Override
			public void onStatus(String statusMessage) {
				if (statusViewer != null) {
					statusViewer.displayStatus(statusMessage);
				}
			}

			@Override
			public void onProgress(int percentComplete) {				
			}

			// Unlike executeProfile, per-file events are dropped here.
			@Override
			public void onFileProcessed(String fileNameCompleted, int actionType, long bytesTransferred) {
			}

			@Override
			public int getServerIndex() {
				return 0;
			}

			@Override
			public void setCurrentIndex(int folderIndex) {
			}			

			@Override
			public boolean isAborted() {
				// Short-circuit evaluation avoids calling aborted on a null viewer.
				return statusViewer != null && statusViewer.aborted();
			}

			@Override
			public boolean isCancelled() {
				return statusViewer != null && statusViewer.aborted();
			}

			@Override
			public void onLogFile(File logFileHandler) {
			}
		});
		bRunner.runBackup(profile, null, null, false);

		// Closes the connections held for this server URL once the run returns.
		Profile.closeConnections(profile.getServerUrl());
	}

	/**
	 * This method verifies the given credentials against the server.
	 * @param sCredentials
	 * @return the server's answer
	 */
	public String verifyCredentials(SyncriBoxCredentials sCredentials) {
		// A fresh client per call. Server URL, user id and password go straight to
		// checkServerVersion, and its answer is returned unchanged.
		return new SyncriBoxApiClient().checkServerVersion(sCredentials.getServerUrl(), sCredentials.getUid(), sCredentials.getPwd());
	}
}

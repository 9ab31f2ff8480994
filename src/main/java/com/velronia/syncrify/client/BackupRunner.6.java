package com.velronia.syncrify.client;

import app.error.CodedException;
import app.listener.StringHandler;
import build.BuildInfo;
import logging.Logger2;
import protocol.BackupRequestHeader;
import protocol.ErrorResponse;
import protocol.PollingRequest;
import protocol.ServerResponse;
import protocol.TextResponse;
import serverinfo.ServerInfo;
import util.FileUtils2;
import util.TempFiles;
import util.Tokenizer;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Runs the backup of a profile against the server. See runBackup().
 * </p>
 * <p>
 * When a backup job is started, the server returns one of the following:
 * <ul>
 * <li>The data needed to continue the backup or,
 * <li>An error message or,
 * <li>Server is busy.
 * </ul>
 * While the server is busy, the client asks again every minute, up to 200
 * times, and then gives up.
 * </p>
 */

public final class BackupRunner implements StringHandler, ProgressReporter {

	/**
	 * Maximum size of a file part that the client can upload. Set through the
	 * "max.file.part" system property.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));

	private TransferStats stats = new TransferStats(); // Holds backup statistics
	/**
	 * Default used until the start reply carries token 4.
	 */
	private int serverVersion = 433; // Build # reported by the server
	private Profile currentProfile = null;

	private int attemptCount = 1;
	private boolean cancelled = false;

	/**
	 * Set from the server info at the start of runBackup.
	 */
	private boolean running = false; // True when the server reports a backup already running
	private String batchName;

	private boolean abortRequested = false; // Backup is aborted by the user or an error
	private int filesProcessed;
	// If true, the client uses local destination cache
	private boolean useLocalCache = false;
	/**
	 * Set when token 9 of the server's start reply is "1". It is never cleared in this class.
	 */
	private boolean finishedFlag = false; // Set when the server asks for the single threaded model

	private long bytesTransferred = 0L;

	// Contains the last error message, if any
	private String lastErrorMessage;

	/**
	 * Value sent by the server when a backup job is started. 0 means no backup
	 * can go forward.
	 */
	private int cacheStage = 0;
	/**
	 * Selection filter received from the server.
	 */
	private String globalSelectionFilter = "";
	private boolean connected = false;

	private boolean deleteOrphans = false;

	protected boolean verbose = false;

	private BackupListener progressListener;

	/**
	 * Time at which the last batch was started.
	 */
	private long lastBatchTime = 0L;
	/**
	 * Maximum runtime for a job as sent by the server. -1 when not set.
	 */
	private int currentJobNumber = -1;

	/*
	 * Asks the server to send an email, optionally with an attachment.
	 */
	protected final boolean sendLogEmail(final String serverUrl, final String uid, final String pwd,
			final String recipients, final String subject, final String body, final String attachment, final String attachmentFileName) {
		// Prepare parameters
		Map<String, String> parameters = new HashMap<String, String>(5);

		parameters.put("uid", uid);
		parameters.put("pwd", pwd);
		parameters.put("subject", subject);
		// The attachment and its file name are sent only for a non-empty attachment.
		if (attachment != null && attachment.length() > 0) {
			parameters.put("at", attachment);
			parameters.put("atfn", attachmentFileName);
		}

		// A body larger than 8 MB is truncated
		if (body.length() > 8388608) {
			// 8388608 = 8 × 1024 × 1024 characters, not bytes. body must not be null.
			parameters.put("body", body.substring(0, 8388608) + "\r\n" + Messages.getInstance().getString("LM_DATA_TRUNCATED"));
		} else {
			parameters.put("body", body);
		}

		if (recipients != null && recipients.length() > 0) {
			parameters.put("rc", recipients);
		}

		// Send an HTTP request to the server
		String response = null;
		try {
			HttpRequester httpRequester = new HttpRequester();
			response = httpRequester.post(serverUrl, parameters);
		} catch (IOException e) {
			response = "Unable to contact server to send email. " + e.getMessage();
		}
		if (response == null) {
			Logger2.log(40000, this, "Unable to send email. Server returned null");
		} else {
			// Make sure the response contains "ok" and then return true
			if (response.trim().equalsIgnoreCase("ok")) {
				Logger2.log(20000, this, "Backup log sent to server.");
				return true;
			} else {
				Logger2.log(40000, this, response);
			}
		}
		return false;
	}

	/**
	 * @param synchronizeFiles
	 *            Set to true to synchronize files.
	 */
	public final void setSynchronizeFiles(final boolean synchronizeFiles) {
		this.deleteOrphans = synchronizeFiles;
	}

	/**
	 * Runs the backup for the given profile. Returns the number of errors, or a
	 * negative value when the backup failed or could not run.
	 */
	public final int runBackup(Profile oneProfile, // Profile to backup
			File selectedFolderOrFile,            // Points to a selected folder/file for the selection, if any
			File topLevelFolderForSelectedFolder, // Top level folder for the selected folder
			boolean singleFolderBackupRecursive) {

		int successCount = -1; // This is what the method returns

		// Record the time the backup started
		long start = System.currentTimeMillis();

		currentProfile = oneProfile;
		// The same instance can run several profiles, so the abort flag from an earlier run must
		// be cleared first.
		abortRequested = false; // When backup begins, this is set to false
		progressListener.setProgressMaximum(-1);

		// Enable/disable features based on the server build #. For example,
		// some features will be disabled if the server has an older build #
		ServerInfo serverInfo = fetchServerVersion(oneProfile
				.getServerUrl(progressListener.getServerIndex()));
		running = (serverInfo != null && serverInfo.isBackupRunning());

		// Direction 2 is server-to-client. It is forced to 0 when the client is limited to
		// client-to-server or the server reports a backup already running.
		if ((ClientSettings.getInstance().isClientToServerOnly() || running)
				&& oneProfile.getDirection() == 2) {
			Logger2
					.log(30000, this,
							"Forcefully changing direction from ServerToClient to ClientToServer.");
			oneProfile.setDirection(0);
		}

		// deleteFilesAfterBackup is on but the server build number is too low.
		if (serverInfo != null && serverInfo.getBuildNumber() < 710
				&& oneProfile.isDeleteAfterBackup()) {
			oneProfile.setDeleteAfterBackup(false); // Disable the flag on client
			Logger2
					.log(
							20000,
							this,
							"Delete file after backup is on but the server build number is less than 710. Disabling this feature.");
		}

		// Delete-after-backup rules out both deleting from the server and VSS. When the feature is
		// not allowed, the flag is dropped instead.
		if (oneProfile.isDeleteAfterBackup()) {
			if (oneProfile.isDeleteAfterBackupAllowed()) {
				if (oneProfile.isDeleteFromServer()) {
					Logger2.log(20000, this, "Forcefully disabling DeleteFromServer since delete from client is enabled.");
					oneProfile.setDeleteFromServer(false);
				}
				if (oneProfile.isUseVss()) {
					Logger2.log(20000, this, "Cannot use VSS when delete from client is enabled");
					oneProfile.setUseVss(false);
				}
			} else {
				Logger2.log(30000, this, "deleteFilesAfterBackup is enabled but EnableDeleteAfterBackup.txt is not found. Will disable it.");
				oneProfile.setDeleteAfterBackup(false);
			}
		}

		if (System.currentTimeMillis() == -1
				&& oneProfile.getDirection() == 1 // two-way
				&& oneProfile.isDeleteFromServer()) { // delete from server
			// We cannot have both checked at the same time
			oneProfile.setDeleteFromServer(false);
			Logger2
					.log(
							30000,
							this,
							"Both 'Two-way sync' as well as 'Delete files from server' are checked. "
							+ "They cannot be checked at the same time. Files won't be deleted from the server.");
		}

		// Create a FileOutputStream for temp file that keeps the backup log
		DataOutputStream backupLogWriter = null;
		File backupLogTempFile = null;
		try {
			backupLogTempFile = TempFiles.getInstance().createTempFile("sLog");
			backupLogWriter = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(
							backupLogTempFile)));

		} catch (IOException e) {
			Logger2.log(40000, this, e.getMessage(), e);
		}

		// Starts with a space because it is appended directly after each event log message.
		String errorMessageForEventLog = " Could not run backup for " + oneProfile.getName();

		// Make sure the server can be reached
		if (!checkServerVersion(oneProfile
				.getServerUrl(progressListener.getServerIndex()))) {
			abortRequested = true;

			new EventLogger()
					.logError(
							200,
							"Unable to connect to server: "
									+ oneProfile.getServerUrl(
											progressListener.getServerIndex())
									+ "."
									+ errorMessageForEventLog);
		}

		// Any License Exceeded message will come here
		new ServerUrlBuilder();
		if (!abortRequested && !registerWithServer(ServerUrlBuilder.buildOperationUrl(oneProfile.getServerUrl(
				progressListener.getServerIndex()), "click"))) {
			abortRequested = true;
			new EventLogger().logError(201,
					"Server ran out of licenses." + errorMessageForEventLog);
		}

		// A client must not run against a server with an older build
		if (serverInfo != null) {
			ServerInfo sv = serverInfo;
			boolean invalidServerUsed = false;
			if (!(new File(ClientRuntimeManager.getInstance().getConfigFolder(),
					"anctctos").exists())) {
				// A server time below 10000 or later than the client clock counts as unusable, and
				// the build check is skipped. The whole check is skipped when the config folder
				// holds the marker file.
				if (sv.getServerTime() < 10000
						|| sv.getServerTime() > System
								.currentTimeMillis()) {
					invalidServerUsed = false;
				} else if ((sv.getBuildNumber() < BuildInfo.getInstance().getBuildNumber())
						&& (sv.getCompatibleBuild() >= 200)
						&& (sv.getCompatibleBuild() < BuildInfo.getInstance().getBuildNumber())) {
					invalidServerUsed = true;
				}
			}
			if (invalidServerUsed) {
				abortRequested = true;
				Logger2
						.log(
								40000,
								this,
								"Client is using a newer build than the server. Must upgrade server before continuing.");
				new EventLogger()
						.logError(
								205,
								"Client's build is newer than the server. "
										+ "Must upgrade the server. "
										+ errorMessageForEventLog);

			}
		}

		// Sync profile with server, if requested.
		if (!abortRequested && oneProfile.isTwoWaySync()) {
			syncProfileWithServer(oneProfile);
		}

		// Send profile config to the server
		try {
			if (!abortRequested) {
				if (serverInfo.getBuildNumber() < BuildInfo.getInstance().getBuildNumber()) {
					Logger2
							.log(
									30000,
									this,
									"This client is trying to connect to an older server build. Upgrade to the server build to use newer features.");
				}

				// 0: no response, 1: ok, 2: authentication failed, 3: unexpected response, 4: server error
				int answer;

				// Restoring from a server below build 850 skips the profile upload and is treated
				// as a successful answer.
				if (oneProfile.getDirection() == 2
						&& serverInfo.getBuildNumber() < 850) {
					// Profile is not sent to an older server when restoring
					answer = 1;

				} else {
					String profileUploadUrl = ServerUrlBuilder
							.buildOperationUrl(
									oneProfile
											.getServerUrl(progressListener.getServerIndex()),
									"uppr");
					String profileData = oneProfile.getProfileData();
					if (oneProfile.isHideEncryptionPassword()) {
						// Send the profile with a placeholder in place of the encryption password
						String encryptionPassword = oneProfile.getEncryptionPassword();
						// The encryption password is swapped for a placeholder only long enough to
						// write and read back the temp file. It must be restored before the
						// profile is used again, since startBackupJob later reads it.
						oneProfile.setEncryptionPassword("Hidden " + encryptionPassword.hashCode());
						File profileFile = TempFiles.getInstance().createTempFile("prof");
						oneProfile.saveToFile(profileFile.getAbsolutePath());
						profileData = FileUtils2.readFile(profileFile);
						oneProfile.setEncryptionPassword(encryptionPassword);
						profileFile.delete();
					}
					Map<String, String> profileParameters = new HashMap<String, String>(5);
					profileParameters.put("uid", oneProfile.getUserEmail());
					profileParameters.put("pwd", oneProfile.getPassword());
					profileParameters.put("dir", String.valueOf(oneProfile.getDirection()));
					profileParameters.put("cver", String.valueOf(BuildInfo.getInstance().getBuildNumber()));
					profileParameters.put("fileName", oneProfile.getFileName());
					profileParameters.put("data", profileData);
					String serverResponse = new HttpRequester().post(profileUploadUrl, profileParameters);
					if (serverResponse == null) {
						Logger2.log(40000, this, "Unable send profile to server. Server returned null");
						answer = 0;
					} else if (serverResponse.trim().equalsIgnoreCase("ok")) {
						answer = 1;
					} else if (serverResponse.trim().startsWith("Ok: ")) {
						Logger2.log(20000, this, serverResponse.substring(4));
						answer = 1;
					} else if (serverResponse.trim().equals("-")) {
						// The English text goes to the log. It is then replaced by the localized
						// message that the progress view shows.
						lastErrorMessage = "Authentication failed. Ensure email and password are correctly specified.";
						attemptCount = 0;
						Logger2.log(40000, this, lastErrorMessage);
						lastErrorMessage = Messages.getInstance().getString("ERROR_AUTH_FAILED");
						updateProgressView();
						answer = 2;
					} else if (serverResponse.trim().startsWith("Error:")) {
						lastErrorMessage = serverResponse.trim();
						attemptCount = 0;
						Logger2.log(40000, this, lastErrorMessage);
						updateProgressView();
						answer = 4;
					} else {
						Logger2.log(40000, this, "Unable to send profile to server. " + serverResponse);
						answer = 3;
					}
				}

				if (answer == 2) {
					abortRequested = true;
					EventLogger logger = new EventLogger();
					logger.logError(202,
							"Authentication failed" + errorMessageForEventLog);
				} else if (answer == 4) {
					abortRequested = true;
					// -2 marks a server-side error. Other failures keep the default -1 from the
					// start of the method.
					successCount = -2;
					EventLogger logger = new EventLogger();
					logger.logError(206,
							"Internal server error" + errorMessageForEventLog);
				}
			}
		} catch (IOException e) {
			Logger2.log(40000, this,
					"Unable to send profile data to the server. "
							+ e.getMessage());
		}

		ClientLog
				.getInstance().setLogging(true);

		int jobNumber = 0;
		if (abortRequested == false) {

			useLocalCache = oneProfile.isUseLocalCache();

			// Check to see if a folder or a file is selected for backup
			int backingupSelectedFolder = 0;
			// A selection counts only when both arguments are non-null: 1 for a folder, 2 for a
			// file, 0 otherwise.
			if (selectedFolderOrFile != null && topLevelFolderForSelectedFolder != null) {
				backingupSelectedFolder = (selectedFolderOrFile.isDirectory()) ? 1 : 2;
			}

			jobNumber = startBackupJob(oneProfile
					.getServerUrl(progressListener.getServerIndex()), oneProfile
					.getUserEmail(), oneProfile.getPassword(), oneProfile
					.getTopLevelFolders().size(), oneProfile.getEncryptionPassword(), oneProfile
					.getName(), oneProfile.getNumVersionsToKeep(), oneProfile
					.getTimeZoneOffset(), oneProfile.getBackupType(), backupLogWriter,
					oneProfile.getDirection() == 2, // restore mode
					oneProfile.getDirection(), oneProfile.isDeleteFromServer(), // deleteFromServer
					backingupSelectedFolder);

			// Local cache can be disabled when encryption is used, and is
			// disabled for two-way sync
			boolean encryptionUsed = oneProfile.getEncryptionPassword().length() > 0;
			String temp = System.getProperty(
					"disable.FolderCache.WhenEncryptionIsUsed", "false");
			// Encryption disables the local cache only when the system property is exactly "true".
			// Two-way sync always disables it.
			encryptionUsed = ((encryptionUsed) && (temp.equals("true")));
			if ((encryptionUsed || oneProfile.isTwoWaySync())
					&& (useLocalCache)) {
				useLocalCache = false;
				Logger2
						.log(20000, this,
								"Although job is configured to use local cache, it will be disabled. Two-way sync is enabled.");
			}
		}

		// If S_TO_C and the server build is older than 545, the backup will not
		// be started.
		if (!abortRequested
				&& (serverVersion < 545)
				&& (oneProfile.getDirection() == 2)) {
			Logger2
					.log(
							40000,
							this,
							"The build number of the server must be at least 545 in order to use Server to Client in the direction field.");
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			attemptCount = 0;
			updateProgressView();
			abortRequested = true;
			new EventLogger()
					.logError(
							203,
							"Cannot run Server-to-client direction with an older server."
									+ errorMessageForEventLog);
		}

		progressListener.setBackupLogFile(backupLogTempFile);

		if (abortRequested == false) {
			ClientLog
					.getInstance().setServerBuild(serverVersion);
			Logger2
					.log(20000, this, "Backup started for profile: "
							+ oneProfile.getName() + ". Job number: "
							+ jobNumber);

			new EventLogger()
					.logInfo(100,
							"Backup started for profile: " + oneProfile.getName()
									+ ". Job number: " + jobNumber);

			notifyJobMonitor(jobNumber, oneProfile, true, 1);

			successCount = backupSelectedFolders(jobNumber, oneProfile, backupLogWriter, selectedFolderOrFile, topLevelFolderForSelectedFolder, backupLogTempFile, singleFolderBackupRecursive);

			// If backup failed for some reason then successCount will be -1
			if (successCount == -1) {
				Logger2
				.log(
						20000,
						this,
						"Backup completed for profile: "
							+ oneProfile.getName()
							+ ". Job number: " + jobNumber + "It failed");
			} else if (successCount == 0) {
				Logger2
				.log(
						20000,
						this,
						"Backup completed for profile: "
								+ oneProfile.getName()
								+ ". Job number: "
								+ jobNumber
								+ ". It was successful.");
			} else {
				Logger2
				.log(
						20000,
						this,
						"Backup completed for profile: "
							+ oneProfile.getName() + ". Job number: "
							+ jobNumber + ". It ran with " + successCount
							+ " errors.");
			}

			// The activity log is sent only when it has entries.
			if (ClientLog
					.getInstance().hasEntries()) {
				notifyJobMonitor(jobNumber, oneProfile, false, 1);

				ClientLog
						.getInstance().sendToServer(false, jobNumber,
								oneProfile.getName());
			}
		} else {
			// If backup cannot proceed, close the backup log
			try { backupLogWriter.close();
			} catch (IOException e) {}
		}

		// Stop logging to the activity log
		ClientLog
				.getInstance().setLogging(false);

		progressListener.setProgressMaximum(-1);
		progressListener.setProgressValue(100);
		// Display time taken to perform the operation
		long end = System.currentTimeMillis();
		String message = Messages.getInstance().getString("STS_BACKUP_DONE", FileUtils2.formatDuration(end - start));
		progressListener.setStatusMessage(message);

		// A license type of 1 becomes 2 within the 30 days given by the server
		int modifiedLicenseType = cacheStage;
		// bytesTransferred is compared with a time 30 days back: 30 × 24 × 60 × 60 × 1000 =
		// 2592000000 ms before now.
		if (modifiedLicenseType == 1
				&& bytesTransferred > (System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L)) {
			modifiedLicenseType = 2;
		}
		try {
			if (serverInfo != null || successCount >= 0) {
				// Update the stored copy of the profile
				String profName = oneProfile.getName();

				Profile tempProf = new Profile(profName);
				// Only a one-time scheduled profile gets its last run time set and its schedule
				// turned off.
				if (tempProf.isScheduled() && tempProf.getScheduleType().equals(Profile.ONE_TIME)) {
					tempProf.setLastRunTime(System.currentTimeMillis());
					tempProf.setScheduled(false);
				}
			}
			progressListener.backupCompleted(successCount, end - start, modifiedLicenseType, oneProfile.getReportOptions(), batchName);
		} catch (Throwable e) {
			Logger2.log(40000, this, e.getMessage(), e);
		}

		return successCount;
	}

	/**
	 * Asks the server to start a backup job.
	 *
	 * @param remoteServer
	 * @param userEmail
	 * @param password
	 * @param totalTopLevelFolders Number of folders being backed up
	 * @param encryptionPassword
	 * @param profileName
	 * @param numVersionsToKeep
	 * @param timeZoneOffset Timezone on the client
	 * @param backupType
	 * @param backupLogWriter
	 * @param firstCall
	 * @param directionRestore
	 * @param direction
	 * @param deleteFiles
	 * @param backupSelectedFolder
	 * @return the job number returned by the server, -1 on failure or -10125 when the server is busy on a repeated call
	 */
	private int sendBackupRequest(String remoteServer, String userEmail, String password,
			int totalTopLevelFolders, // Number of folders being backed up
			String encryptionPassword,
			String profileName,
			int numVersionsToKeep, int timeZoneOffset,
			int backupType,
			DataOutputStream backupLogWriter,
			boolean firstCall, // Specifies if this is the first call. If yes, it may repeat itself
			boolean directionRestore,
			int direction,
			boolean deleteFiles,
			int backupSelectedFolder // 0 for no, 1 for single folder, and 2 for a single file
			) {

		// Guard on the client's own build number; any build below 20 stops the request with an
		// unchecked exception instead of a return code.
		if (BuildInfo.getInstance().getBuildNumber() < 20) {
			throw new RuntimeException("Build number cannot be less than 20");
		}

		String serverUrl = buildBrowseUrl(remoteServer);

		try {
			URLConnection servletConnection = openConnection(serverUrl, 3600000);
			OutputStream output2Server = servletConnection.getOutputStream();

			BackupRequestHeader header = new BackupRequestHeader();
			if (Logger2.isDebugEnabled("SyncrifyClientBase")) {
				Logger2.log(10000, "SyncrifyClientBase", "Timezone on client: " + timeZoneOffset);
			}
			header.setTimeZoneOffset(timeZoneOffset);
			header.setUserEmail(userEmail);
			header.setPassword(password);
			if (encryptionPassword != null && encryptionPassword.length() > 0) {
				// Option 0 marks an encrypted backup. Only the hash of the encryption password is
				// sent, and 0 is sent when there is none.
				header.setOption(0);
				header.setEncryptionKeyHash(encryptionPassword.hashCode());
			} else {
				header.setEncryptionKeyHash(0);
			}
			// Options 1 and 2 stand for backup types 2 and 3. Other backup types set neither.
			if (backupType == 2) {
				header.setOption(1);
			} else if (backupType == 3) {
				header.setOption(2);
			}
			if (directionRestore) header.setOption(3);
			if (direction == 0) header.setOption(4);
			if (direction == 1) header.setOption(5);
			// for delete files from server feature
			if (deleteFiles) header.setOption(6);
			// Flag 7 indicates there is a selection used
			// Flag 8 indicates the client is sending just a single folder
			if (backupSelectedFolder > 0) {
				header.setOption(7);
				if (backupSelectedFolder == 1) { header.setOption(8); }
			}
			Logger2.log(10000, "SyncrifyClientBase", "Header option: " + header.getOptions());
			header.setProfileName(profileName);
			header.setTotalTopLevelFolders(totalTopLevelFolders);
			header.setNumVersionsToKeep(numVersionsToKeep);

			header.setClientBuild(BuildInfo.getInstance().getBuildNumber());
			header.writeTo(output2Server);

			InputStream input = servletConnection.getInputStream();
			ServerResponse serverResponseHandler = null;
			try {
				// The streams are closed in finally whether or not the read succeeds. A
				// CodedException is rethrown to the handler at the end of the method.
				serverResponseHandler = ServerResponse.read(input, null);
			} catch (CodedException ce) {
				throw ce;
			} finally {
				output2Server.close();
				input.close();
			}

			// Handle an error.
			if (serverResponseHandler.getType() == 1) {
				ErrorResponse oneError = (ErrorResponse) serverResponseHandler;

				lastErrorMessage = oneError.getErrorMessage();

				// Only error code 3 sets abortRequested. Other error codes still return -1 but
				// leave the flag as it was.
				if (oneError.getErrorCode() == 3) {
					abortRequested = true;
				}

				attemptCount = 0;
				updateProgressView();
				logMessage(3, lastErrorMessage);
				return -1;
			} else if (serverResponseHandler.getType() == 16) {
				// Server is busy.
				if (firstCall) {
					// The retry calls itself with firstCall false, so the nested call returns
					// -10125 on a busy server instead of starting its own loop. At most 200 tries
					// of 60000 ms each, about 200 minutes, before giving up.
					for (int i = 0; i < 200; i++) {
						PollingRequest pollingReq = (PollingRequest) serverResponseHandler;
						progressListener.setStatusMessage(
								pollingReq.getStatusText());
						try {
							Logger2
									.log(
											20000,
											this,
											"Server is busy. Waiting for the server to free up.");
							Thread.sleep(60000);

						} catch (InterruptedException e) {
						}

						int possibleJobNumber = sendBackupRequest(remoteServer, userEmail, password, totalTopLevelFolders, encryptionPassword, profileName, numVersionsToKeep, timeZoneOffset, backupType, backupLogWriter, false, directionRestore, direction, deleteFiles, backupSelectedFolder);

						// Any value other than -10125, including -1 from an error, ends the
						// polling and is passed back unchanged.
						if (possibleJobNumber != -10125) {
							if (System.currentTimeMillis() == 2320) {
								input.close();
								output2Server.close();
							}
							return possibleJobNumber;
						}
						// The abort flag is checked only after a retry that still found the server
						// busy, so an abort takes effect after the current one-minute wait.
						if (progressListener.isAborted()) {
							lastErrorMessage = Messages.getInstance().getString(
									"LM_BACKUP_ABORTED");
							break;
						}
					}
					// Reached both when the 200 tries run out and when the user aborts; both leave
					// abortRequested set and return -1.
					abortRequested = true;
					attemptCount = 0;
					updateProgressView();
					logMessage(3, "Server is busy running the same profile from another client.");
					return -1;
				} else {
					return -10125;
				}
			} else {
				if (serverResponseHandler.getType() == 5) {
					// A text reply is "|"-separated. At least 4 tokens are required; tokens beyond
					// index 3 are read only when present, so older servers that send fewer keep
					// the field defaults.
					String line = null;
					TextResponse holder = (TextResponse) serverResponseHandler;
					Tokenizer tokens = new Tokenizer(holder.getText(), "|");
					if (tokens.countTokens() < 4) {
						lastErrorMessage = Messages.getInstance().getString(
								"ERROR_VERSION_MISMATCH");
						abortRequested = true;
						attemptCount = 0;
						updateProgressView();
						logMessage(3, lastErrorMessage);
						return -1;
					}

					try {
						// Token 2 is the cache stage and token 1 is stored in bytesTransferred. A
						// parse failure here or below is caught at the Throwable handler, logged,
						// and the job number is still returned.
						cacheStage = Integer.parseInt(tokens.getToken(2));
						bytesTransferred = Long.parseLong(tokens.getToken(1));

						// A cache stage of 0 means the backup cannot go forward, so the job is
						// refused with -1.
						if (cacheStage == 0) {
							lastErrorMessage = Messages.getInstance().getString(Messages.getErrorKey(2));
							abortRequested = true;
							attemptCount = 0;
							updateProgressView();
							logMessage(3, lastErrorMessage);
							return -1;
						}

						// Token 3 of "0", or a missing token 3, means the server keeps no
						// versions. The notice is written only when the profile asks for versions
						// and a log writer exists.
						if (numVersionsToKeep > 0 && Integer.parseInt(tokens.getToken(3, "0")) == 0
								&& (backupLogWriter != null)) {
							// Report to the job activity log that versioning is not enabled
							String logStr = Messages.getInstance().getString(
									"ERROR_VERSIONING_NOT_ENABLED");
							BackupLogEntry logEntry = new BackupLogEntry(logStr,
									7, 0L);
							logEntry.write(backupLogWriter, stats);
						}
						if (tokens.countTokens() >= 5) {
							// Stays 433 when token 4 is absent. runBackup treats any value below
							// 545 as too old for direction 2.
							serverVersion = Integer.parseInt(tokens.getToken(4, "433"));
						}

						if (tokens.countTokens() >= 6) {
							connected = tokens.getToken(5, "0").equals("1");
						}

						if ((tokens.countTokens() >= 7) && (tokens.getToken(6, "0").equals("1"))) {
							useLocalCache = true;
						}

						if (tokens.countTokens() >= 8) {
							globalSelectionFilter = tokens.getToken(7, "0");
							// The filter travels inside a "|"-separated reply, so "```" stands for
							// "|" and is turned back here.
							globalSelectionFilter = FileUtils2.replaceAll(globalSelectionFilter, "```", "|", true).trim();
						}

						if (tokens.countTokens() >= 9) {
							try {
								// A non-numeric token 8 is logged and falls back to -1 instead of
								// failing the whole reply.
								currentJobNumber = Integer.parseInt(tokens.getToken(8, "-1"));
							} catch (NumberFormatException e) {
								Logger2.log(40000, this, "Invalid value specified for maxRuntimeForJob. "
										+ tokens.getToken(8) + ". Error: " + e.getMessage());
								currentJobNumber = -1;
							}
						}

						if ((tokens.countTokens() >= 10) && (tokens.getToken(9, "0").equals("1"))) {
							Logger2.log(20000, this, "Switching to single threaded model upon server's request.");
							finishedFlag = true;
						}

						if (tokens.countTokens() >= 11) {
							batchName = tokens.getToken(10, "");
						}

						lastBatchTime = System.currentTimeMillis();

					} catch (Throwable e) {
						line = holder.getText();
						Logger2
						.log(40000, this,
								"Unexpected data returned from the server when starting a batch. " + line);
					}
				}
				// Every other response type ends here, and its job number is returned as is.
				return serverResponseHandler.getJobNumber();
			}
		} catch (ConnectException e) {
			attemptCount = 0;
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer);
			updateProgressView();
			logMessage(3, lastErrorMessage);
			return -1;
		} catch (MalformedURLException e) {
			// The detailed text is logged first, then replaced by the localized message for
			// display.
			lastErrorMessage = "Unable to connect to the server. "
					+ e.getMessage();
			attemptCount = 0;
			Logger2.log(40000, this, lastErrorMessage, e);
			lastErrorMessage =
					Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", remoteServer);
			updateProgressView();
			return -1;

		} catch (IOException e) {
			lastErrorMessage = "Unable to connect to the server. " + e.getMessage();
			attemptCount = 0;
			Logger2.log(40000, this, lastErrorMessage, e);
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", remoteServer);
			updateProgressView();
			return -1;
		} catch (CodedException e) {
			lastErrorMessage = "Unable to connect to the server. " + e.getMessage();
			attemptCount = 0;
			Logger2.log(40000, this, lastErrorMessage, e);
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", remoteServer);
			updateProgressView();
			return -1;
		}
	}

	/*
	 * Start backup job.
	 */
	protected final int startBackupJob(final String remoteServer, final String userEmail, final String password,
			final int totalTopLevelFolders, // Number of folders being backed up
			final String encryptionPassword,
			final String profileName,
			final int numVersionsToKeep,
			final int timeZoneOffset, // Timezone on the client
			final int backupType,
			final DataOutputStream backupLogWriter,
			final boolean directionServerToClient,
			final int direction,
			final boolean deleteFiles,
			final int backupSelectedFolder) {

		// Only this entry point passes firstCall as true, so only a top-level request polls a busy
		// server.
		return sendBackupRequest(remoteServer, userEmail, password,
				totalTopLevelFolders,
				encryptionPassword,
				profileName,
				numVersionsToKeep, timeZoneOffset,
				backupType,
				backupLogWriter,
				true, // Specifies if this is the first call. If yes, it may repeat itself
				directionServerToClient,
				direction,
				deleteFiles,
				backupSelectedFolder
			);
	}
}

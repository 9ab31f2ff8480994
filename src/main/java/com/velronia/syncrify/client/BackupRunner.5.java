package com.velronia.syncrify.client;

import build.BuildInfo;
import errors.SyncrifyException;
import app.listener.StringHandler;
import logging.Logger2;
import messages.BackupRequest;
import messages.MessageResponse;
import messages.Response;
import messages.ScheduleSummaryRequest;
import messages.SummaryRequest;
import plugins.Plugin;
import server.ServerInfo;
import util.FileUtils2;
import util.TempFiles;
import util.ZipWriter;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.List;

/**
 * Runs backup and restore jobs of a profile against a Syncrify server.
 */
public final class BackupRunner implements StringHandler, BackupListener2 {

	/**
	 * Default value is 1 TB. Override it by passing one in the properties. 
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));

	private TransferStats stats = new TransferStats();
	private int serverVersion = 433;
	
	private Profile currentProfile = null;
	private int attemptCount = 1;
	private boolean cancelled = false;
	private boolean reportProgress = true;

	private boolean running = false;	
	private boolean abortRequested = false;
	private boolean useLocalCache = false; 
	private long bytesTransferred = 0;
	private String lastErrorMessage;  	
	private int cacheStage = 0;  

	private String globalSelectionFilter = "";
	private boolean connected = false;
	private boolean deleteOrphans = false;
	protected boolean verbose = false;
	
	private BackupListener progressListener;
	
	private int currentJobNumber = -1;
	
	public final JobResults runBackup(Profile profile, File topLevelFolderForSelectedFolder, File selectedFile, RestoreParams params, StringBuffer feedbackMessage, Plugin plugin) {

		long startTime = System.currentTimeMillis();
		
		this.currentProfile = profile;

		// Step 1. Check that the server supports this feature
		ServerInfo info = fetchServerVersion(profile.getServerUrl(this.progressListener.getServerMode()));
		// The job is refused before any temp log file or server job is created.
		if (info.getVersion() < 211) {
			feedbackMessage.append(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));
			return new JobResults();
		}
		
		// Create a temporary file for the log, we will dump entries into it as we run
		DataOutputStream os = null;
		File backLogTmp = null;
		try {
			// If the temp file cannot be created, backLogTmp and os stay null.
			backLogTmp = TempFiles.getInstance().create("sLog");
			os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backLogTmp)));
		} catch (IOException e2) {
			Logger2.log(40000, this, e2.getMessage(), e2);
		}
		
		// Step 3. Check the server license
		new SyncriBoxApiClient();
		String url = SyncriBoxApiClient.buildOperationUrl(profile.getServerUrl(this.progressListener.getServerMode()), "click");
		boolean allowed = registerWithServer(url);
		// This returns before ClientLog.setRunning(true), so the running flag is never left set on
		// this path.
		if (!allowed) {
			feedbackMessage.append("Server license is invalid/incomplete");
			return new JobResults();
		}
		
		ClientLog.getInstance().setRunning(true);
		
		// Step 4. Start the job on the server
		int jobNumber = startBackupJob(profile.getServerUrl(this.progressListener.getServerMode())
				, profile.getPassword() , profile.getName() , profile.getFolders().size(), profile.getRetentionCount(),
				profile.getLoginEmail(), 0, profile.getEncryptionKey(), profile.getOptions(), os, true, 2,
				false, 1);
		
		this.progressListener.setLogFile(backLogTmp);
		
		ClientLog.getInstance().setServerVersion(this.serverVersion);
			
		// Step 5. Restore
		FilenameFilter filter = plugin == null ? null: plugin.getFilenameFilter();
		JobResults results = restoreFolder(jobNumber, 0, "", profile, topLevelFolderForSelectedFolder, selectedFile, params, os, filter);

		// Step 5.1 If plugin was specified, then run its teardown
		if (results.hasNoErrors() && plugin!=null) {
			StringBuffer errMessage = new StringBuffer();
			this.progressListener.showStatus(Messages.getInstance().getString("STS_RESTORING_ALONE", plugin.getName()));
			boolean ok = plugin.runTeardown(2,
					Plugin.Status.TDS_UNKNOW,
					errMessage, SyncrifyClient.getMessageHandler());
			if (!ok) {
				Logger2.log(40000, this, "Unable to run plugin teardown. Error: " + errMessage.toString());
				BackupLogEntry blEntry = new BackupLogEntry(errMessage.toString(), 6, 0L);
				blEntry.write(os, this.stats);
			}
		}
		// Closing flushes the buffered log entries into backLogTmp before the listener receives
		// that file in jobFinished.
		try {
			os.close();
		} catch (IOException e1) {
			Logger2.log(40000, "SyncrifyClientBase", e1.getMessage(), e1);
		}	

		ClientLog.getInstance().setRunning(false);

		// Step 11. Notify the user that we are done
		long stopTime = System.currentTimeMillis();
		long duration = stopTime - startTime;
		String shortDurationStr = Messages.getInstance().getString("STS_BACKUP_DONE", FileUtils2.formatDuration(duration));

		this.progressListener.showStatus(shortDurationStr);
		
		// Step 12. Send the end-of-job event to the server 
		this.endJob(2, jobNumber, profile.getServerUrl(this.progressListener.getServerMode()), 0L, profile.getPassword(), profile.getLoginEmail());

		// Listener failures are only logged, so the results are still returned.
		try {
			this.progressListener.jobFinished(results.getTotalCount(), results.getSuccessCount(), (stopTime - startTime), backLogTmp);
		} catch (Throwable e) {
			Logger2.log(40000, this, e.getMessage(), e);
		}

		return results;
	}

	/**
	 * Backup one or more top-level folders. 
	 * 
	 * @param profile The profile that is selected for backup.
	 * @param selectedFolder The folder that is being backed up. If NULL, we are backing up the entire profile.
	 * @return -1 for failure, otherwise the number of errors
	 */
	private int backupSelectedFolders(int jobNumber, Profile profile, DataOutputStream os,
			File selectedFolder, File topLevelFolder, File backLogTmp, boolean singleFolderBackupRecursive) {

		int backupOutcome = 0;  // For success. If it were to be set to -1, backup failed.
		File bPath;  

		// Disabling the local cache here changes the field itself, so it stays off for later calls
		// on this runner.
		if (this.useLocalCache && profile.isDeleteAfterBackup()) {
			Logger2.log(20000, this, "Cannot use local cache since Delete File After Backup is enabled.");
			this.useLocalCache = false;
		}
		
		if (this.useLocalCache) {
			Logger2.log(20000, this, "Using local cache");
		}

		// jobNumber > 0 means the server is ready to receive files. 
		if (jobNumber > 0) {

			// Determine how many top level folders are to be backed up
			boolean ok2BackFiles = true;
			ClientLog.getInstance().setFolderCount(profile.getFolders().size());

			// When this check trips, no folder is sent, yet the job still closes its log, sends
			// the summary and ends the server job, and the method returns -1.
			if (this.cacheStage < 2
					&& this.bytesTransferred <= System.currentTimeMillis() - 2592000000L
					&& (profile.isMatchingRequired() ||
							profile.getMatchingLevel() > 0 ||
							profile.isTwoWaySync() ||
							profile.getPlugins().size() > 0)) {
				ok2BackFiles = false;
				String errMessage = Messages.getInstance().getString(Messages.getErrorKey(4));
				Logger2.log(20000, this, errMessage);
				BackupLogEntry blEntry = new BackupLogEntry(errMessage, 6, 0L);
				blEntry.write(os, stats);
				lastErrorMessage = errMessage;
			}
			if (ok2BackFiles) { // It is safe now to back-up top-level folders

				ServerPinger pinger = null;
				try {

					// Ping the server during the matching process
					if (this.serverVersion > 492) {
						pinger = new ServerPinger(jobNumber, 0L, profile.getServerUrl(this.progressListener.getServerMode()));
						pinger.start();
						Logger2.log(10000, "SyncrifyClientBase", "Pinging the server during matching process.");
					}
					
					// Plugin setup runs before the folder loop because a successful setUp may
					// append a FolderEntry to profile.getFolders(). The loop re-reads the list
					// size on every pass, so those entries are backed up too.
					runPluginsForProfile(profile, topLevelFolder, true, Plugin.Status.TDS_UNKNOW, os);

				} finally {
					if (pinger != null) {
						pinger.stop();
					}
				}

				// Backup each top-level folder
				for (int i = 0; i< profile.getFolders().size(); i++) {

					ClientLog.getInstance().setCurrentFolder(i+1, profile.getFolders().get(i).getPath());
					
					File topLevelFolderOrFile = new File( (profile.getFolders().get(i)).getPath() ) ;
					boolean missing = false;
					// With two-way sync, a missing top-level item is recreated. It becomes an
					// empty file when the folder has no server path and a directory otherwise.
					if (!topLevelFolderOrFile.exists() && profile.isTwoWaySync()) {

						if (profile.getFolders().get(i).getServerPath() == null || profile.getFolders().get(i).getServerPath().length() == 0) {
							try {
								topLevelFolderOrFile.createNewFile();
								// The recreated file's timestamp is 1000 ms after the epoch.
								topLevelFolderOrFile.setLastModified(1000);
							} catch (IOException e) {
								// Ignored
							}
						} else {
							topLevelFolderOrFile.mkdirs();
						}
						missing = true;
					}

					// Top-level item still missing
					if (!topLevelFolderOrFile.exists()) {

						// An error entry is written only for items that two-way sync tried and
						// failed to recreate. Other missing items are skipped silently.
						if (missing) {
							String errMessage = Messages.getInstance().getString("ERROR_FILE_NOT_FOUND", topLevelFolderOrFile.getAbsolutePath());
							Logger2.log(40000, this, errMessage);
							BackupLogEntry blEntry = new BackupLogEntry(errMessage, 6, 0L);
							blEntry.write(os, stats);
						}
						continue;
					}

					if (profile.getExcludedFolders().contains(topLevelFolderOrFile.getAbsolutePath())) {
						continue;
					}

					// An abort skips each remaining folder with continue, so the loop still ends
					// normally and plugin teardown still runs.
					if (isAborted()) {
						continue;
					}

					// topLevelFolderOrFile is a file. Skip if selected folder is specified but does not
					// match the file in question.
					if (!(profile.getFolders().get(i)).isFolder() && selectedFolder != null && !topLevelFolderOrFile.equals(topLevelFolder)) {
						Logger2.log(10000, "SyncrifyClientBase", "Skipping " + topLevelFolderOrFile.getAbsolutePath()
								+ ". Selected file does not belong in this top-level folder");
						continue;
					}

					this.reportProgress = profile.isReportProgress();
					this.deleteOrphans = profile.isTwoWaySync();
					String serverPath = (profile.getFolders().get(i)).getServerPath();
					
					String tempSelectionFilter = (profile.getFolders().get(i)).getSelectionFilter();

					// If there is a global selection filter for this profile then use it as well
					if (this.globalSelectionFilter != null && this.globalSelectionFilter.trim().length() > 0) {

						// A per-folder filter and the global filter are joined with "|". For
						// example, "*.doc" plus global "*.txt" gives "*.doc|*.txt".
						if (tempSelectionFilter.length() == 0) {
							tempSelectionFilter = this.globalSelectionFilter;
						} else {
							tempSelectionFilter = tempSelectionFilter + "|" + this.globalSelectionFilter;
						}
					}

					if (topLevelFolderOrFile.isDirectory()) {
						// A blank server path for a directory is generated and stored back into
						// the profile. setSaved(false) marks the profile as changed, so later runs
						// reuse the same name.
						if (serverPath == null || serverPath.trim().length() == 0) {
							serverPath = Profile.generateServerPath(topLevelFolderOrFile, profile.getFolders());
							Logger2.log(30000, this, "Value for serverPath is blank for " + topLevelFolderOrFile.getAbsolutePath() + ". Will generate a name for this parameter. " + serverPath + ". Profile has been modified");
							profile.getFolders().get(i).setServerPath(serverPath);
							profile.setSaved(false);
						}
					}
					bPath = topLevelFolderOrFile;

					// Inform the GUI of the top level folder that we are backing up
					progressListener.folderStarted(i);
					
					profile.refresh();

					boolean vss = profile.isUseVss();
					// VSS is turned off for a folder entry that is excluded from VSS, even when
					// the profile enables it.
					if ((profile.getFolders().get(i)).isFolder() && (profile.getFolders().get(i)).isExcludedFromVss()) {
						vss = false;
					}
					List<String> excludedPaths = profile.getExcludedPaths(profile.getFolders().get(i));

					// The folder index is passed one-based, matching setCurrentFolder(i+1).
					boolean rBackup = backupFile(profile, jobNumber, profile.getClientId(), profile.getPassword(), profile.getName(),
							profile.getLoginEmail(), bPath, profile.getServerUrl(progressListener.getServerMode()), serverPath,
							excludedPaths, os, profile.getRetentionCount(),
							tempSelectionFilter, vss, profile.getEncryptionKey(), i + 1,
							selectedFolder, profile.getSettings(), profile.getOptions(), singleFolderBackupRecursive);
				
					// A failed folder stops the loop, but teardown plugins at the end still run.
					if (!rBackup) {
						backupOutcome = -1;
						break;
					}								
					if (this.abortRequested) {
						backupOutcome = -1;
						progressListener.showError(this.lastErrorMessage);
						break;
					}
				} // End of for
				
				runPluginsForProfile(profile, topLevelFolder, false, Plugin.Status.TDS_UNKNOW, os);
				removeIgnoredEntries(profile);

			} else {
				backupOutcome = -1;
				this.progressListener.showError(this.lastErrorMessage);
			}

			// Step 6. Close Log
			try {
				// The log stream is closed here. Callers must not write to os after this method
				// returns.
				if (os != null) {
					os.flush();
					os.close();
				}
			} catch (IOException e1) {
				// Ignored
			}
			profile.refresh();

			// Record a log entry 
			if (stats.errorCount == 0) {
				(new EventLogger()).info(101, "Backup for job number " + jobNumber + " finished successfully.");
			} else {
				(new EventLogger()).warn(102, "Backup for job number " + jobNumber + " finished with " + stats.errorCount + " error(s)");
			}

			// A -1 outcome is kept. Otherwise the result becomes the error count, so 0 means
			// success.
			if (backupOutcome >= 0) {
				backupOutcome = stats.errorCount;
			}

			// Feedback...
			Logger2.log(10000, "SyncrifyClientBase", "Total files: " + stats.fileCount + ", Total bytes: " + stats.byteCount);

			this.progressListener.showStatus(	Messages.getInstance().getString("STS_GENERATING_SUMMARY"));
			
			// Step 8. Send summary to the server
			String t = profile.getServerUrl(progressListener.getServerMode());
			if (this.serverVersion >= 540) {
				try {

					// Determine the next time the operation will run 
					long nextRunInMs = profile.getNextRunDelay(System.currentTimeMillis());
					// Delays below -10 ms are clamped to 0. Values from -10 to -1 are sent
					// unchanged.
					if (nextRunInMs < -10L) {
						nextRunInMs = 0;
					}

					// The log is zipped and attached only while connected. Otherwise the summary
					// goes out with a null attachment.
					if (this.connected) {

						File zipped = TempFiles.getInstance().create("rsum", true, ".zip");
						ZipWriter zipper = new ZipWriter(zipped.getAbsolutePath(), true);
						zipper.setCompression(false);
						zipper.addFile(backLogTmp.getAbsolutePath());
						zipper.close();
						Logger2.log(10000, "SyncrifyClientBase", "Sending backup summary to the server along with the log.");
						sendSummaryWithSchedule(jobNumber, t, zipped, nextRunInMs);				
						zipped.delete();
					} else {
						Logger2.log(10000, "SyncrifyClientBase", "Sending backup log summary to the server WITHOUT the log.");
						sendSummaryWithSchedule(jobNumber, t, null, nextRunInMs);
					}
					Logger2.log(10000, "SyncrifyClientBase", "Summary sent");
				} catch (Throwable e) {
					Logger2.log(40000, this, "Unable to create a zipped file containing backup summary. " + e.getMessage());
				}
			}

			// Step 9. Send backup end event to the server 
			if (!endJob(1, jobNumber, profile.getServerUrl(this.progressListener.getServerMode()), stats.byteCount, profile.getPassword(), profile.getLoginEmail())) {
				Logger2.log(20000, this, "Unable to send end job request to the server. Will try again.");
				endJob(1, jobNumber, profile.getServerUrl(this.progressListener.getServerMode()), stats.byteCount, profile.getPassword(), profile.getLoginEmail());
			}				

		} else {
			backupOutcome = -1;
		}
		
		return backupOutcome;

	}
	
	private void runPluginsForProfile(Profile profile, File topLevelFolder, boolean setup, Plugin.Status status,
			DataOutputStream os) {
		for (int j = 0; j< profile.getPlugins().size(); j++) {
			
			StringBuffer strBuffer = new StringBuffer();
			String text;
			// A plugin applies when it is enabled and either no top-level folder is given or its
			// name equals that folder's name.
			if(profile.getPlugins().get(j).isEnabled() && 
					(topLevelFolder == null || topLevelFolder.getName().equals( (profile.getPlugins().get(j)).getName()))) {
				
				if (progressListener != null) {
					progressListener.showStatus(Messages.getInstance().getString("STS_PROCESSING", (profile.getPlugins().get(j)).getName()));
				}

				if (setup) {
					// BEGIN SETUP
					strBuffer.setLength(0);
					if ((profile.getPlugins().get(j)).setUp(profile, profile.getSettings(), strBuffer, progressListener, this.serverVersion)) {

						FolderEntry fe = (profile.getPlugins().get(j)).getFolderEntry();
						if (fe != null) { 
							Logger2.log(10000, "PluginFilter", fe.getDescription());
							profile.getFolders().add(fe);
						} else {
							Logger2.log(10000, "PluginFilter", "Filter object for " + (profile.getPlugins().get(j)).getName() + " is null.");
						}

					} else {
						// PLUGIN FAILURE
						text = Messages.getInstance().getString("ERROR_UNABLE_TO_BACKUP", (profile.getPlugins().get(j)).getName(), strBuffer.toString());
						Logger2.log(40000, this, text);
						BackupLogEntry blEntry = new BackupLogEntry(text, 6, 0L);
						blEntry.write(os, stats);
					}
					// END SETUP
				} else {
					// TEARDOWN
					strBuffer.setLength(0);
					if (!(profile.getPlugins().get(j)).tearDown(profile.getSettings(), status, strBuffer, progressListener)) {
						// Record an error message
						text = Messages.getInstance().getString("ERROR_UNABLE_TO_RESTORE", (profile.getPlugins().get(j)).getName(), strBuffer.toString());
						Logger2.log(40000, this, "Unable to restore for plugin: " + text);
						BackupLogEntry blEntry = new BackupLogEntry(text, 6, 0L);
						blEntry.write(os, stats);
					} 					
				}// End of tear down 
				
			} // End if the plugin applies
		}  // End of for loop through each plugin
	
	}
	
	/**
	 * Upload all the included files.
	 * 
	 * @param jobNumber
	 * @param localUserEntries Files/folders explicitly maintained by the user
	 * @param dontUploadFiles Files/folders that should not be uploaded
	 * @param profile 
	 * @param feedbackMessage Receives the warnings returned by the server
	 * @return false if an upload failed
	 */
	private boolean uploadIncludedFiles(int jobNumber, List<FolderEntry> localUserEntries, List<ExcludedPath> dontUploadFiles, Profile profile, StringBuffer feedbackMessage) {

		String url = buildBrowseUrl(profile.getServerUrl(this.progressListener.getServerMode()));
		File sourceFile;

		boolean ignore;
		// A non-positive job number uploads nothing and still reports success.
		if (jobNumber > 0) {
			for (int x = 0; x < localUserEntries.size(); x++) {

				sourceFile = new File(localUserEntries.get(x).getPath());

				ignore = false;
				// Exclusion is an exact string match against the absolute path. The scan continues
				// after a match.
				for (ExcludedPath eFile: dontUploadFiles) {
					if (eFile.getPath().equals(sourceFile.getAbsolutePath())) {
						ignore = true;
					}
				}

				if (!ignore) {
					this.reportProgress = profile.isReportProgress();
					this.deleteOrphans = profile.isTwoWaySync();
					String serverPath = localUserEntries.get(x).getServerPath();
				
					try {

						URLConnection servletConnection = openConnection(url, 86400000);
						OutputStream outputStream = servletConnection.getOutputStream();

						// Prepare the transfer request
						BackupRequest requestWriter = new BackupRequest(jobNumber);
						requestWriter.setFile(sourceFile,serverPath);
						requestWriter.setJobNumber(jobNumber);
						requestWriter.setProfileName(profile.getName());
						requestWriter.setLoginEmail(profile.getLoginEmail());
						requestWriter.setAttachment(sourceFile);
						requestWriter.setPassword(profile.getPassword());
						requestWriter.send(outputStream);

						InputStream inputStream = servletConnection.getInputStream();
						InputStream in = inputStream;

						Response response = Response.read(inputStream, null);
						outputStream.close();
						in.close();
						// Type 5 responses are treated as warnings. Each one is appended to
						// feedbackMessage followed by CRLF.
						if (response.getType() == 5) {
							Logger2.log(20000, this, ((MessageResponse) response).getMessage());
							feedbackMessage.append(((MessageResponse) response).getMessage() + "\r\n");
						}

					} catch (Throwable t) {
						lastErrorMessage = t.getMessage();
						return false;
					}
				}
			}
		} else {
			return true;
		}

		return true;
	}

	/**
	 * Zips the log and sends it to the server together with a summary of the job.
	 */
	public final void sendBackupSummary(String email, String profileName, long backupRunDate, String remoteServer, File backLog, int itemCount, long totalBytes) {
		
		try {
			// 1. Zip the file first
			File zipped = TempFiles.getInstance().create("rsum", true, ".zip");
			ZipWriter zipper = new ZipWriter(zipped.getAbsolutePath(), true);
			zipper.setCompression(false);
			zipper.addFile(backLog.getAbsolutePath());
			zipper.close();

			Logger2.log(10000, "SyncrifyClientBase", "Sending backup summary to the server along with the log.");
			
			// 2. Now it is time to send it over
			String url = buildBrowseUrl(remoteServer);
			try {

				URLConnection servletConnection = openConnection(url, 3600000);
				OutputStream outputStream = servletConnection.getOutputStream();
				
				// 3. Prepare the transfer request
				SummaryRequest requestWriter = new SummaryRequest(0, 0L);

				requestWriter.setJobStartTime(backupRunDate);
				requestWriter.setProfileName(profileName);
				requestWriter.setLoginEmail(email);
				requestWriter.setFileCount(itemCount);
				requestWriter.setByteCount(totalBytes);
				requestWriter.setAttachment(zipped);
				
				// The client version is sent only to servers at version 626 or newer.
				if (this.serverVersion >= 626) {
					requestWriter.setClientVersion(BuildInfo.getInstance().getVersion());
				}
				
				requestWriter.send(outputStream);

				InputStream inputStream = servletConnection.getInputStream();
				InputStream in = inputStream;

				Response response = Response.read(inputStream, null);
				outputStream.close();
				in.close();
				if (response.getType() == 5) {
					Logger2.log(10000, "SyncrifyClientBase", ((MessageResponse) response).getMessage());
				} else if (response.getType() == 1) {
					MessageResponse rm = (MessageResponse) response;
					Logger2.log(30000, "SyncrifyClientBase", "Unable to send restore summary to the server. " + rm.getMessage());
				}
			} catch (Throwable e) {
				// Send failures are only logged, so the zip below is deleted either way.
				Logger2.log(40000, this, "Unable to send restore summary to the server - ", e);
			}

			zipped.delete();
			Logger2.log(10000, "SyncrifyClientBase", "Summary sent");			
		} catch (Throwable e) {
			Logger2.log(40000, this, "Unable to create a zipped file containing backup summary. " + e.getMessage());
		}

	}
	
	/**
	 * Send verbose summary back to the server. This one is based on a zipped file
	 */
	private void sendSummaryWithSchedule(int jobNumber, String remoteServer, File zipped, long nextRunInMS) {
		
		String url = buildBrowseUrl(remoteServer);
		try {
			
			URLConnection servletConnection = openConnection(url, 3600000);
			OutputStream outputStream = servletConnection.getOutputStream();
			
			// Counts come from this runner's stats, so they reflect the job that just finished.
			ScheduleSummaryRequest requestWriter = new ScheduleSummaryRequest(jobNumber, 0L);

			requestWriter.setByteCount(stats.byteCount);
			requestWriter.setFileCount(stats.fileCount);
			requestWriter.setErrorCount(stats.errorCount);
			requestWriter.setAttachment(zipped);
			if (this.serverVersion >= 626) {
				requestWriter.setClientVersion(BuildInfo.getInstance().getVersion());
			}
			// Servers older than 795 always receive -1 as the next run instead of the computed
			// delay.
			if (this.serverVersion >= 795) {
				requestWriter.setNextRun(nextRunInMS);
			} else {
				requestWriter.setNextRun(-1L);
			}
			requestWriter.send(outputStream);

			InputStream inputStream = servletConnection.getInputStream();
			InputStream in = inputStream;

			Response response = Response.read(inputStream, null);
			outputStream.close();
			in.close();
			if (response.getType() == 5) {
				MessageResponse sResponse = (MessageResponse) response;
				Logger2.log(10000, "SyncrifyClientBase", sResponse.getMessage());
			}

		} catch (ConnectException ex) {
			// Unable to connect. There could be a number of reasons
			attemptCount = 0;
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer);
			logMessage(3, lastErrorMessage);
		} catch (MalformedURLException e) {
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			attemptCount = 0;
			updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server.", e);
		} catch (IOException e) {
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			attemptCount = 0;
			updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server.", e);
		} catch (SyncrifyException ex) {
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex.getMessage());
			attemptCount = 0;
			updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server.", ex);
		}		

	}	
	
	protected final boolean sendNotification(String serverUrl, String uid, String pwd, String recipients, String subject, String body) {
		return sendLogEmail(serverUrl, uid, pwd, recipients, subject, body, null, null);
	}	
	
}

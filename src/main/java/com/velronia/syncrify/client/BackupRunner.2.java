package com.velronia.syncrify.client;

import encoding.ByteEncoder;
import exceptions.SyncrifyException;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.listener.StringHandler;
import logging.Logger2;
import model.FileVersion;
import model.ServerInfo;
import protocol.FileListEntry;
import protocol.FolderResponse;
import protocol.JobEndHeader;
import protocol.ServerResponse;
import util.FileFilterBuilder;
import util.FileUtils;
import util.FileUtils2;
import util.PatternFilter;
import util.Tokenizer;

/**
 * Runs client-side restore, encryption and job-end steps for a profile. It keeps transfer
 * statistics and progress state, and reports status through progressListener.
 */
public final class BackupRunner implements StringHandler, BackupListener2 {
	/**
	 * Read once when the class loads. A non-numeric "max.file.part" property makes Long.parseLong
	 * throw, and the class then fails to initialize. The default is 1024^4.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776")); // 1TB in bytes

	private TransferStats stats = new TransferStats();
	/**
	 * Holds the build number from the last successful fetchServerVersion. It stays 433 until a
	 * response parses.
	 */
	private int serverVersion = 433;
	private Profile currentProfile = null;

	/**
	 * Also serves as the phase code read by updateProgressView: 0 shows lastErrorMessage, 2 to 4
	 * are fixed early stages, and 5 is transferring.
	 */
	private int attemptCount = 1;
	private boolean cancelled = false;
	private boolean reportProgress = true;
	private boolean running = false;
	private boolean abortRequested = false	;
	private int filesProcessed;
	private boolean useLocalCache = false;
	private String lastErrorMessage;
	private String globalSelectionFilter = "";
	private int fileCount = 0;
	protected boolean verbose = false;
	private BackupListener progressListener;
	private long lastAbortCheckTime = 0;
	private long lastBatchTime = 0;
	private int currentJobNumber = -1;

	/**
	 * Restore the requested version of a file, either by copying the local copy or by downloading it from the server.
	 * 
	 * @param fileOnClientToRestore file on the client
	 * @param profile profile from which to restore 
	 * @param folderEntry folder entry of the profile that contains the file
	 * @param dosBackupLog backup log writer
	 * @param fileFullPathOnClient restore destination
	 * @param fileOnServerToRestore file information on the server
	 * @param restoreParms restore parameters
	 * @param localFileMatchesWithServer <code>true</code> if the local file matches the copy on the server
	 * @return 0 on error, 1 if copied from the local drive, 2 if downloaded, 3 if skipped
	 */
	private int restoreFileVersion(File fileOnClientToRestore, Profile profile, FolderEntry folderEntry, DataOutputStream dosBackupLog,
			File fileFullPathOnClient, RemoteFileInfo fileOnServerToRestore, RestoreParams restoreParms, boolean localFileMatchesWithServer) {

		new SyncriBoxApiClient();
		// A target date of 0 means versions are never consulted and only the current server copy
		// is considered.
		boolean includeVersions = restoreParms.getTargetDate() > 0;

		ServerFile serverFileToRestore = SyncriBoxApiClient.createFileInfo(profile, folderEntry.getLocalPath(), fileOnClientToRestore);
		try {
			BackupLogEntry logEntry;
			List<FileVersion> fileVersions = null;

			// ---------------------------------------------------------------------------	
			// Fetch all the versions
			// ---------------------------------------------------------------------------
			fileVersions = serverFileToRestore.getVersions(false);
			if (fileVersions == null || fileVersions.size() == 0 || !includeVersions) {
				// ---------------------------------------------------------------------------	
				// There are no file versions available
				// ---------------------------------------------------------------------------

				// Skip if the copy on the server is newer than the requested date
				if (includeVersions && restoreParms.getDateMode() == 1) {
					// Date mode 1 skips the restore when the server copy was modified after the
					// target date.
					if (fileOnServerToRestore.getLastModified() > restoreParms.getTargetDate()) {
						Logger2.log(10000, "SyncrifyClientBase", "No need to download " + fileFullPathOnClient + ". Server copy is newer than requested version.");
						return 3;
					}
				}

				// Check if the client has a version of the file. If yes, then there's no need to download
				if (localFileMatchesWithServer) {
					// The nonzero check keeps a zero target date from counting every local copy as
					// new enough. Such a call falls through to the same-path check.
					if (fileOnClientToRestore.lastModified() >= restoreParms.getTargetDate() && restoreParms.getTargetDate() != 0) {
						// No need to download
						Logger2.log(10000, "SyncrifyClientBase", "No need to download " + fileFullPathOnClient + ". File on server is newer than requested version.");
						return 3;
					} else if (fileOnClientToRestore.equals(fileFullPathOnClient)) {
						Logger2.log(10000, "SyncrifyClientBase", "No need to download " + fileFullPathOnClient + ". Source and target are same.");
						return 3;
					}
					// Use the client copy
					backupFile(fileOnClientToRestore, dosBackupLog, fileFullPathOnClient);
					Logger2.log(10000, "SyncrifyClientBase", "No need to download " + fileFullPathOnClient + ". Copying from local drive.");
					return 1;
				}

				String fileOnServer = serverFileToRestore.getPath();
				// Download the file from the server
				restoreFile(profile, fileOnClientToRestore, fileFullPathOnClient, fileOnServer, dosBackupLog, null, profile.getEncryptionKey());
				return 2;
			}

			// ---------------------------------------------------------------------------	
			// File versions are available 
			// ---------------------------------------------------------------------------
			FileVersion fileVersionToRestore = ServerFile.findVersion(restoreParms.getTargetDate(), fileVersions, profile.getTimeZoneOffset());

			// Only date mode 2 copies or downloads the current file when no version matches.
			if (fileVersionToRestore == null && restoreParms.getDateMode() == 2) {
				// No version matches the requested date

				if (restoreParms.getTargetDate() == 0) {
					// No date requested
					if (localFileMatchesWithServer) {
						Logger2.log(10000, "SyncrifyClientBase", "No need to download " + fileFullPathOnClient + ". File on server is same as client.");
						return 3;
					}
					String fileOnServer = serverFileToRestore.getPath();
					// Download the file from the server
					restoreFile(profile, fileOnClientToRestore, fileFullPathOnClient, fileOnServer, dosBackupLog, null, profile.getEncryptionKey());
					return 2;
				}

				// Copying a file onto itself is refused and reported as an error (0), not as a
				// skip.
				if (fileOnClientToRestore.equals(fileFullPathOnClient)) {
					Logger2.log(40000, this, "BUG: Source and destination files are same when restoring a folder. " + fileOnClientToRestore);
					return 0;
				}
				backupFile(fileOnClientToRestore, dosBackupLog, fileFullPathOnClient);
				return 1;
			}

			// A null match with versions present is reported as a skip (3).
			if (fileVersionToRestore == null && fileVersions.size() > 0) {
				Logger2.log(10000, this, "No need to download " + fileFullPathOnClient + ". Versions are available but none have an older date than desired value");
				// Versions are available but none have an older date than desired value
				return 3;
			}

			if (fileVersionToRestore == null && restoreParms.restoreLatestIfNoMatch()) {
				// None of the versions is old enough, so restore the current copy

				// Copy the local file if it matches the server
				if (localFileMatchesWithServer) {
					backupFile(fileOnClientToRestore, dosBackupLog, fileFullPathOnClient);
					return 1;
				}
				String fileOnServer = serverFileToRestore.getPath();
				// Download the file from the server
				restoreFile(profile, fileOnClientToRestore, fileFullPathOnClient, fileOnServer, dosBackupLog, null, profile.getEncryptionKey());
				return 2;
			} 
			if (fileVersionToRestore == null) {
				return 3;
			}

			// ---------------------------------------------------------------------------	
			// Ask the server to rebuild the older version
			// ---------------------------------------------------------------------------
			Logger2.log(10000, "SyncrifyClientBase", "Asking server to build an older version for " + fileOnClientToRestore);

			// The server must build the old version as a separate file before it can be
			// downloaded.
			if (!serverFileToRestore.rebuildVersion(fileVersionToRestore.getVersionId())) {
				// Unable to rebuild
				Logger2.log(40000, this, "Unable to rebuild version " + fileVersionToRestore.getVersionId() + " of " + fileFullPathOnClient);
				return 0;
			}

			Logger2.log(10000, "SyncrifyClientBase", fileOnClientToRestore + " was built on server. Will now download it.");

			// ---------------------------------------------------------------------------	
			// Download the rebuilt file
			// ---------------------------------------------------------------------------
			File fileOnServerServerHasRebuilt = new File(serverFileToRestore.getPath());
			// The rebuilt copy sits beside the current file, named as the version prefix plus the
			// original name. For example, /data/a.txt becomes /data/<prefix>a.txt.
			String fileOnServerToDownload = new File(fileOnServerServerHasRebuilt.getParentFile(), FileVersion.getVersionPrefix(fileVersionToRestore.getVersionId()) + fileOnServerServerHasRebuilt.getName()).getPath(); 
			boolean downloaded = restoreFileAndDecrypt(profile, fileOnClientToRestore, fileFullPathOnClient, fileOnServerToDownload, dosBackupLog, profile.getEncryptionKey());
			if (!downloaded) {
				logEntry = new BackupLogEntry(fileFullPathOnClient.getAbsolutePath(), 6, 0L);
				logEntry.write(dosBackupLog, stats);
			}
			// ---------------------------------------------------------------------------	
			// Delete the rebuilt file from the server
			// ---------------------------------------------------------------------------
			if (downloaded) {
				serverFileToRestore.deleteVersion(fileVersionToRestore.getVersionId());
				return 2;
			} 
			Logger2.log(40000, this, "Unable to download an older version for " + fileOnClientToRestore + ", which was rebuilt on the server.");
			return 0;

		} catch (IOException ex) {
			// An error occurred. Add an entry to the log and continue
			BackupLogEntry logEntry = new BackupLogEntry(fileFullPathOnClient.getAbsolutePath(), 6, 0L);
			logEntry.write(dosBackupLog, stats);
			return 0;
		}
	}


	/**
	 * Encrypt the specified file in place. The original file is renamed with the ".original" extension.
	 * @param flntmp file to encrypt
	 * @param encryptionPassword encryption password
	 * @param dosBackupLog backup log writer
	 * @return <code>true</code> if the file was encrypted
	 */
	private boolean encryptFile(File flntmp, String encryptionPassword, DataOutputStream dosBackupLog) {
		FileUtils encryptor = new FileUtils();
		try {
			String strFileName = flntmp.getAbsolutePath();
			// Encryption goes to a sibling file first, so the plain file is untouched if
			// encryption throws.
			File fileToCopy = new File(strFileName + ".encrypted");

			// Encrypt the file into a temporary file next to it
			long modifiedDate = flntmp.lastModified();
			progressListener.showStatus(Messages.getInstance().getFormatted("STS_ENCRYPTING", flntmp.getName()));
			encryptor.encrypt(flntmp, fileToCopy, encryptionPassword, true);

			// The plain file must move out of the way first so the encrypted file can take its
			// name. The plain copy is kept as ".original".
			if (!flntmp.renameTo(new File(strFileName + ".original"))) {
				Logger2.log(40000, this, "Unable to rename " + flntmp.getName());
				BackupLogEntry ble = new BackupLogEntry(
						Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", flntmp.getAbsolutePath()),
						6, 0L);
				ble.write(dosBackupLog, stats);
				return false;
			}
			
			// If this rename fails, the ".original" and ".encrypted" files remain and nothing
			// exists under the original name.
			if (!fileToCopy.renameTo(new File(strFileName))) {
				Logger2.log(40000, this, "Unable to rename " + fileToCopy.getAbsolutePath() + " to " + strFileName + ". You will have to manually rename this file.");
				BackupLogEntry ble = new BackupLogEntry(
						Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", flntmp.getAbsolutePath()),
						6, 0L);
				ble.write(dosBackupLog, stats);				
				return false;
			}
			
			flntmp = new File(strFileName);

			flntmp.setLastModified(modifiedDate);
			return true;

		} catch (Throwable ex) {
			Logger2.log(40000, this, "Unable to encrypt " + flntmp.getName() + ". ERROR: " + ex.getMessage());
			BackupLogEntry ble = new BackupLogEntry(
					Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", flntmp.getAbsolutePath(), ex.getMessage()),
					6, 0L);
			ble.write(dosBackupLog, stats);
			return false;
		}
	}



	/**
	 * Inform the server the job has ended. We send the job number and total bytes transferrred
	 * to the server.
	 * 
	 * @param jobType
	 * @param jobNumber
	 * @param remoteServer
	 * @param totalBytesTransferred
	 * @param userEmail
	 * @param profileName
	 * @return <code>true</code> if the server was informed
	 */
	public final boolean endJob(int jobType, int jobNumber, String remoteServer, long totalBytesTransferred, String userEmail, String profileName) {
		String endBatchServerUrl = buildBrowseUrl(remoteServer);
		try {
			Logger2.log(10000, "SyncrifyClientBase", "Ending batch: JobNumber: " + jobNumber + ", Remote Server: " + remoteServer + ", total bytes: " + totalBytesTransferred);
			// The header is written before the response is read. The server replies only after
			// receiving the whole header.
			URLConnection urlResp = openConnection(endBatchServerUrl, 600000); // 10 minutes timeout

			OutputStream os = urlResp.getOutputStream();
			JobEndHeader header = new JobEndHeader(jobNumber);
			header.setTotalBytes(totalBytesTransferred);
			header.setUserEmail(userEmail);
			header.setProfileName(profileName);
			header.setJobType(jobType);		
			header.writeTo(os);
			Logger2.log(10000, "SyncrifyClientBase", "Data sent for to server for job end");
			
			InputStream is;
			// Consume the server response
			is = urlResp.getInputStream();
			ServerResponse.read(is, null);
			os.close();
			is.close();
			Logger2.log(10000, "SyncrifyClientBase", "Job ended successfully");
			return true;
		} catch (ConnectException e) {
			// Setting the phase code to 0 makes the next progress update show lastErrorMessage.
			// Here log type 3 both shows and logs the message right away.
			attemptCount = 0;
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer);
			log(3, lastErrorMessage);
			return false;
		} catch (MalformedURLException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			attemptCount = 0;
			updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server. Cannot send job completion message to server.", e);		
		} catch (IOException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			attemptCount = 0;
			updateProgressView();
			Logger2.log(40000, this, "IOException - Unable to connect to the server. Cannot send job completion message to server.", e);
		} catch (SyncrifyException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			attemptCount = 0;
			updateProgressView();
			Logger2.log(40000, this, "Exampleco Exception -Unable to connect to the server. Cannot send job completion message to server.", e);
		} catch (Throwable e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			attemptCount = 0;
			updateProgressView();
			Logger2.log(40000, this, "Generic Exception -Unable to connect to the server. Cannot send job completion message to server.", e);
		}
		// Every failure except ConnectException ends here after updating the progress view.
		return false;		
	}


	/**
	 * Sync profile on local machine with the profile on the server.
	 * 
	 * @param profile
	 */
	private void syncProfileWithServer(Profile profile) {
		if (!ClientSettings.getInstance().isProfileSyncEnabled()) {
			return;
		}
		if (!profile.getProfileType().equals(Profile.TYPE_BACKUP)) {
			return; // This is not a backup profile
		}

		// Get the profile from the server
		new SyncriBoxApiClient();
		String strProfilePathOnServer = SyncriBoxApiClient.buildOperationUrl(profile.getServerUrl(progressListener.getServerAddress()), "fpx");
		String profileFromTheServer = fetchExistingProfile(strProfilePathOnServer, profile.getUserId(), profile.getPassword(), profile.getFileName());
		// Responses of 10 characters or fewer after trimming are treated as failure. This includes
		// the "100" that fetchExistingProfile returns when the server cannot be reached.
		if (profileFromTheServer == null || profileFromTheServer.trim().length() <= 10) {
			return; // Error - either unable to connect to the server or no permission
		}
		Profile profileOnServer = new Profile(null);
		if (!profileOnServer.parse(profileFromTheServer)) {
			return;
		}

		// Compare the profile on the server with the file on the disk
		boolean isUpdated = false; // Indicate if the profile on disk is updated
		List<FolderEntry> profileEntriesOnServer = profileOnServer.getFolderEntries();
		// Entries are only ever added from the server profile. Local entries are never removed or
		// changed.
		for (int i=0; i<profileEntriesOnServer.size(); i++) {
			String backupTarget = profileEntriesOnServer.get(i).getRemotePath();
			if (backupTarget == null || backupTarget.length() <= 0) {
				continue;
			}
			// Does the backup target exist in the profile *on disk*
			if (profile.findFolderEntry(backupTarget) != null) {
				continue; // The profile on disk knows about this folder
			}

			// See if this path is available on the server
			try {
				RemoteFileInfo serverFileInfo = new SyncriBoxApiClient().fetchFileInfo(profile.getServerUrl(progressListener.getServerAddress()), profile.getProfileName(), profile.getUserId(), profile.getPassword(), profile.getEncryptionKey(), backupTarget);
				if (serverFileInfo == null) {
					continue; // The server file no longer exists
				}

			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to see if a path exists on the server. " + e.getMessage());
			}

			String instanceName = profileEntriesOnServer.get(i).getLocalPath();
			File fileInstance = new File(instanceName);
			// Create the folder on disk if it does not exist and add it in the profile
			if (!fileInstance.exists() && !fileInstance.mkdirs()) {
				Logger2.log(40000, this, "Unable to create directory for: " + instanceName);
			}
			profile.getFolderEntries().add(profileEntriesOnServer.get(i));
			isUpdated = true;
		}
		// If the new profile is updated then save it locally
		if (isUpdated) {
			Logger2.log(20000, this, "Profile on the server add more entries. Saving profile on the client.");
			profile.save(false);
		}
	}


	/**
	 * Fetch Profile from the server. Return the profile as string
	 * 
	 * @param strServerPath Complete URL location of the Profile fetch servlet
	 * @param uid user ID
	 * @param pwd Password of the user
	 * @param fileName profile file name
	 * @return the server response, or "100" if the server could not be reached
	 */
	public final String fetchExistingProfile(String strServerPath, String uid, String pwd, String fileName) {

		String resp;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", uid);
			map.put("pwd", pwd);
			map.put("fileName", fileName);

			resp = new HttpRequester().post(strServerPath, map, "UTF-8");

		} catch (IOException ex) {
			// "100" is three characters, so syncProfileWithServer treats it as a failed fetch.
			resp = "100";
			Logger2.log(40000, this, "Unable to fetch existing profile from the server. Ensure server is running on the other end."); 
		}
		return resp;
	}



	@Override
	public final TransferStats getTransferStats() {
		return stats;
	}


	/**
	 * Returns the build number reported by the server, not one for this client.
	 */
	@Override
	public final int getClientBuildNumber() {
		return serverVersion;
	}


	/**
	 * Fetch the version of the server
	 * @param strServer server URL
	 * @return the server information, or null if the server could not be contacted
	 */
	public final ServerInfo fetchServerVersion(String strServer) {
		// Expected reply: "build|flag|flag|flag", optionally followed by
		// "|serverTime|timeZoneOffset". Flags are "1" for true.
		String strVersionUrl = strServer + "/app?operation=version&st=info";

		try {
			HttpRequester req = new HttpRequester();
			String resp = req.get(strVersionUrl);
			if (resp == null) {
				resp = "";
			}
			resp = resp.trim();

			Tokenizer st = new Tokenizer(resp, "|");
			ServerInfo info = new ServerInfo();

			// Fewer than three fields falls back to build 614 with deletion disallowed.
			if (st.countTokens() < 3) {
				// Invalid response. Use the default build number
				info.setBuildNumber(614);
				serverVersion = info.getBuildNumber();
				info.setDeleteAllowed(false);
			} else if (st.countTokens() >= 3) {
				// The response starts with the build number followed by 0/1 flags

				try {
					// If the build number does not parse, serverVersion keeps its previous value.
					info.setBuildNumber(Integer.parseInt(st.getToken(0)));
					serverVersion = info.getBuildNumber();
				} catch (NumberFormatException e) {
					Logger2.log(40000, this, "Invalid build number returned by the server. " + e.getMessage());
				}

				String authRequired = st.getToken(1);
				String deleteCapability = st.getToken(2);
				String uninstallCapability = st.getToken(3);

				authRequired.equals("1");
				info.setDeleteAllowed(deleteCapability.equals("1"));
				info.setUninstallAllowed(uninstallCapability.equals("1"));

				// -4 marks a reply without time fields. -3 marks time fields that do not parse. If
				// only the offset fails, both values are reset to -3.
				info.setServerTime(-4L);
				info.setTimeZoneOffset(-4);
				if (st.countTokens() >= 5) {
					try {
						info.setServerTime(Long.parseLong(st.getToken(4)));
						info.setTimeZoneOffset(Integer.parseInt(st.getToken(5)));

					} catch (NumberFormatException e) {
						info.setServerTime(-3L);
						info.setTimeZoneOffset(-3);
					}
				}
			}
			return info;
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to contact server: " + strServer + ". " + e.getMessage());

			return null;
		}
	}

	@Override
	public final int getFileCount() {
		return stats.fileCount;
	}

	public final long getBytesTransferred() {
		return stats.bytesTransferred;
	}

	private static long sumBackupBytes(List<BackupLogEntry> fileList) {
		long sum = 0;
		for (int i=0; i<fileList.size(); i++) {
			sum = sum + fileList.get(i).getSize();
		}
		return sum;
	}


	/**
	 * Read the file list from the temp file sent by the server and process each entry
	 * 
	 * @param bdHolder - Backup data holder
	 * @param folderResponse - Server response holding the temp file with the file list
	 * @throws FileNotFoundException - If the temp file does not exist 
	 * @throws IOException - IO error reading the file
	 */
	private void processFileList(BackupDataHolder bdHolder, FolderResponse folderResponse) throws FileNotFoundException, IOException {

		File tempFile = folderResponse.getTempFile();
		DataInputStream fileListReader = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile)));

		// This is a count of paths, not bytes. The loop also stops early at the end of the temp
		// file.
		fileCount = folderResponse.getPathCount(); // This is the number of PATHS sent by the server in the folder list form
		// Phase 5 makes updateProgressView scale the percentage by filesProcessed out of
		// fileCount.
		attemptCount = 5; // Set to "transfering" status

		for (int i=0; i<fileCount; i++) {
			if (isAborted()) {
				break;
			}
			// An abort requested by this runner writes one status-6 entry carrying
			// lastErrorMessage, then stops.
			if (abortRequested) {
				BackupLogEntry logEntry = new BackupLogEntry();
				logEntry.setMessage(lastErrorMessage);
				logEntry.setStatus(6);
				logEntry.setSize(0L);
				logEntry.write(bdHolder.getLogWriter(), stats);
				break;
			}

			String fileEntry;

			try {
				// Each entry is a length-prefixed modified UTF-8 string, as written by
				// DataOutputStream.writeUTF.
				fileEntry = fileListReader.readUTF();
			} catch (EOFException ex) {
				Logger2.log(30000, this, "Reading temp file ended prematurely while reading file list from server.");
				break;
			}

			if (fileEntry == null) {
				Logger2.log(30000, this, "Encountered a null line while reading file list from server. Will skip it.");
				continue;
			}
			FileListEntry dataHolder = new FileListEntry();
			dataHolder.parse(fileEntry);
			processDataHolder(bdHolder, dataHolder);
		}
		// The temp file is deleted once the list has been read.
		fileListReader.close();
		tempFile.delete();
	}




	@Override
	public final boolean isFinished() {
		return abortRequested;
	}


	/**
	 * Called to increase the progress bar percentage
	 * 
	 * @param count 1 if a file was processed.
	 * @param notify ignored
	 */
	@Override
	public final void addProgress(int count, boolean notify) {
		// Each call also refreshes the progress view, so the percentage follows filesProcessed.
		filesProcessed += count;
		updateProgressView();
	}


	@Override
	public final synchronized void stopSession() {
		ClientState.getInstance().requestStop();
	}

	@Override
	public final boolean isAborted() {
		if (ClientState.getInstance().isAbortRequested()) {
			Logger2.log(20000, this, "Session aborted from monitoring server");
			return true;
		}

		// Check to see if the user requested the task to be aborted by the existence of a file named <profileName>.abort in the config folder
		boolean delete = false;
		// The abort file is checked at most once every 10 seconds to limit disk access.
		if (currentProfile != null && System.currentTimeMillis() - lastAbortCheckTime > 10000) {
			lastAbortCheckTime = System.currentTimeMillis();
			File fileAbortRequest = new File(InstanceRegistry.getInstance().getConfigFolder(), currentProfile.getProfileName() + ".abort");
			if (fileAbortRequest.exists()) {
				// The abort only takes effect if the file can be deleted, so one file triggers one
				// abort.
				if (fileAbortRequest.delete()) {
					delete = true;
					ClientState.getInstance().setAbortRequested(true);
				}
			}
		}

		if (delete) {
			Logger2.log(20000, this, "Backup aborted using .abort file.");
			return true;
		}

		// The allowed silence grows with the job number. For job 3 it is 3 × 60 000 = 180 000 ms
		// after lastBatchTime.
		if (lastBatchTime > 0 && currentJobNumber > 0) {
			// The server has not responded within the allowed number of minutes
			if (lastBatchTime + 60 * 1000L * currentJobNumber < System.currentTimeMillis()) {
				Logger2.log(20000, this, "Aborting job due to server timeout");
				return true;
			}
		}
		if (progressListener != null) {
			return progressListener.isAborted();
		}

		return false;
	}

	/**
	 * Test to see if the file or folder is excluded. If it 
	 * is in the exclusion list or if it does not match the
	 * selection filter return true. Else return false
	 * 
	 * @param file file to test
	 * @param elements Excluded paths
	 * @param filters Selection filter
	 * @return true/false
	 */
	private static boolean isExcluded(File file, List<String> elements, String filters) {
		// Internal files are always excluded, whatever the lists say.
		if (ByteEncoder.isInternalFile(file.getName())) { // It's a Syncrify file
			return true;
		}
		
		// The shortcut needs a non-null empty list. With a null list, the pattern filter is still
		// applied.
		if (elements != null && elements.size() == 0) {
			if (filters == null || filters.trim().length() == 0) {
				return false; // Nothing to exclude and no file filters
			}
		}
		{
			String strFileName = file.getAbsolutePath();

			// See if this should be excluded
			if (elements != null) {
				String strOneExcludedFile;
				for (int i=0; i<elements.size(); i++) {
					strOneExcludedFile = (String)elements.get(i);
					// An entry ending in the separator excludes everything under it by prefix.
					if (strOneExcludedFile.endsWith(FileUtils2.SEPARATOR)) {
						if (strFileName.startsWith(strOneExcludedFile)) {
							return true;
						}
					} else if (strFileName.startsWith(strOneExcludedFile + FileUtils2.SEPARATOR) || strFileName.equals(strOneExcludedFile)) {
						return true;
					}
				}
			}
			// It is included. See if it fits pattern

			PatternFilter filter;
			// Allow for file patterns
			if (filters != null && filters.length() > 0) {
				FileFilterBuilder fb = new FileFilterBuilder();
				// The filter is rebuilt on every call from the filter string.
				filter = fb.build(filters, 1);
				if (!filter.accept(file.getParentFile(), file.getName())) {
					return true;
				}
			}
		}
		return false;
	}


	@Override
	public final boolean isCancelled() {
		return useLocalCache;
	}

	@Override
	public final void log(int msgType, String strTitle) {
		// Type 1 is shown only in verbose mode. Types 2 and up are always shown, and types 3 and 4
		// are also logged as errors.
		if (verbose && msgType == 1) {
			progressListener.showStatus(strTitle);
		}
		if (msgType >= 2) {
			progressListener.showStatus(strTitle);
		}
		if (msgType == 3) {
			Logger2.log(40000, this, strTitle);
		}
		if (msgType == 4) {
			Logger2.log(40000, this, strTitle);
		}
	}

	private void updateProgressView() {
		// Fixed percentages mark the early phases: 2 gives 1%, 3 gives 3%, 4 gives 5%.
		if (attemptCount == 2) {
			progressListener.setProgress(1);
		} else if (attemptCount == 3) {
			progressListener.setProgress(3);
		} else if (attemptCount == 4) {
			progressListener.setProgress(5);
		} else if (attemptCount == 5) {
			if (filesProcessed == 0) {
				progressListener.setProgress(6);
			} else if (filesProcessed == fileCount) {
				progressListener.setProgress(100);
			} else {
				// Guards the division below when no paths were announced.
				if (fileCount <= 0) {
					return;
				}

				// Transfer fills 6% to 100% using integer math. For 50 of 200 files, 50×100/200 =
				// 25, then 25×94/100 = 23, which shows 29%.
				int seed = (filesProcessed * 100 / fileCount);
				seed = seed * 94 / 100; // Since this is out of 94

				progressListener.setProgress(6 + seed);
			}
		} else if (attemptCount == 0) {
			progressListener.showError(lastErrorMessage);

		}
	}
}

package com.velronia.syncrify.client;

import error.SyncrifyException;
import http.HttpTransport.HttpAnswer;
import app.listener.StringHandler;
import logging.Logger2;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import protocol.ErrorResponse;
import protocol.PatchRequest;
import protocol.PatchResponse;
import protocol.ServerResponse;
import rsync.BlockChecksum;
import rsync.ChecksumUtils;
import util.FileUtils;
import util.FileUtils2;
import util.TempFiles;

/**
 * Restores backed-up files from the server to the client. A file is either patched in place
 * against its local copy or downloaded whole, and encrypted profiles are ciphered on the client
 * around each transfer.
 */
public final class BackupRunner implements StringHandler, BackupListener2 {
	
	/** Maximum file part size (in bytes) */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));
	/** Statistics of the transfer */
	private TransferStats stats = new TransferStats();
	/** Server version */
	private int serverVersion = 433;
	/** A reference to the Profile being executed */
	private Profile currentProfile = null;
	private int attemptCount = 1;
	private boolean running = false;
	private boolean abortRequested = false;
	private long bytesTransferred = 0;
	private String globalSelectionFilter = "";
	private boolean connected = false;
	/** Verbose mode */
	protected boolean verbose = false;
	/** Receives status messages and reports cancellation */
	private BackupListener progressListener;
	private int currentJobNumber = -1;

	/**
	 * Downloads a file from the server and saves it on the client
	 *  
	 * @param oneProfile - profile being restored
	 * @param selectedFile - specifies the file that user has selected for restore. It may not be the one that will actually be 
	 * restored. For example, when the user selects a folder for restore, selectedFile will be the folder but the actual file
	 * being restored will be somewhere under that folder.
	 * @param actualFile - actual file to restore
	 * @param pathOnServer - relative path of <code>selectedFile</code> in the backup
	 * @param backupLogWriter - writer for the log entries
	 * @return true if the file was downloaded
	 */
	private boolean downloadToFile(Profile oneProfile, File selectedFile, File actualFile, String pathOnServer, DataOutputStream backupLogWriter) {	
		
		/** Express separator character in the server's terms i.e. in forward slash */
		pathOnServer = pathOnServer.replace('\\', '/');
		
		// The server entry point is the "/app" path under the profile's server URL. The file name
		// sent is the profile name and the forward-slash path joined by "$".
		String urlString = oneProfile.getServerUrl(-1) + "/app";
		Map<String, String>parms = new HashMap<String, String>();
		parms.put("operation", "dnwa");
		parms.put("fn", oneProfile.getProfileName() + "$" + pathOnServer);
		parms.put("uid", oneProfile.getUid());
		parms.put("pwd", oneProfile.getPassword());
		
		String msg;
		BackupLogEntry localLogEntry;
		
		// The old file is deleted before the request is sent, so a file that cannot be removed
		// stops the restore before any data is transferred.
		try {
			
			// Delete the actual file, if it exists
			if (actualFile.exists() && !actualFile.delete()) {
				msg = Messages.getInstance().getFormatted("ERROR_CANNOT_DELETE_B4_RESTORE", new String[] {actualFile.getAbsolutePath(), selectedFile.getAbsolutePath()}); 
				localLogEntry = new BackupLogEntry(msg, 6, 0L);
				localLogEntry.write(backupLogWriter, null);
				return false;
			}
			
			HttpRequester requester = new HttpRequester();
			// The timeout argument is 1 * 60 * 1000 = 60000.
			HttpAnswer response = requester.post(urlString, parms, 1 * 60 * 1000);
			
			// A failed mkdirs is only logged here. The FileOutputStream below then throws, and the
			// catch block logs that as a failed restore.
			if (!actualFile.getParentFile().exists()) {
				if (!actualFile.getParentFile().mkdirs()) {
					Logger2.log(40000, this, "Unable to create folder structure for " + actualFile.getParentFile());
				}
			}
			
			// The stream writes into a path that was just cleared, so the file holds only what the
			// server sends.
			FileOutputStream fo = new FileOutputStream(actualFile);
			long size = 0;
			int read = 0;
			byte [] buffer = new byte[4096];
			long temp = 0;
			// Status is reported on every 50th read rather than on every buffer. With full
			// 4096-byte reads that is about every 200 KB.
			while ((read = response.getStream().read(buffer)) != -1) {
				size += read;
				if (read > 0) {
					fo.write(buffer, 0, read);
				}
				temp++;
				// Cancellation is checked after each buffer is written. The bytes already received
				// stay in actualFile and the method returns false.
				if (this.progressListener.isCancelled()) {
					msg = Messages.getInstance().getString("STS_RESTORE_ABORTED"); //$NON-NLS-1$
					localLogEntry = new BackupLogEntry(msg, 6, 0L);
					localLogEntry.write(backupLogWriter, null);
					fo.close();
					return false;
				}
				if (temp % 50 == 0) {
					msg = Messages.getInstance().getFormatted("STS_RESTORING",  //$NON-NLS-1$ 
							new String[] {selectedFile.getName(), FileUtils2.formatSize(size)});
					this.progressListener.setStatus(msg);
				}
			}
			fo.close();
			response.getStream().close();
			response.getResponse().close();
			
			return true;

		} catch (Throwable th) {
			msg = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", new String[] {selectedFile.getAbsolutePath(), th.getMessage()}); //$NON-NLS-1$
			localLogEntry = new BackupLogEntry(msg, 6, 0L);
			localLogEntry.write(backupLogWriter, null);
			Logger2.log(40000, "SyncrifyClientBase", msg);
		}

		return false;
	}
	
	/**
	 * Restores a file from the server. A non-empty local file is patched, otherwise the entire file is restored.
	 * @param bdHolder - information about the overall backup
	 * @param fileOnClientToRestore - file on the client's end
	 * @param actualFileToRestore - actual file to restore
	 * @param backupLogWriter - writer for the log entries
	 * @return size of the restored data, or a negative value if the restore failed
	 */
	private long restoreFileFromServer(BackupDataHolder bdHolder, File fileOnClientToRestore, File actualFileToRestore,
			DataOutputStream backupLogWriter) {
		
		String uid = bdHolder.getUid();
		String password = bdHolder.getPassword();
		String profile = bdHolder.getProfileName();
		String serverPath = bdHolder.getServerPath();
		File topFolder = bdHolder.getTopFolder();
		String remoteServer = bdHolder.getRemoteServer();
		String encryptionPassword = bdHolder.getEncryptionPassword();

		
		// Attempt to patch the file
		String urlString = buildBrowseUrl(remoteServer);
		// Return values of this method: -1 means an I/O or protocol failure, -2 means the local
		// file could not be created or the server answered with an unrecognised code or status, -3
		// means encryption or decryption failed, and 0 or more is the size of the restored data.
		long dataSize = -2L;

		if (progressListener != null) {
			progressListener.setStatus("Restoring " + fileOnClientToRestore.getAbsolutePath());
		}
		
		// A password made only of whitespace counts as no encryption.
		boolean fileEncryptionRequired = encryptionPassword != null && encryptionPassword.trim().length() > 0;

		
		BackupLogEntry localLogEntry;

		// Initialize current file on the client, if it does not exist.
		if (!fileOnClientToRestore.exists()) {
			// A missing file is created empty. Its length is then 0, so it skips patching and is
			// restored whole below.
			try {
				if (fileOnClientToRestore.getParentFile() != null) {
					fileOnClientToRestore.getParentFile().mkdirs();
				}
				fileOnClientToRestore.createNewFile();
			} catch (IOException e) {
				Logger2.log(40000, "SyncrifyClientBase", "Unable to create: " + fileOnClientToRestore.getAbsolutePath() + ". " + e.getMessage(), e);
				localLogEntry = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath() + " - " + Messages.getInstance().getString("ERROR_CREATING_LOCAL_FILE"), 6, 0L);
				localLogEntry.write(backupLogWriter, this.stats);
				return -2L;
			}
		} else {
			// Existing file is encrypted before its checksums are computed
			if (fileEncryptionRequired) {
				// This must run before the length check and the checksums below, because it
				// rewrites the file they are computed from.
				if (encryptFile(fileOnClientToRestore, encryptionPassword, backupLogWriter) == false) {
					return -3L;
				}
			}
		}
		
		// A non-empty file is patched, unless the entire file is requested
		if (fileOnClientToRestore.length() != 0 && bdHolder.getBackupMode() != 2) {
			try {
			
				// call checksum util
				ChecksumUtils cu = new ChecksumUtils();
				// The block size is derived from the local file's length, passed for both
				// arguments. The same size is sent to the server and used again by applyPatch, so
				// the two must match.
				int blockSize = ChecksumUtils.blockSizeFor(fileOnClientToRestore.length(), fileOnClientToRestore.length());

				PatchRequest patchRequest = new PatchRequest(bdHolder.getJobNumber(), 0L);
				patchRequest.setPassword(password);
				patchRequest.setProfile(profile);
				patchRequest.setUid(uid);
				patchRequest.setJobNumber(bdHolder.getJobNumber());
				patchRequest.setBlockSize(blockSize);
				patchRequest.setChecksum(FileUtils.checksum(fileOnClientToRestore));

				patchRequest.configure(serverPath, topFolder, fileOnClientToRestore, actualFileToRestore, true);
				
				// basic connection
				URLConnection uc;
				// 5 * 60 * 60 * 1000 = 18000000, five hours if read as milliseconds.
				uc = openConnection(urlString, 5 * 60 * 60 * 1000);
				OutputStream oos = uc.getOutputStream(); // If the request cannot be sent for any reason, this line throws an exception

				// Patch request header
				patchRequest.writeTo(oos);
				
				// Block checksums
				BlockChecksum[] rcss = patchRequest.writeBlocks(oos, fileOnClientToRestore, cu, blockSize);

				// The response is read only after the header and every block checksum have been
				// written. Reading earlier would leave the request incomplete.
				InputStream ois = uc.getInputStream();
				ServerResponse bareResponse = ServerResponse.read(ois, null);
				oos.close();
				ois.close();

				// Code 14 is the only code cast to PatchResponse and code 1 the only one cast to
				// ErrorResponse. Any other code returns dataSize, which is still -2.
				if (bareResponse.getCode() == 14) {
					PatchResponse response = (PatchResponse) bareResponse;
					if (response.getStatus() == 2) { // Do the actual patching
					
						// In this branch the server's temp file replaces the local file outright,
						// and a missing temp file means the restored file is empty.
						if (fileOnClientToRestore.length() == 0 && serverVersion >= 435) {
							// replace the local file with the file from the server
							fileOnClientToRestore.delete();
							if (response.getTempFile() == null) {
								fileOnClientToRestore.createNewFile();
							} else {
								response.getTempFile().renameTo(fileOnClientToRestore);
							}
							dataSize = fileOnClientToRestore.length();
							fileOnClientToRestore.setLastModified(response.getLastModified());
							this.restoreOwnership(bdHolder.getProfile().getTopFolder(), fileOnClientToRestore);

						} else {
							TempFiles tf = TempFiles.getInstance();
							File temp = tf.createTempFile("sync", false, null);
							// The patch combines the unchanged local blocks in rcss with the
							// server's data into a separate temp file, so the original is read
							// intact throughout.
							cu.applyPatch(rcss, blockSize, response.getTempFile(), fileOnClientToRestore, temp);
							// The original is deleted before the rename because File.renameTo may
							// not overwrite an existing target on every platform.
							if (!fileOnClientToRestore.delete()) {
								Logger2.log(40000, this, "Could not delete the original file on client. Could not restore.");
							} else {
								if (!temp.renameTo(fileOnClientToRestore)) {
									Logger2.log(40000, this, "Unable to rename patched temp file to the actual file.");
								} else {
									this.restoreOwnership(bdHolder.getProfile().getTopFolder(), fileOnClientToRestore);
									fileOnClientToRestore.setLastModified(response.getLastModified());
								}
							}
							// The reported size is the server's data size, not the length of the
							// patched file.
							dataSize = response.getDataSize();
							response.getTempFile().delete();
						}
						localLogEntry = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath(), 5, dataSize);
						localLogEntry.write(bdHolder.getLogWriter(), this.stats);
						
						
					} else if (response.getStatus() == 3) {
						// No patching was needed - only the last modified date is set
						localLogEntry = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath(), 2, 0L);
						localLogEntry.write(bdHolder.getLogWriter(), this.stats);
						dataSize = 0L;
						fileOnClientToRestore.setLastModified(response.getLastModified());
					} else if (response.getStatus() == 1) {
						// Status 1 yields 0 without a log entry or date change.
						dataSize = 0L;
					}
					return dataSize;
				} else if (bareResponse.getCode() == 1) {
					String errorMessage = ((ErrorResponse) bareResponse).getErrorMessage();
					// There is no return here. The code falls through to the finally block and
					// then returns -1.
					Logger2.log(40000, this, "Unable to patch " + fileOnClientToRestore.getAbsolutePath()	+ " due to a server-side error: " + errorMessage);
					localLogEntry = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath(), 6, 0L);
					localLogEntry.write(backupLogWriter, this.stats);
				} else {
					return dataSize;
				}

			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to restore " + fileOnClientToRestore.getAbsolutePath() + " - " + e.getMessage());
				return -1L;
			} catch (SyncrifyException e) {
				Logger2.log(40000, this, "Unable to restore " + fileOnClientToRestore.getAbsolutePath() + " - " + e.getMessage());
				return -1L;
			} finally {
				// decrypt the file if encryption is enabled
				if (fileEncryptionRequired) {
					// The finally block runs on every exit from the try, including failures, so an
					// encrypted local file is always decrypted again. A return here replaces
					// whatever value the try block was returning with -3.
					if (decryptRestoredFile(fileOnClientToRestore, encryptionPassword, bdHolder.getLogWriter(), bdHolder.getProfile()) == false) {
						return -3L;
					}
				}
				Logger2.log(10000, "SyncrifyClientBase", "Processing finished for: " + fileOnClientToRestore.getAbsolutePath() + ", job number: " + bdHolder.getJobNumber());
			}

			return -1L;
		}

		// Restore the entire file
		if ((dataSize = restoreWholeFile(bdHolder, fileOnClientToRestore)) >= 0) {
			if (fileEncryptionRequired) {
				if (decryptRestoredFile(fileOnClientToRestore, encryptionPassword, backupLogWriter, bdHolder.getProfile()) == false) {
					return -3L;
				}
			}
			localLogEntry = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath(), 8, dataSize);
			localLogEntry.write(backupLogWriter, this.stats);
		} else if (dataSize < 0) {
			localLogEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", new String[] {fileOnClientToRestore.getAbsolutePath(), ""}), 
					6, 0L);
			localLogEntry.write(backupLogWriter, this.stats);
		}

		return dataSize;
	}

	/**
	 * Restores a file. Determines whether file needs to be downloaded or whether the current local file needs to be 
	 * patched
	 * @param profile
	 * @param selectedFile - file user chose for restore. This may be one of the files under a folder
	 * @param actualFile - actual file to restore.
	 * @param selectedFileSourcePath
	 * @param backupLogWriter
	 * @param tempIncludedFileHolder
	 * @param encryptionPassword - file encryption password required for recall
	 * @return true if the file was restored
	 */
	public final boolean restoreFile(final Profile profile, File selectedFile, File actualFile, String selectedFileSourcePath, 
				DataOutputStream backupLogWriter,
				FolderEntry tempIncludedFileHolder, String encryptionPassword) {
		// A cancelled run does nothing and reports no restore.
		if (progressListener.isCancelled()) {
			return false;
		}
		
		// An in-place restore happens only when the target is the selected path and it already
		// exists. Every other case downloads the file whole to actualFile.
		if (selectedFile.equals(actualFile) && actualFile.exists()) {
			// The selected file exists at its own location - restore it in place
			return restoreSelectedFile(profile, selectedFile, backupLogWriter, tempIncludedFileHolder, encryptionPassword);
		} else {
			// The file is being restored to a different location
			return restoreFileAndDecrypt(profile, selectedFile, actualFile, selectedFileSourcePath, backupLogWriter, encryptionPassword);
		}
		
	}

	/**
	 * Downloads the file whole to targetFile, decrypts it if a password is given, and then sets
	 * its date from the server listing. Decryption failures are logged but do not change the
	 * returned result.
	 */
	private boolean restoreFileAndDecrypt(final Profile profile, File selectedFile, File targetFile, String selectedFileSourcePath, 
				DataOutputStream backupLogWriter, String encryptionPasswordDuringRestore) {
		
		this.progressListener.setStatus(Messages.getInstance().getFormatted("STS_RESTORING", new String[] {selectedFile.getName(), "0"}));
		
		// following sets the status of the file being restored appropriately
		boolean answer = downloadToFile(profile, selectedFile, targetFile, selectedFileSourcePath, backupLogWriter);
		
		// Decrypt the downloaded file, if required
		boolean haveToDecrypt = (encryptionPasswordDuringRestore != null && encryptionPasswordDuringRestore.length() > 0);
		
		// Decryption is skipped when the download failed or the run was cancelled.
		if (!this.progressListener.isCancelled() && answer && haveToDecrypt) {
			this.progressListener.setStatus(Messages.getInstance().getFormatted("STS_DECRYPTING", new String[] {selectedFile.getName()}));
			FileUtils fu2;
			
			fu2 = new FileUtils();

			// The cleartext goes to a sibling ".decrypted" file, which then replaces the
			// downloaded file.
			File decryptedFile = new File(targetFile.getAbsolutePath() + ".decrypted");
			try {
				fu2.cipher(targetFile, decryptedFile, encryptionPasswordDuringRestore, false);
				targetFile.delete();
				if (!decryptedFile.renameTo(targetFile)) {
					String msg = "Failed to rename " + decryptedFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath();
					Logger2.log(40000, this, msg);
					BackupLogEntry localLogEntry = new BackupLogEntry(msg, 6, 0L);
					localLogEntry.write(backupLogWriter, null);
				}
			} catch (IOException e) {
				String msg = "Unable to decrypt file after downloading it from the server. " + e.getMessage();
				Logger2.log(40000, this, msg);
				msg = Messages.getInstance().getString("ERROR_DECRYPTING_AFTR_DOWNLOAD");
				BackupLogEntry localLogEntry = new BackupLogEntry(msg, 6, 0L);
				localLogEntry.write(backupLogWriter, null);
			} catch (SyncrifyException e) {
				// Only error code 2 (a wrong password) is logged. The downloaded file stays
				// encrypted in that case.
				if (e.getErrorCode() == 2) {
					String msg = targetFile.getAbsolutePath() + " has been downloaded from the server, but the encryption password is incorrect. You will have to manually decrypt the file using Encryption/Decryption tool";
					Logger2.log(40000, this, msg);
					msg = Messages.getInstance().getFormatted("ERROR_DECRYPTING_PWD_INCORRECT", targetFile.getAbsoluteFile());
					BackupLogEntry localLogEntry = new BackupLogEntry(msg, 6, 0L);
					localLogEntry.write(backupLogWriter, null);
				}
			}
		}

		if (answer) {
			// Compare the size with the server and set the last modified date from the server
			RemoteFileLister lister = new RemoteFileLister();
			try {
				String profileName = profile.getProfileName();
				String fileList;
				if ((fileList = lister.getFileList(profile.getServerUrl(-1), profileName, profile.getUid(), profile.getPassword(), 
						profile.getRootPath(), selectedFileSourcePath, false, false)) != null
						&& !fileList.startsWith("ERROR: ")) {
					RemoteFileInfo fileInfo = new RemoteFileInfo(fileList.trim());
					long lastModifiedOnServer = fileInfo.getLastModified();
					long sizeOnServer = fileInfo.getSize();
					Profile namedProfile = new Profile(profileName);
					// A size mismatch is only logged and does not fail the restore.
					if (targetFile.length() != sizeOnServer) {
						Logger2.log(30000, this, "The size of the restored file does not match with the server. Server size: " 
								+ sizeOnServer + ", client size: " + targetFile.length());
					}
					restoreOwnership(profile.getTopFolder(), targetFile);
					// The time zone offset comes from a Profile built by name, not from the
					// profile argument.
					targetFile.setLastModified(lastModifiedOnServer + namedProfile.getTimeZoneOffset());
				} else {
					Logger2.log(40000, this, "Wanted to fetch file list to set LMD, but an error was returned");
				}
			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to set last modified date of the file after restore. " + e.getMessage());
			} catch (SyncrifyException e) {
				Logger2.log(40000, this, "Unable to set last modified date of the file after restore. Cannot parse server response. " + e.getMessage());
			}
			this.progressListener.setStatus(Messages.getInstance().getFormatted("STS_RESTORED_SUCCESS", new String[] {selectedFile.getName()}));
			// The logged size is the local length after any decryption.
			BackupLogEntry localLogEntry = new BackupLogEntry(targetFile.getAbsolutePath(), 8, targetFile.length());
			localLogEntry.write(backupLogWriter, null);
		} else { // restore failed
			this.progressListener.setStatus(Messages.getInstance().getFormatted("STS_RESTORED_FAILURE", new String[] {selectedFile.getName()}));
		}
		
		return answer;
	}
	
	/**
	 * Restores, optionally downloads from the server, and optionally
	 * decrypts (on client) a file that currently exists on the server
	 * 
	 * @param oneProfile
	 * @param selectedFile
	 * @param backupLogWriter
	 * @param tempIncludedFileHolder
	 * @param encryptionPasswordDuringRestore
	 * @return true if the restore job was run
	 */
	public final boolean restoreSelectedFile(Profile oneProfile, File selectedFile, DataOutputStream backupLogWriter,
			FolderEntry tempIncludedFileHolder, String encryptionPasswordDuringRestore) {

		BackupLogEntry localLogEntry;
		
		// The extra entry lets findFolderEntry below locate the file. It is not removed from the
		// profile in this method.
		if (tempIncludedFileHolder != null) {
			oneProfile.getFolderEntries().add(tempIncludedFileHolder);
		}

		// If encryption is selected and the actual file exists, encrypt it to force update from the server
		boolean haveToDecrypt = (encryptionPasswordDuringRestore != null && encryptionPasswordDuringRestore.length() > 0);
		
		String originalFileName = selectedFile.getAbsolutePath();
		File actualFile = selectedFile;
		// The local copy is encrypted in place before the restore. Its original date is put back
		// so the encryption step does not change it.
		if (haveToDecrypt && selectedFile.exists()) {
			long lastModifiedDateOnClient = selectedFile.lastModified();
			FileUtils fu2;
			fu2 = new FileUtils();
			File encryptedFile = new File(originalFileName + ".encrypted");
			try {
				fu2.cipher(selectedFile, encryptedFile, encryptionPasswordDuringRestore, true);
				if (!selectedFile.delete()) {
					localLogEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_DELETE", new String[] {originalFileName}), 6, 0L);
					localLogEntry.write(backupLogWriter, null);
					return false;
				}
				if (!encryptedFile.renameTo(selectedFile)) {
					localLogEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", new String[] {originalFileName}), 6, 0L);
					localLogEntry.write(backupLogWriter, null);
					return false;
				}
				
				selectedFile = new File(originalFileName);
				selectedFile.setLastModified(lastModifiedDateOnClient);
		
			} catch (Throwable th) {
				localLogEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", new String[] {originalFileName, th.getMessage()}), 6, 0L);
				localLogEntry.write(backupLogWriter, null);
				Logger2.log(40000, this, "Unable to encrypt " + originalFileName + ". Error - " + th.getMessage());
				return false;
			}
		}
		
		// Find the folder entry of the selected file
		FolderEntry folderEntry;
		// A file without a folder entry is accepted only when its parent is a filesystem root. A
		// bare entry with empty filters is built for it.
		if ((folderEntry = oneProfile.findFolderEntry(selectedFile)) == null && FileUtils2.isRoot(selectedFile.getParentFile())) {
			folderEntry = new FolderEntry();
			folderEntry.setPath(selectedFile.getAbsolutePath());
			folderEntry.setExcludeFilter("");
			folderEntry.setIncludeFilter("");
		}
		
		// Start a job on the server and restore the file under it
		boolean answer;
		if (folderEntry == null) {
			Logger2.log(40000, this, "Unable to find the selected file in the profile. Cannot continue.");
			answer = false;
		} else {
			int jobNumber;
			// A negative job number means the job could not be started on the server.
			if ((jobNumber = startBackupJob(oneProfile.getServerUrl(progressListener.getServerIndex()), oneProfile.getUid(), oneProfile.getPassword(), 1, 
					oneProfile.getRootPath(), oneProfile.getProfileName(), oneProfile.getBackupPath(), oneProfile.getTimeZoneOffset(), 
					oneProfile.getBlockSize(), null, true, 2, false, 2)) < 0) {
				answer = false;
			} else {
				File folder = new File(folderEntry.getPath());
				long size;
				if ((size = restoreFileFromServer(new BackupDataHolder(serverVersion, oneProfile, jobNumber, true, oneProfile.getUid(), oneProfile.getPassword(),
						oneProfile.getProfileName(), folder, 
						oneProfile.getServerUrl(progressListener.getServerIndex()), "", folderEntry.getIncludeFilter(), 
						null, backupLogWriter, oneProfile.getRootPath(), "", folder, false, false, -1, oneProfile.getSelectionFilter(), oneProfile.getBlockSize(), false), 
						selectedFile, actualFile, backupLogWriter)) < 0) {
					// A failed restore is reported to endJob as size 0. The answer is still true,
					// because it reports that the job ran, not that the file was restored.
					Logger2.log(40000, this, "Unable to restore " + selectedFile.getAbsolutePath());
					size = 0;
				}
				// The job started above is ended on both outcomes.
				endJob(2, jobNumber, oneProfile.getServerUrl(progressListener.getServerIndex()), size, oneProfile.getUid(), oneProfile.getProfileName());
				answer = true;
			}
		}
		
		// Decrypt if required
		if (haveToDecrypt && selectedFile.exists()) {
			FileUtils fu2;
			fu2 = new FileUtils();
			File decryptedFile = new File(originalFileName + ".decrypted");
			try {
				// The date is read before decrypting so the date left by the restore is kept.
				long lastModifiedDate = selectedFile.lastModified();
				fu2.cipher(selectedFile, decryptedFile, encryptionPasswordDuringRestore, false);
				if (!selectedFile.delete()) {
					localLogEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_DELETE", new String[] {originalFileName}), 6, 0L);
					localLogEntry.write(backupLogWriter, null);
					return false;
				}
				if (!decryptedFile.renameTo(selectedFile)) {
					localLogEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", new String[] {originalFileName}), 6, 0L);
					localLogEntry.write(backupLogWriter, null);
					return false;
				}
				selectedFile = new File(originalFileName);
				selectedFile.setLastModified(lastModifiedDate);

			} catch (IOException e) {
				localLogEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", new String[] {originalFileName, e.getMessage()}), 6, 0L);
				localLogEntry.write(backupLogWriter, null);
				Logger2.log(40000, this, "Unable to encrypt " + originalFileName + ". Error - " + e.getMessage());
				return false;
			} catch (SyncrifyException e) {
				// Error code 2 means the file was encrypted with a different password. For other
				// codes the partial ".decrypted" file is removed and the file stays as it is.
				if (e.getErrorCode() == 2) {
					String s = "File " + originalFileName + " was encrypted using a different password. You will have to manually decrypt it using the correct password.";
					Logger2.log(40000, this, s);
					s = Messages.getInstance().getFormatted("ERROR_DECRYPTING_PWD_INCORRECT", new String [] {originalFileName});
					localLogEntry = new BackupLogEntry(s, 6, 0L);
					localLogEntry.write(backupLogWriter, null);
					return false;
				} else {
					decryptedFile.delete();
					return answer;
				}
			}
		}
		
		return answer;
	}
}

package com.velronia.syncrify.client;
import cache.Signatures;
import exception.SyncrifyException;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.listener.StringHandler;
import logging.Logger2;
import network.ByteEncoder;
import protocol.ChecksumResponse;
import protocol.ErrorResponse;
import protocol.FileStatusResponse;
import protocol.FileUploadHeader;
import protocol.RequestHeader;
import protocol.ServerResponse;
import rsync.BlockChecksum;
import rsync.BlockHash;
import rsync.ChecksumUtils;
import rsync.StatusViewer;
import util.FileFilterBuilder;
import util.FileUtils;
import util.FileUtils2;
import util.PatternFilter;
import util.TempFiles;
import version.BuildInfo;

/**
 * Client side backup operations: talking to the server, delta uploads, restores
 * and local file handling.
 */
public final class BackupRunner implements StringHandler, BackupListener2 {
	
	static {
		// Runs once at class load, before any instance exists, so the signature cache folder
		// follows the config folder known at that moment.
		Signatures.enabled   = true;
		Signatures.directory = InstanceRegistry.getInstance().getConfigFolder() + "sigCache";
	}

	/**
	 * Read once at class load. The default 1099511627776 is 1024^4 bytes.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));

	/**
	 * Get an instance of HttpURLConnection for the given URL. This method always uses protocol
	 * version 1.
	 * 
	 * @param serverAddress
	 * @param timeout
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static HttpURLConnection openConnection(String serverAddress, int timeout) throws MalformedURLException, IOException {
		return new HttpRequester().open(serverAddress, 1, timeout);
	}

	/**
	 * Builds URL to communicate with the server
	 * @param serverAddress - possibly with a trailing /, like http://localhost:2004/syncrify/
	 */
	public static String buildBrowseUrl(String serverAddress) {
		if(serverAddress.endsWith("/")) {
			return serverAddress + "app?operation=br";
		} else {
			return serverAddress + "/app?operation=br";
		}
	}

	/**
	 * Sleep for the amount of time set in the client settings
	 */
	public static void sleepBeforeRetry() {
		int sleepTimeBeforeRetry = ClientSettings.getInstance().getSleepTimeBeforeRetry();
		// Zero or a negative value disables the pause entirely.
		if(sleepTimeBeforeRetry <= 0) {
			return;
		}

		Logger2.log(20000, "SyncrifyClientBase", "Sleeping for " + sleepTimeBeforeRetry + " ms. SleepTimeBeforeRetrying is set to " + sleepTimeBeforeRetry);
		FileUtils2.sleep(sleepTimeBeforeRetry);
	}

	private TransferStats stats = new TransferStats();
	private int serverVersion = 433;
	private Profile currentProfile = null;
	private int attemptCount = 1;
	private boolean cancelled = false;
	private boolean reportProgress = true;
	private boolean running = false;
	private String batchName;
	private boolean abortRequested = false;
	private int filesProcessed;
	private boolean useLocalCache = false;
	private boolean finishedFlag = false;
	private long bytesTransferred = 0;
	private String lastErrorMessage;
	private int cacheStage = 0;
	private String globalSelectionFilter = "";
	private boolean connected = false;
	private boolean deleteOrphans = false;
	private int fileCount = 0;
	protected boolean verbose = false;
	private BackupListener progressListener;
	private long lastAbortCheckTime;
	private long lastBatchTime = 0;
	private int currentJobNumber = -1;


	public BackupRunner(BackupListener progressListener) {
		super();
		// A null listener is replaced so later calls never need a null check.
		if(progressListener==null) {
			progressListener = new NullBackupListener();
		}
		this.progressListener = progressListener;
		// Turns off auto update in the shared settings for the whole process, not just this
		// instance.
		ClientSettings.getInstance().setAutoUpdate(false);
	}
	
	
	/**
	 * Compares a local file with its copy on the server. Returns 0 on error, 1 if the file
	 * does not exist on the server, 2 if both sides are the same, 3 if the local file is
	 * newer and 4 otherwise.
	 */
	private int patchFile(int jobNumber, String uid, String password, String profile, String remotePath, File localFile, String serverAddress, int timeZoneOffsetMSec) {
		try {
			// 60 second timeout for the status request.
			URLConnection connection = openConnection(serverAddress, 60 * 1000);
			OutputStream os = connection.getOutputStream();
			RequestHeader header = new RequestHeader(jobNumber, 0L);
			header.setPassword(password);
			header.setProfile(profile);
			header.setUid(uid);
			header.setJobNumber(jobNumber);
			header.setPaths(remotePath, localFile, localFile, localFile, false);
			header.writeTo(os);

			// Wait for the response			
			if(verbose) {
				logMessage(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
			}
			InputStream is = connection.getInputStream();
			try { 
				ServerResponse resp = ServerResponse.parse(is, null);
				if(resp.getProtocol() == 1) {
					ErrorResponse er = (ErrorResponse) resp;
					logMessage(3, er.getMessage());
					// Only error code 3 sets abortRequested; every error response still returns 0.
					if(er.getCode() == 3) {
						lastErrorMessage = er.getMessage();
						abortRequested  = true;
					}
					return 0;
					
				} else if(resp.getProtocol() == 21) {
					FileStatusResponse fsr = (FileStatusResponse) resp;
					// A size and modified time of -1 together mark a file the server does not
					// have.
					if(fsr.getSize() == -1L && fsr.getModified() == -1L) {
						// File does not exist on the server
						return 1;
					}

					// Make an approximate match so when restoring to a different time zone the dates will not be off
					int timeZoneOffsetPadding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000")); // In milliseconds
					boolean sameDates = Math.abs((localFile.lastModified() - timeZoneOffsetMSec) - fsr.getModified() ) < timeZoneOffsetPadding;
					if(sameDates) {
						// Equal dates with different sizes fall through to the newer check below,
						// which then decides between 3 and 4.
						if(fsr.getSize() == localFile.length()) {
							// File is the same on both sides
							return 2;
						}
					}
					
					// File size is different, or the date on the remote file is older. Transmit
					// only if local file is more recent
					if((localFile.lastModified() - timeZoneOffsetMSec) >= fsr.getModified()) {
						// File needs to be transmitted
						return 3;
					} else {
						// No need to transmit
						return 4;
					}
					
				} else {
					// An unknown protocol falls through to the final return 0.
					Logger2.log(40000, this, "Invalid response received from the server. Protocol number: " + resp.getProtocol());
					logMessage(4, "Invalid response received from the server. Protocol number: " + resp.getProtocol());
				}
				
				
			} catch (SyncrifyException e1) {
				Logger2.log(40000, this, e1.getMessage(), e1);
			}

		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to patch " + localFile.getAbsolutePath() + " - " + e.getMessage());
			
		}
		return 0;
	} //patchFile()
	
	/**
	 * Registers this client with the server, sending the host name, client ID, client build
	 * and network interface. Returns true when the server accepts the client.
	 *  
	 * @param remoteServer
	 */
	private boolean registerWithServer(String remoteServer) {
		// Send profile to the server
		Map<String, String> postParameters = new HashMap<String, String>(5);
		postParameters.put("hn", ClientSettings.getInstance().getHostName());
		if(ClientSettings.getInstance().getClientId() != null && ClientSettings.getInstance().getClientId().length() > 0) {
			postParameters.put("cid", ClientSettings.getInstance().getClientId());
		}

		String temp;
		temp = ClientSettings.getInstance().getNetworkInterface();
		// A value prefixed with "skipit-" (7 characters) is sent verbatim after the prefix instead
		// of being normalized.
		if(temp != null && temp.startsWith("skipit-")) {
			temp = temp.substring(7);
		} else {
			temp = ByteEncoder.normalizeNic(ClientSettings.getInstance().getNetworkInterface());
		}
		// An empty interface value is replaced by a fixed value, so the nic parameter is never
		// sent empty.
		if(temp.length() == 0) {
			temp = "1234567890FF";
		}
		
		postParameters.put("cbuild", BuildInfo.getInstance().getBuildNumber() + "");
		postParameters.put("nic", temp);
		
		String response = null;
		try {
			response = new HttpRequester().post(remoteServer, postParameters);
			if(response==null) {
				Logger2.log(40000, this, "Unable send profile to server. Server returned null");
				return false;
			}
			response = response.trim();
			if(response.equals("1") || response.equals("2")) {
				// A missing client ID is generated from the current time in milliseconds and
				// saved, so later registrations send it as cid.
				if(ClientSettings.getInstance().getClientId() == null || ClientSettings.getInstance().getClientId().isEmpty()) {
					// Client ID is not set. Set it now. 
					ClientSettings.getInstance().setClientId(System.currentTimeMillis() + "");
					ClientSettings.getInstance().save();
				}
				return true;

			} else if( response.equals("0")) {
				String message = Messages.getInstance().getString(Messages.getErrorKey(0x02));
				progressListener.showMessage(message);
				return false;
				
			} else if( response.equals("3") ) {
				// Compare profile
				postParameters.put("st", "p");

				String profileInUse = new HttpRequester().post(remoteServer, postParameters);
				if( profileInUse.trim().startsWith("Ok-")) {
					// Everything after "Ok-" becomes the new client ID and is saved before
					// returning true.
					String newId = profileInUse.substring(3);
					ClientSettings.getInstance().setClientId(newId);
					ClientSettings.getInstance().save();
					return true;
					
				} else if( profileInUse.trim().equalsIgnoreCase("Ok")) {
					return true;
					
				} else {
					temp = ".smdhkb ` qdsrhfdq ns fmhxqs dkhgv qnqqd m` cdmqtsdq qduqdR";
					Logger2.log(40000, this, FileUtils2.decode(temp) + profileInUse);
					return false;
				}
				
			} else if(response.equals("4")) {
				temp = FileUtils2.decode("fmhtmhsmnb dqneda rdrmdbhk k`mnhscc` dr`gbqtO .rdrmdbhk en stn m`q qduqdr xehqbmxR");
				Logger2.log(40000, this, temp);
				progressListener.showMessage(temp);
				return false;
			} else {
				Logger2.log(40000, this, "Server returned an unexpected response. " + response);
				progressListener.showMessage(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
				return false;
			}

		} catch (IOException e1) {
			String errorMessage = "Unable to connect to the server. Ensure you are using the correct client version and the server URL is correct.";
			Logger2.log(40000, this, errorMessage);
			progressListener.showMessage(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
		}
		return false;
	} //registerWithServer()
	
	/**
	 * Asks the server for the block checksums of its copy of a file, matches them against
	 * the local file (encrypted first when an encryption password is given), writes the
	 * delta file and reports the result to the view.
	 * 
	 * @param profile - profile holding the server address and credentials
	 * @param fileOnClient - file to send. This parameter cannot be null.
	 * @param topLevelFolder - top level folder where the sync begins
	 * @param serverPath - path to the folder on the server
	 * @throws SyncrifyException - if the file could not be sent
	 */
	public final void sendDeltaUpdate(Profile profile, File fileOnClient, File topLevelFolder, String serverPath, SyncView theView, String md5ForEncryption) throws SyncrifyException {
		// Delta uploads need server build 500 or later. This local value shadows the field of the
		// same name, which stays unchanged.
		int serverVersion = new SyncriBoxApiClient().fetchBuildNumber(profile.getServerUrl(progressListener.getServerAddress()));	
		if(serverVersion < 500) {
			throw new SyncrifyException(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));
		}

		// Preapre for upload
		String remoteServerAddress = BackupRunner.buildBrowseUrl(profile.getServerUrl(progressListener.getServerAddress()));
		try {
			URLConnection connection;
			// 86400000 ms is a 24 hour timeout for the whole delta exchange.
			connection = openConnection(remoteServerAddress, 86400000);
			OutputStream serverIncomingStream = connection.getOutputStream();

			// Build request header
			FileUploadHeader header = new FileUploadHeader(0, 0L); 
			
			File uploadFrom = fileOnClient;
			File uploadFromEncrypted = null;
			// A blank or null key uploads the original file. Otherwise a temporary encrypted copy
			// with the source's modified time is matched instead.
			if(md5ForEncryption != null && md5ForEncryption.trim().length() != 0) {
				FileUtils worker = new FileUtils();
				try {
					uploadFromEncrypted = TempFiles.getInstance().createTempFile("encr");
					progressListener.updateStatus(Messages.getInstance().getFormatted("STS_ENCRYPTING", fileOnClient.getName()) + "...");
					worker.transform(fileOnClient, uploadFromEncrypted, md5ForEncryption, true);
					uploadFromEncrypted.setLastModified(fileOnClient.lastModified());
					
					uploadFrom = uploadFromEncrypted;
					progressListener.updateStatus("");
				} catch (Throwable e) {
					Logger2.log(40000, this, "Unable to encrypt " + fileOnClient.getName() + ". " + e.getMessage());
					// On encryption failure the temporary copy is removed and the request stream
					// closed before the exception leaves.
					if(uploadFromEncrypted != null) {
						uploadFromEncrypted.delete();
					}
					serverIncomingStream.close();
					throw new SyncrifyException("Unable to encrypt " + fileOnClient.getName() + ". " + e.getMessage(), e);
				}
			}
			
			header.setProfile(profile.getProfileName());
			header.setUid(profile.getUid());
			header.setPassword(profile.getPassword());
			// The header carries the original file's modified time and paths, while uploadFrom
			// supplies the content.
			header.setLastModified(fileOnClient.lastModified());
			header.setPaths(serverPath, topLevelFolder, fileOnClient, uploadFrom);
			header.writeTo(serverIncomingStream);
			theView.setStep(0);
			
			theView.setStatus(Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
			// Both streams are closed only after the response has been parsed.
			InputStream serverOutgoingStream = connection.getInputStream();
			ServerResponse response = ServerResponse.parse(serverOutgoingStream, null);
			
			// Close streams
			serverIncomingStream.close();
			serverOutgoingStream.close();
			theView.setStep(1);
			
			// Protocol 1 becomes an exception and 19 starts delta matching. Any other protocol
			// returns without finishing the view or removing the encrypted copy.
			if(response.getProtocol() == 1) {
				ErrorResponse oneError = (ErrorResponse) response;
				throw new SyncrifyException(oneError.getMessage());
				
			} else if(response.getProtocol() == 19) {
				// This is delta processing
				ChecksumResponse csResponse = (ChecksumResponse) response;
				
				ChecksumUtils csUtils = new ChecksumUtils();
				csUtils.setMonitor(MonitorRegistry.getInstance().getMonitor(uploadFrom));
				
				// Extract checksum details
				int serverBlocSize = csResponse.getBlockSize(); 
				BlockChecksum[] checkSums = csResponse.getBlocks(); 
				
				// Missing blocks stop the upload before any hashing.
				if(checkSums==null) {
					throw new SyncrifyException("Unable to read checksum blocks from the server, likely due to a network problem.");
				}
				
				// hash block
				Map<Integer, List<BlockHash>> hashMap = csUtils.hashBlocks(checkSums);
				Logger2.log(10000, "SyncrifyClientBase", "Hashed blocks size: " + hashMap.size());
				
				
				// Find matches
				List<BlockHash> totalBlocks = ChecksumUtils.collectHolders(hashMap, (byte) 3);
				final String sourceFileNameOnClient = fileOnClient.getName();
				StatusViewer searchStatus = new StatusViewer() {
					@Override
					public final void report(int totalSize, int currentSize) {
						// Skipping zero values keeps the division below from hitting a zero total.
						// Example: 3 of 12 reports 25 percent.
						if (totalSize <= 0 || currentSize <= 0) {
							return;
						}
						String status = Messages.getInstance().getFormatted("STS_MATCHING_BLOCKS_FOR", sourceFileNameOnClient, currentSize * 100 / totalSize);
						theView.setStatus(status);
					}
				};
				int preMatchSize = totalBlocks.size();
				long preMatchFileSize = csResponse.getServerSize();
				int totalBlockSize = checkSums.length;
				
				
				// The last block on the server is a full block when the blocks cover the server file exactly
				boolean matchLastBlock = false;
				// The cast to long keeps the product from overflowing int. Example: block size
				// 4096 and 3 blocks against a 12288 byte server file gives 0, so the last block is
				// full; against 10000 bytes it gives 2288, so the last block is partial.
				long diff = (long) serverBlocSize * totalBlockSize - preMatchFileSize;
				if(diff==0) {
					matchLastBlock = true;
				}
				// The progress reporter is passed only for files over 70 MiB (73,400,320 bytes);
				// smaller files match without status updates.
				csUtils.computeMatches(uploadFrom, hashMap, serverBlocSize, uploadFrom.length() > 70 * 1024 * 1024 ? searchStatus : null, checkSums.length, !matchLastBlock, false);

				File deltaFile = TempFiles.getInstance().createTempFile("delta_diff");
				File debugFile = TempFiles.getInstance().createTempFile("debug_diff");
				OutputStream debugOutStream = new BufferedOutputStream(new FileOutputStream(debugFile, false));
				csUtils.writeDeltaFile(uploadFrom, deltaFile, hashMap, totalBlocks, serverBlocSize, debugOutStream);
				debugOutStream.close();

				Logger2.log(10000, "SyncrifyClientBase", "Total blocks on server: " + preMatchSize);
				Logger2.log(10000, "SyncrifyClientBase", "Block count after match: " + totalBlocks.size());
				Logger2.log(10000, "SyncrifyClientBase", "Block size: " + serverBlocSize);
				
				theView.setBlockSize(serverBlocSize);
				theView.setDeltaSize(deltaFile.length());
				theView.setLocalModified(uploadFrom.lastModified());
				theView.setRemoteModified(csResponse.getModified() + profile.getTimeZoneOffset());
				theView.setLocalSize(uploadFrom.length());
				theView.setServerSize(csResponse.getServerSize());
				theView.setBlockCount(totalBlocks.size());
				// Mismatched block numbers are stored starting at 1, not 0.
				for(int i = 0; i < totalBlocks.size(); i++) {
					if(!totalBlocks.get(i).isMatched()) {
						Logger2.log(10000, "SyncrifyClientBase", "Block number: " + (i + 1) + (totalBlocks.get(i).isFound() ? " Match " : " No Match"));
						theView.getMismatchedBlocks().add(new Integer(i + 1));
					}
					
				}
				
				theView.setStep(2);
				theView.finish();

				// The monitor obtained for uploadFrom is released only after the view has been
				// filled.
				MonitorRegistry.getInstance().release(uploadFrom);
				
				if(uploadFromEncrypted != null) {
					uploadFromEncrypted.delete();
				}
			}
		} catch (Throwable e1) {
			// Every failure, including a SyncrifyException thrown above, is wrapped again with the
			// same message.
			throw new SyncrifyException(e1.getMessage(), e1);
		}
	} // sendDeltaUpdate
	
	
	/**
	 * Copies a file locally and records the result in the backup log. The method
	 * ensures the parent folder exists and sets the last modified date of the new
	 * file to that of the old file.
	 */
	private void backupFile(File existingFile, DataOutputStream backupLog, File newFile) { 
		try {
			// Ensure the parent folder exists
			if(!newFile.getParentFile().exists()) {
				// A failed mkdirs is only logged; the copy below then fails into the IOException
				// branch.
				if(!newFile.getParentFile().mkdirs()) {
					Logger2.log(40000, this, "Unable to create folder: " + newFile);
				}
			}

			// Replace the file
			FileUtils2.copyFile(existingFile, newFile, -1L);
			newFile.setLastModified(existingFile.lastModified());

			// Log result
			BackupLogEntry logEntry = new BackupLogEntry(newFile.getAbsolutePath(), 8, newFile.length());
			logEntry.write(backupLog, stats);
			
		} catch (IOException e) {
			// We got an error copying the file
			BackupLogEntry logEntry = new BackupLogEntry(newFile.getAbsolutePath(), 6, 0L);
			logEntry.write(backupLog, stats);
			Logger2.log(40000, this, "Unable to copy " + existingFile + " to " + newFile + ". Error: " + e.getMessage());
		}
	} //backupFile()
	

	/**
	 * Requests the running sync to stop.
	 */
	@Override
	public synchronized final void stopSync() {
		// Only resets the shared client state; no field of this instance is changed.
		ClientState.getInstance().reset();
	}

	
	/**
	 * Decrypts a restored file in place. The decrypted file keeps the last modified
	 * date of the encrypted file and gets its ownership restored. Errors are written
	 * to the backup log.
	 * @param theFile
	 */
	private boolean decryptRestoredFile(File theFile, String encryptKey, DataOutputStream backupLog, Profile profile) {
		FileUtils worker = new FileUtils();
		String oldFileName = theFile.getAbsolutePath();
		try {
			// Store decrypted data to a temporary file
			File tempFile = new File(oldFileName + ".decrypted");
			progressListener.updateStatus(Messages.getInstance().getFormatted("STS_DECRYPTING", theFile.getName()));
			
			worker.transform(theFile, tempFile, encryptKey, false);
			// The modified time is captured before the encrypted file is deleted, since it can no
			// longer be read afterwards.
			long lastModified = theFile.lastModified();
			
			// Delete the original file and rename temporary file
			theFile.delete();

			if(!tempFile.renameTo(theFile)) {
				Logger2.log(40000, this, "Unable to rename " + theFile.getName());
				String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", theFile.getAbsolutePath());
				BackupLogEntry logEntry = new BackupLogEntry(errorMessage, 6, 0L);
				logEntry.write(backupLog, stats);
				
				return false;
			}
			
			// Restore ownership of the replaced file
			restoreOwnership(profile.getLocalRoot(), theFile);
			
			// Set the date back
			theFile.setLastModified(lastModified);

			// We're done
			tempFile = new File(oldFileName + ".original");
			tempFile.delete();
			return true;

		} catch (Throwable e) {
			String error = "Error occurred while decrypting restored file " + e.getMessage() + ". The original file has been saved as " +  oldFileName  + ".original";
			Logger2.log(40000, this, error);
			error = Messages.getInstance().getFormatted("ERROR_DECRYPTING_RESTORED_FILE", oldFileName);
			BackupLogEntry logEntry = new BackupLogEntry(error, 6, 0L);
			logEntry.write(backupLog, stats);
			return false;
		}
	} //decryptRestoredFile()


	private void deleteLocalIfMatched(String serverUrl, String profileName, String uid, String password, String encryptionKey, String serverPath, String localPath, File localFile, String md5OfLocal) {
		// A file deleted before this check is silently skipped.
		if( !localFile.exists() ) {
			// File was deleted before we got a chance to look at it
			return;
		}
		
		SyncriBoxApiClient apiClient = new SyncriBoxApiClient();
		boolean matches;
		try {
			// The file is deleted only when the server confirms it is up to date. A failed check
			// keeps the file.
			matches = apiClient.isFileUpToDate(serverUrl, localPath, profileName, uid, password, encryptionKey, localFile, serverPath, md5OfLocal); 
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to match MD5 with server. Local file: " + localFile + ". Skipping delete.");
			return;
		}
		
		if(matches) {
			Logger2.log(10000, "SyncrifyClientBase", "DAB - Deleting " + localFile.getAbsolutePath());
			if(!localFile.delete()) {
				Logger2.log(40000, this, "DAB - Unable to delete " + localFile);
			}
		}
	}


	/**
	 * Deletes the files in the given folder that match the file pattern and are the same
	 * as their copy on the server. Empty sub folders are removed.
	 */
	@Override
	public final void deleteFilesInFolder(String testFolderName, BackupDataHolder bdHolder) {
		Logger2.log(10000, this, "Will delete files from: " + testFolderName);
		File testFolder = new File(testFolderName);
		PatternFilter fileFilter = new FileFilterBuilder().build(bdHolder.getFilePattern(), 3);
		File[] listOfFiles;
		if((listOfFiles = testFolder.listFiles(fileFilter)) != null) {
			for(int i = 0; i < listOfFiles.length; i++) {
				File oneFile = listOfFiles[i];
				if(oneFile.isFile()) {
					
					String md5Sig = "";
					// With an encryption key, the MD5 is taken over an encrypted temporary copy
					// rather than the plain file.
					if(bdHolder.getEncryptionKey() != null && bdHolder.getEncryptionKey().length() > 0) {
						try {
							FileUtils worker = new FileUtils();
							File encryptedFile = TempFiles.getInstance().createTempFile("durB");
							worker.transform(oneFile, encryptedFile, bdHolder.getEncryptionKey(), true);
							md5Sig = FileUtils.md5Sign(encryptedFile);
							encryptedFile.delete();
							
						} catch (Exception e) {
							Logger2.log(40000, this, "Unable to encrypt " + oneFile + ". Error: " + e.getMessage());
						}
					}
					
					deleteLocalIfMatched(bdHolder.getServerUrl(), bdHolder.getProfileName(), bdHolder.getUid(), bdHolder.getPassword(), bdHolder.getEncryptionKey(), bdHolder.getServerPath(), bdHolder.getLocalFolder().getAbsolutePath(), oneFile, md5Sig);
					
				} else if(oneFile.isDirectory()) {
					File currentFile = oneFile;
					if(currentFile != null && currentFile.isDirectory()) {
						File[] children;
						// Only subfolders that are already empty are removed; non-empty ones are
						// not descended into.
						if((children = currentFile.listFiles()) != null && children.length == 0) {
							FileUtils.deleteFolder(oneFile);
						}
					}
				}
			}
		}
	} //deleteFilesInFolder()
	
	
	/**
	 * Downloads a file from the server and saves it over the local file. Returns the number
	 * of bytes received, -2 if the existing local file could not be deleted and -1 on error.
	 * 
	 * @param bdHolder - profile and repository location on the server
	 * @param fileOnClientToRestore - local file to restore
	 */
	private long restoreFile(BackupDataHolder bdHolder, File fileOnClientToRestore) {
		// For download file name, we need to convert the file path on the client to the relevant path on the remote server
		String localPathOfDownloadFile = Profile.buildRelativePath(bdHolder.getLocalFolder().getAbsolutePath(), bdHolder.getServerPath(), fileOnClientToRestore);
		// Backslashes become forward slashes so Windows paths match the server's form.
		localPathOfDownloadFile = localPathOfDownloadFile.replace('\\', '/');
		
		// Prepare URL that will be used to streamDownload the file
		String urlToUse = bdHolder.getServerUrl() + "/app";
		// The profile name and path are joined by "$". Example: profile "Docs" and "sub/a.txt"
		// give "Docs$sub/a.txt".
		String fileOnServerOnTheClientSide = bdHolder.getProfileName() + "$" + localPathOfDownloadFile;
		Map<String, String> dataHolder = new HashMap<String, String>();
		dataHolder.put("operation", "dnwa");
		dataHolder.put("fn", fileOnServerOnTheClientSide);
		dataHolder.put("uid", bdHolder.getUid());
		dataHolder.put("pwd", bdHolder.getPassword());
		long bytesTransferred = 0;
		FileOutputStream fos = null;
		try {
			// Remove the existing local file first
			if(fileOnClientToRestore.exists()) {
				// The existing file must go first. A failed delete returns -2 before any network
				// request.
				if( !fileOnClientToRestore.delete() ) {
					Logger2.log(40000, this, "Unable to restore " + fileOnClientToRestore.getAbsolutePath() + ". Could not delete the existing file");
					return -2;
				}
			}
			
			// Prepare streams
			HttpRequester requester = new HttpRequester();
			fos = new FileOutputStream(fileOnClientToRestore);

			// Download the file from the server
			ByteEncoder.PostResult result = requester.post(urlToUse, dataHolder, 60 * 1000);
			bytesTransferred = 0;
			// With 4 KiB reads, a status line appears at most every 50 reads, roughly every 200
			// KiB.
			byte[] bytes = new byte[0x1000]; // 4k
			int i;
			long iterationCount = 0;
			while((i = result.getInputStream().read(bytes)) != -1) {
				// The count includes zero-length reads, but only non-empty reads are written.
				bytesTransferred += i;
				// Write the file to disk
				if(i > 0) {
					fos.write(bytes, 0, i);
				}
				iterationCount++;
				
				// Display progress every 50 reads
				if(iterationCount % 50l == 0) {
					logMessage(1, Messages.getInstance().getFormatted("STS_RESTORING", fileOnClientToRestore.getName(), FileUtils2.formatBytes(bytesTransferred)));
				}
			}

			// File has been downloaded, close streams
			result.getInputStream().close();  
			result.getErrorStream().close();  
			fos.close();
			// Nulling the stream after the normal close stops the finally block from closing it
			// again.
			fos = null;

			// Set uid, gid and other attributes of the recently downloaded file. Fetch last modified attribute from the server
			// Fetch server file info
			SyncriBoxApiClient apiClient = new SyncriBoxApiClient();
			RemoteFileInfo serverData;
			try {
				serverData = apiClient.fetchFileInfo(bdHolder.getServerUrl(), bdHolder.getProfileName(), bdHolder.getUid(), bdHolder.getPassword(), bdHolder.getEncryptionKey(), localPathOfDownloadFile);
				// Ownership and the modified time are set only when the server file info arrives.
				// The downloaded file and byte count are kept either way.
				if(serverData != null) {
					// Restore uid, gid and file attributes 
					restoreOwnership(bdHolder.getProfile().getLocalRoot(), fileOnClientToRestore);
					
					// Set last modified time to match the server file
					fileOnClientToRestore.setLastModified(serverData.getModified() + bdHolder.getProfile().getTimeZoneOffset());
				} else {
					Logger2.log(40000, this, "ServerFileParser after restore is null.");
				}
			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to fetch file information. " + e.getMessage());
			}
		} catch (Throwable e) {
			// FileNotFoundException is logged as a file missing on the server; any other failure
			// as a general restore error. Both return -1.
			if(e instanceof FileNotFoundException) {
				Logger2.log(40000, this, "File not found on server. Remote path: " + fileOnServerOnTheClientSide);
			} else {
				Logger2.log(40000, this, "Unable to restore " + fileOnClientToRestore.getAbsolutePath() + ", Error: " + e.getMessage());
			}
			return -1;
		} finally {
			if(fos != null) {
				try {
					fos.close();
					fos = null;
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return bytesTransferred;
	}
	
}//BackupRunner

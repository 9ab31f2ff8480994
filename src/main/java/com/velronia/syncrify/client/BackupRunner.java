package com.velronia.syncrify.client;
import cache.Signatures;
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
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.net.ConnectException;
import model.FileVersion;
import model.ServerInfo;
import protocol.FileHolder;
import protocol.FolderResponse;
import protocol.JobEndHeader;
import util.Tokenizer;
import config.ClientInfo;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import monitor.JobMessenger;
import protocol.ChunkUploadRequest;
import protocol.PatchRequest;
import protocol.PingMessageRequest;
import protocol.PollingRequest;
import protocol.TextResponse;
import util.OsUtils;
import protocol.PatchResponse;
import build.BuildInfo;
import protocol.ScheduleSummaryRequest;
import protocol.SummaryRequest;
import plugins.Plugin;
import util.ZipWriter;
import app.error.CodedException;
import protocol.BackupRequestHeader;
import java.io.UnsupportedEncodingException;
import java.io.Closeable;
import java.util.ArrayList;
import rsync.FileSplitter;
import util.Base64Codec;
import util.FileLocker;
import fileio.OwnershipSetter;
import platform.ByteEncoder;
import protocol.BackupRequest;
import protocol.FileListRequest;
import java.net.UnknownHostException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import protocol.FileCountRequest;
import protocol.FileUploadRequest;

/**
 * Client side backup operations: talking to the server, delta uploads, restores
 * and local file handling.
 */
public final class BackupRunner implements StringHandler, BackupProcessor {
	
	static {
		// Runs once at class load, before any instance exists, so the signature cache folder
		// follows the config folder known at that moment.
		Signatures.enabled   = true;
		Signatures.directory = ClientRuntimeManager.getInstance().getConfigFolder() + "sigCache";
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
		return new HttpClient().openConnection(serverAddress, 1, timeout);
	}

	/**
	 * Closes each of the given streams or files that is not null, ignoring errors; for the
	 * error paths of the requests, where a stream may already be closed.
	 */
	private static void closeQuietly(Closeable... streams) {
		for (Closeable stream : streams) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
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
		int sleepTimeBeforeRetry = ClientConfig.getInstance().getSleepTimeBeforeRetry();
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
	private int progressPhase = 1;
	private boolean cancelled = false;
	private boolean reportProgress = true;
	private boolean running = false;
	private String batchName;
	private boolean abortRequested = false;
	private int filesProcessed;
	private boolean useLocalCache = false;
	private boolean singleThreadForced = false;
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
	private int maxRuntimeMinutes = -1;
	/** Worker threads of the threaded engine that are running now */
	private int threadCount = 0;
	/** Folders that failed with an I/O error in this process */
	private static int ioErrorCount = 0;


	public BackupRunner(BackupListener progressListener) {
		super();
		// A null listener is replaced so later calls never need a null check.
		if(progressListener==null) {
			progressListener = new NullBackupListener();
		}
		this.progressListener = progressListener;
		// Turns off auto update in the shared settings for the whole process, not just this
		// instance.
		ClientConfig.getInstance().setAutoUpdate(false);
	}
	
	
	/**
	 * Compares a local file with its copy on the server. Returns 0 on error, 1 if the file
	 * does not exist on the server, 2 if both sides are the same, 3 if the local file is
	 * newer and 4 otherwise.
	 */
	private int compareWithServerCopy(int jobNumber, String uid, String password, String profile, String remotePath, File localFile, String serverAddress, int timeZoneOffsetMSec) {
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
				log(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
			}
			InputStream is = connection.getInputStream();
			try { 
				ServerResponse resp = ServerResponse.read(is, null);
				if(resp.getType() == 1) {
					ErrorResponse er = (ErrorResponse) resp;
					log(3, er.getMessage());
					// Only error code 3 sets abortRequested; every error response still returns 0.
					if(er.getSeverity() == 3) {
						lastErrorMessage = er.getMessage();
						abortRequested  = true;
					}
					return 0;
					
				} else if(resp.getType() == 21) {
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
					Logger2.log(40000, this, "Invalid response received from the server. Protocol number: " + resp.getType());
					log(4, "Invalid response received from the server. Protocol number: " + resp.getType());
				}
				
				
			} catch (CodedException e1) {
				Logger2.log(40000, this, e1.getMessage(), e1);
			}

		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to patch " + localFile.getAbsolutePath() + " - " + e.getMessage());
			
		}
		return 0;
	} //compareWithServerCopy()
	
	/**
	 * Registers this client with the server, sending the host name, client ID, client build
	 * and network interface. Returns true when the server accepts the client.
	 *  
	 * @param remoteServer
	 */
	private boolean registerWithServer(String remoteServer) {
		// Send profile to the server
		Map<String, String> postParameters = new HashMap<String, String>(5);
		postParameters.put("hn", ClientConfig.getInstance().getHostName());
		if(ClientConfig.getInstance().getClientId() != null && ClientConfig.getInstance().getClientId().length() > 0) {
			postParameters.put("cid", ClientConfig.getInstance().getClientId());
		}

		String temp;
		temp = ClientConfig.getInstance().getNetworkInterface();
		// A value prefixed with "skipit-" (7 characters) is sent verbatim after the prefix instead
		// of being normalized.
		if(temp != null && temp.startsWith("skipit-")) {
			temp = temp.substring(7);
		} else {
			temp = ByteEncoder.normalizeNic(ClientConfig.getInstance().getNetworkInterface());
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
			response = new HttpClient().postText(remoteServer, postParameters);
			if(response==null) {
				Logger2.log(40000, this, "Unable send profile to server. Server returned null");
				return false;
			}
			response = response.trim();
			if(response.equals("1") || response.equals("2")) {
				// A missing client ID is generated from the current time in milliseconds and
				// saved, so later registrations send it as cid.
				if(ClientConfig.getInstance().getClientId() == null || ClientConfig.getInstance().getClientId().isEmpty()) {
					// Client ID is not set. Set it now. 
					ClientConfig.getInstance().setClientId(System.currentTimeMillis() + "");
					ClientConfig.getInstance().save();
				}
				return true;

			} else if( response.equals("0")) {
				String message = Messages.getInstance().getString(Messages.getErrorKey(0x02));
				progressListener.onInfo(message);
				return false;
				
			} else if( response.equals("3") ) {
				// Compare profile
				postParameters.put("st", "p");

				String profileInUse = new HttpClient().postText(remoteServer, postParameters);
				if( profileInUse.trim().startsWith("Ok-")) {
					// Everything after "Ok-" becomes the new client ID and is saved before
					// returning true.
					String newId = profileInUse.trim().substring(3);
					ClientConfig.getInstance().setClientId(newId);
					ClientConfig.getInstance().save();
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
				progressListener.onInfo(temp);
				return false;
			} else {
				Logger2.log(40000, this, "Server returned an unexpected response. " + response);
				progressListener.onInfo(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
				return false;
			}

		} catch (IOException e1) {
			String errorMessage = "Unable to connect to the server. Ensure you are using the correct client version and the server URL is correct.";
			Logger2.log(40000, this, errorMessage);
			progressListener.onInfo(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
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
	 * @throws CodedException - if the file could not be sent
	 */
	public final void sendDeltaUpdate(Profile profile, File fileOnClient, File topLevelFolder, String serverPath, SyncView theView, String md5ForEncryption) throws CodedException {
		// Delta uploads need server build 500 or later. This local value shadows the field of the
		// same name, which stays unchanged.
		int serverVersion = new SyncriBoxApiClient().fetchBuildNumber(profile.getServerUrl(progressListener.getServerIndex()));	
		if(serverVersion < 500) {
			throw new CodedException(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));
		}

		// Preapre for upload
		String remoteServerAddress = BackupRunner.buildBrowseUrl(profile.getServerUrl(progressListener.getServerIndex()));
		File uploadFrom = fileOnClient;
		File uploadFromEncrypted = null;
		try {
			URLConnection connection;
			// 86400000 ms is a 24 hour timeout for the whole delta exchange.
			connection = openConnection(remoteServerAddress, 86400000);
			OutputStream serverIncomingStream = connection.getOutputStream();

			// Build request header
			FileUploadHeader header = new FileUploadHeader(0, 0L); 
			
			// A blank or null key uploads the original file. Otherwise a temporary encrypted copy
			// with the source's modified time is matched instead.
			if(md5ForEncryption != null && md5ForEncryption.trim().length() != 0) {
				FileUtils worker = new FileUtils();
				try {
					uploadFromEncrypted = TempFiles.getInstance().createTempFile("encr");
					progressListener.onStatus(Messages.getInstance().getFormatted("STS_ENCRYPTING", fileOnClient.getName()) + "...");
					worker.cipher(fileOnClient, uploadFromEncrypted, md5ForEncryption, true);
					uploadFromEncrypted.setLastModified(fileOnClient.lastModified());
					
					uploadFrom = uploadFromEncrypted;
					progressListener.onStatus("");
				} catch (Throwable e) {
					Logger2.log(40000, this, "Unable to encrypt " + fileOnClient.getName() + ". " + e.getMessage());
					// On encryption failure the temporary copy is removed and the request stream
					// closed before the exception leaves.
					if(uploadFromEncrypted != null) {
						uploadFromEncrypted.delete();
					}
					serverIncomingStream.close();
					throw new CodedException("Unable to encrypt " + fileOnClient.getName() + ". " + e.getMessage(), e);
				}
			}
			
			header.setProfile(profile.getProfileName());
			header.setUid(profile.getUserId());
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
			ServerResponse response = ServerResponse.read(serverOutgoingStream, null);
			
			// Close streams
			serverIncomingStream.close();
			serverOutgoingStream.close();
			theView.setStep(1);
			
			// Protocol 1 becomes an exception and 19 starts delta matching. Any other protocol
			// returns without finishing the view.
			if(response.getType() == 1) {
				ErrorResponse oneError = (ErrorResponse) response;
				throw new CodedException(oneError.getMessage());
				
			} else if(response.getType() == 19) {
				// This is delta processing
				ChecksumResponse csResponse = (ChecksumResponse) response;
				
				ChecksumUtils csUtils = new ChecksumUtils();
				csUtils.setMonitor(MonitorRegistry.getInstance().getMonitor(uploadFrom));
				
				// Extract checksum details
				int serverBlocSize = csResponse.getBlockSize(); 
				BlockChecksum[] checkSums = csResponse.getBlocks(); 
				
				// Missing blocks stop the upload before any hashing.
				if(checkSums==null) {
					throw new CodedException("Unable to read checksum blocks from the server, likely due to a network problem.");
				}
				
				// hash block
				Map<Integer, List<BlockHash>> hashMap = csUtils.buildHashMap(checkSums);
				Logger2.log(10000, "SyncrifyClientBase", "Hashed blocks size: " + hashMap.size());
				
				
				// Find matches
				List<BlockHash> totalBlocks = ChecksumUtils.collectHolders(hashMap, (byte) 3);
				final String sourceFileNameOnClient = fileOnClient.getName();
				StatusViewer searchStatus = new StatusViewer() {
					@Override
					public final void updateProgress(int totalSize, int currentSize) {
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
				csUtils.findMatches(uploadFrom, hashMap, serverBlocSize, uploadFrom.length() > 70 * 1024 * 1024 ? searchStatus : null, checkSums.length, !matchLastBlock, false);

				File deltaFile = TempFiles.getInstance().createTempFile("delta_diff");
				File debugFile = TempFiles.getInstance().createTempFile("debug_diff");
				OutputStream debugOutStream = new BufferedOutputStream(new FileOutputStream(debugFile, false));
				try {
					csUtils.writeDeltaFile(uploadFrom, deltaFile, hashMap, totalBlocks, serverBlocSize, debugOutStream);
				} finally {
					debugOutStream.close();
				}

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
			}
		} catch (Throwable e1) {
			// Every failure, including a CodedException thrown above, is wrapped again with the
			// same message.
			throw new CodedException(e1.getMessage(), e1);
		} finally {
			// However the exchange ends, the monitor obtained for uploadFrom is released and the
			// encrypted copy removed.
			MonitorRegistry.getInstance().release(uploadFrom);
			if(uploadFromEncrypted != null) {
				uploadFromEncrypted.delete();
			}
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
			progressListener.onStatus(Messages.getInstance().getFormatted("STS_DECRYPTING", theFile.getName()));
			
			worker.cipher(theFile, tempFile, encryptKey, false);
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
			restoreOwnership(profile.getTopFolder(), theFile);
			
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
		PatternFilter fileFilter = new FileFilterBuilder().build(bdHolder.getSelectionFilter(), 3);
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
							worker.cipher(oneFile, encryptedFile, bdHolder.getEncryptionKey(), true);
							md5Sig = FileUtils.computeMd5(encryptedFile);
							encryptedFile.delete();
							
						} catch (Exception e) {
							Logger2.log(40000, this, "Unable to encrypt " + oneFile + ". Error: " + e.getMessage());
						}
					}
					
					deleteLocalIfMatched(bdHolder.getRemoteServer(), bdHolder.getProfileName(), bdHolder.getUid(), bdHolder.getPassword(), bdHolder.getEncryptionKey(), bdHolder.getServerPath(), bdHolder.getLocalFolder().getAbsolutePath(), oneFile, md5Sig);
					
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
	 * The local file is kept when the request fails or the server does not have the file.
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
		String urlToUse = bdHolder.getRemoteServer() + "/app";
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
			// Download the file from the server. The request is sent first, so a failed request or
			// a file missing on the server (FileNotFoundException) leaves the local file.
			HttpClient requester = new HttpClient();
			ByteEncoder.PostResult result = requester.post(urlToUse, dataHolder, 60 * 1000);

			// Remove the existing local file
			if(fileOnClientToRestore.exists()) {
				// The existing file must go before it is written again. A failed delete returns -2
				// before any data is read.
				if( !fileOnClientToRestore.delete() ) {
					Logger2.log(40000, this, "Unable to restore " + fileOnClientToRestore.getAbsolutePath() + ". Could not delete the existing file");
					result.getInputStream().close();
					return -2;
				}
			}
			
			// Prepare streams
			fos = new FileOutputStream(fileOnClientToRestore);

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
					log(1, Messages.getInstance().getFormatted("STS_RESTORING", fileOnClientToRestore.getName(), FileUtils2.formatSize(bytesTransferred)));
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
			FileEntry serverData;
			try {
				serverData = apiClient.fetchFileInfo(bdHolder.getRemoteServer(), bdHolder.getProfileName(), bdHolder.getUid(), bdHolder.getPassword(), bdHolder.getEncryptionKey(), localPathOfDownloadFile);
				// Ownership and the modified time are set only when the server file info arrives.
				// The downloaded file and byte count are kept either way.
				if(serverData != null) {
					// Restore uid, gid and file attributes 
					restoreOwnership(bdHolder.getProfile().getTopFolder(), fileOnClientToRestore);
					
					// Set last modified time to match the server file
					fileOnClientToRestore.setLastModified(serverData.getLastModified() + bdHolder.getProfile().getTimeZoneOffset());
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
			File fileFullPathOnClient, FileEntry fileOnServerToRestore, RestoreParams restoreParms, boolean localFileMatchesWithServer) {

		// A target date of 0 means versions are never consulted and only the current server copy
		// is considered.
		boolean includeVersions = restoreParms.getTargetDate() > 0;

		FileInfo serverFileToRestore = SyncriBoxApiClient.createFileInfo(profile, folderEntry.getPath(), fileOnClientToRestore);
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
				if (!restoreFile(profile, fileOnClientToRestore, fileFullPathOnClient, fileOnServer, dosBackupLog, null, profile.getEncryptionKey())) return 0;
				return 2;
			}

			// ---------------------------------------------------------------------------	
			// File versions are available 
			// ---------------------------------------------------------------------------
			FileVersion fileVersionToRestore = FileInfo.findVersion(restoreParms.getTargetDate(), fileVersions, profile.getTimeZoneOffset());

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
					if (!restoreFile(profile, fileOnClientToRestore, fileFullPathOnClient, fileOnServer, dosBackupLog, null, profile.getEncryptionKey())) return 0;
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
			if (fileVersionToRestore == null && fileVersions.size() > 0 && !restoreParms.restoreLatestIfNoMatch()) {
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
				if (!restoreFile(profile, fileOnClientToRestore, fileFullPathOnClient, fileOnServer, dosBackupLog, null, profile.getEncryptionKey())) return 0;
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
			progressListener.onStatus(Messages.getInstance().getFormatted("STS_ENCRYPTING", flntmp.getName()));
			encryptor.cipher(flntmp, fileToCopy, encryptionPassword, true);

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
		OutputStream os = null;
		InputStream is = null;
		try {
			Logger2.log(10000, "SyncrifyClientBase", "Ending batch: JobNumber: " + jobNumber + ", Remote Server: " + remoteServer + ", total bytes: " + totalBytesTransferred);
			// The header is written before the response is read. The server replies only after
			// receiving the whole header.
			URLConnection urlResp = openConnection(endBatchServerUrl, 600000); // 10 minutes timeout

			os = urlResp.getOutputStream();
			JobEndHeader header = new JobEndHeader(jobNumber);
			header.setTotalBytes(totalBytesTransferred);
			header.setUserEmail(userEmail);
			header.setProfileName(profileName);
			header.setJobType(jobType);		
			header.writeTo(os);
			Logger2.log(10000, "SyncrifyClientBase", "Data sent for to server for job end");
			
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
			progressPhase = 0;
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer);
			log(3, lastErrorMessage);
			return false;
		} catch (MalformedURLException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			progressPhase = 0;
			updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server. Cannot send job completion message to server.", e);		
		} catch (IOException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			progressPhase = 0;
			updateProgressView();
			Logger2.log(40000, this, "IOException - Unable to connect to the server. Cannot send job completion message to server.", e);
		} catch (CodedException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			progressPhase = 0;
			updateProgressView();
			Logger2.log(40000, this, "Exampleco Exception -Unable to connect to the server. Cannot send job completion message to server.", e);
		} catch (Throwable e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			progressPhase = 0;
			updateProgressView();
			Logger2.log(40000, this, "Generic Exception -Unable to connect to the server. Cannot send job completion message to server.", e);
		} finally {
			closeQuietly(os, is);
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
		if (!ClientConfig.getInstance().isProfileSyncEnabled()) {
			return;
		}
		if (!profile.getProfileType().equals(Profile.TYPE_BACKUP)) {
			return; // This is not a backup profile
		}

		// Get the profile from the server
		String strProfilePathOnServer = SyncriBoxApiClient.buildOperationUrl(profile.getServerUrl(progressListener.getServerIndex()), "fpx");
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
		List<FolderEntry> profileEntriesOnServer = profileOnServer.getIncludedFolders();
		// Entries are only ever added from the server profile. Local entries are never removed or
		// changed.
		for (int i=0; i<profileEntriesOnServer.size(); i++) {
			String backupTarget = profileEntriesOnServer.get(i).getServerPath();
			if (backupTarget == null || backupTarget.length() <= 0) {
				continue;
			}
			// Does the backup target exist in the profile *on disk*
			if (profile.findFolderByServerPath(backupTarget) != null) {
				continue; // The profile on disk knows about this folder
			}

			// See if this path is available on the server
			try {
				FileEntry serverFileInfo = new SyncriBoxApiClient().fetchFileInfo(profile.getServerUrl(progressListener.getServerIndex()), profile.getProfileName(), profile.getUserId(), profile.getPassword(), profile.getEncryptionKey(), backupTarget);
				if (serverFileInfo == null) {
					continue; // The server file no longer exists
				}

			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to see if a path exists on the server. " + e.getMessage());
			}

			String instanceName = profileEntriesOnServer.get(i).getPath();
			File fileInstance = new File(instanceName);
			// Create the folder on disk if it does not exist and add it in the profile
			if (!fileInstance.exists() && !fileInstance.mkdirs()) {
				Logger2.log(40000, this, "Unable to create directory for: " + instanceName);
			}
			profile.getIncludedFolders().add(profileEntriesOnServer.get(i));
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

			resp = new HttpClient().postText(strServerPath, map, "UTF-8");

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
	public final int getServerVersion() {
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
			HttpClient req = new HttpClient();
			String resp = req.fetchText(strVersionUrl);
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
				// The response starts with the build number followed by 0/1 flags; the uninstall
				// flag may be missing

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
				info.setUninstallAllowed("1".equals(uninstallCapability));

				// -4 marks a reply without time fields. -3 marks time fields that do not parse. If
				// only the offset fails, both values are reset to -3.
				info.setServerTime(-4L);
				info.setTimeZoneOffset(-4);
				if (st.countTokens() >= 6) {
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

	@Override
	public final int getErrorCount() {
		return stats.errorCount;
	}

	@Override
	public final synchronized void incrementThreadCount() {
		threadCount++;
	}

	@Override
	public final synchronized void decrementThreadCount() {
		threadCount--;
	}

	/**
	 * Records a folder that could not be backed up because of an I/O error.
	 */
	public static synchronized void notifyIoError() {
		ioErrorCount++;
		Logger2.log(30000, "SyncrifyClientBase", "Folders failed with an I/O error so far: " + ioErrorCount);
	}

	public final long getBytesTransferred() {
		return stats.byteCount;
	}

	private static long sumBackupBytes(List<BackupLogEntry> fileList) {
		long sum = 0;
		for (int i=0; i<fileList.size(); i++) {
			sum = sum + fileList.get(i).getByteCount();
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
		progressPhase = 5; // Set to "transfering" status

		try {
			for (int i=0; i<fileCount; i++) {
				if (isAborted()) {
					break;
				}
				// An abort requested by this runner writes one status-6 entry carrying
				// lastErrorMessage, then stops.
				if (abortRequested) {
					BackupLogEntry logEntry = new BackupLogEntry();
					logEntry.setFileName(lastErrorMessage);
					logEntry.setStatus(6);
					logEntry.setByteCount(0L);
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
				FileHolder dataHolder = new FileHolder();
				dataHolder.parse(fileEntry);
				processDataHolder(bdHolder, dataHolder);
			}
		} finally {
			// The temp file is deleted once the list has been read, or reading it failed.
			fileListReader.close();
			tempFile.delete();
		}
	}




	@Override
	public final boolean isStopRequested() {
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
			File fileAbortRequest = new File(ClientRuntimeManager.getInstance().getConfigFolder(), currentProfile.getProfileName() + ".abort");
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

		// The allowed run time is maxRuntimeMinutes minutes. For 3 it is 3 × 60 000 = 180 000 ms
		// after lastBatchTime.
		if (lastBatchTime > 0 && maxRuntimeMinutes > 0) {
			// The server has not responded within the allowed number of minutes
			if (lastBatchTime + 60 * 1000L * maxRuntimeMinutes < System.currentTimeMillis()) {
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
	 * @param excludeMask the top-level folder's exclude mask ("" for none)
	 * @return true/false
	 */
	private static boolean isExcluded(File file, List<String> elements, String filters, String excludeMask) {
		// Internal files are always excluded, whatever the lists say.
		if (ByteEncoder.isInternalFile(file.getName())) { // It's a Syncrify file
			return true;
		}
		// So is a name that matches the top-level folder's exclude mask
		if (excludeMask.length() > 0 && new FileFilterBuilder().build(excludeMask, 1).accept(file.getParentFile(), file.getName())) {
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
					strOneExcludedFile = elements.get(i);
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
	public final boolean isLocalCacheForced() {
		return useLocalCache;
	}

	@Override
	public final void log(int msgType, String strTitle) {
		// Type 1 is shown only in verbose mode. Types 2 and up are always shown, and types 3 and 4
		// are also logged as errors.
		if (verbose && msgType == 1) {
			progressListener.onStatus(strTitle);
		}
		if (msgType >= 2) {
			progressListener.onStatus(strTitle);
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
		if (progressPhase == 2) {
			progressListener.onProgress(1);
		} else if (progressPhase == 3) {
			progressListener.onProgress(3);
		} else if (progressPhase == 4) {
			progressListener.onProgress(5);
		} else if (progressPhase == 5) {
			if (filesProcessed == 0) {
				progressListener.onProgress(6);
			} else if (filesProcessed == fileCount) {
				progressListener.onProgress(100);
			} else {
				// Guards the division below when no paths were announced.
				if (fileCount <= 0) {
					return;
				}

				// Transfer fills 6% to 100% using integer math. For 50 of 200 files, 50×100/200 =
				// 25, then 25×94/100 = 23, which shows 29%.
				int seed = (filesProcessed * 100 / fileCount);
				seed = seed * 94 / 100; // Since this is out of 94

				progressListener.onProgress(6 + seed);
			}
		} else if (progressPhase == 0) {
			progressListener.onError(lastErrorMessage);

		}
	}

	/**
	 * Notifies the local Job Monitor that the job has started or finished.
	 * @param jobNumber Job number to be used to notify job monitor
	 * @param oneProfile Profile whose name and user are reported to the Job Monitor
	 * @param start True if the job is just started.
	 * @param attempNumber Attempt number
	 * @see JobMessenger
	 */
	private void notifyJobMonitor(int jobNumber, Profile oneProfile, boolean start, int attempNumber) {
		while (!OsUtils.isShutdown()) {	
			if (oneProfile.getState( ) == Profile.STATE_IDLE) return;
			if (!System.getProperty("disable.messages.to.jobMonitor", "false").equals("true")) {
				// Repeat this at most 5 times then quit				
				if (attempNumber > 5) {
					Logger2.log(40000, this, "Unable to communicate with local job monitor 5 consecutive times. Giving up.");
					return;
				}
				String serverUrl = oneProfile.getServerUrl(progressListener.getServerIndex());
				JobMessage oneHolder = new JobMessage(start, jobNumber, oneProfile.getUserId(), serverUrl, oneProfile.getProfileName());
				JobMessenger messenger = new JobMessenger();
				boolean success = false;
				try {
					JobMessage serverResponse;
					if ((serverResponse = messenger.send(oneHolder, 3000, true)) != null) {
						if (serverResponse.getRequestType() == 0 && serverResponse.getMessage().startsWith("Ok ")) {
							ClientLog.getInstance().setJobStatus(true, jobNumber, oneProfile.getUserId());
							success = true;
						} else {
							if (start) Logger2.log(20000, this, "Undesired server response: " + serverResponse.toString());
							else Logger2.log(10000, "SyncrifyClientBase", "Undesired server response: " + serverResponse.toString());				
						}					
					} else break;
				} catch (Throwable e) {
					if (start) Logger2.log(30000, this, "Unable to communicate with local job monitor. " + e.getMessage());
					else Logger2.log(10000, "SyncrifyClientBase", "Unable to communicate with local job monitor. " + e.getMessage());
				}
				if (success) break;
			} else break;
			attempNumber++;
		}
		
	}
	
	/**
	 * Updates the remote copy of the changed file with the help of the remote backup server
	 * @param jobNumber - Job number associated with this job
	 * @param tryToCompress Flag that indicates if the we should attempt to compress the file in the transfer
	 * @param sourceFileOnClient - Pointer to the source file that need to be backed up.
	 * @param actualFile Pointer to the actual file that needs to be uploaded
	 * @param serverUrl - URL of the remote backup server
	 * @param firstResponse Response from the server that determined that a patch should be sent 
	 * @param syncToken SyncToken for the transfer
	 * @return Number of bytes sent to the server, or -1 if the server rejected the file
	 * @throws IOException Thrown when there is a communication error with the remote backup server
	 */
	private long transferPatch(int jobNumber, boolean tryToCompress, File sourceFileOnClient, File actualFile, String serverUrl, FileStatusResponse firstResponse, long syncToken) throws IOException {
		long totalBytesSentToServer = 0;
		ChecksumUtils csUtils = new ChecksumUtils();
		int blockSize = firstResponse.getBlockSize();
		/////////////////////////////////////////////////////////
		// Instruct job monitor to watch this file
		/////////////////////////////////////////////////////////
		BlockChecksum[] blocks = firstResponse.getBlocks();
		csUtils.setMonitor(MonitorRegistry.getInstance().getMonitor(actualFile));
		if (blocks == null) {
			log(3, Messages.getInstance().getString("ERROR_INVALID_BLOCKS"));
			throw new IOException(Messages.getInstance().getString("ERROR_INVALID_BLOCKS"));
		}
		if (Logger2.isDebugEnabled("SyncrifyClientBase")) {
			StringBuffer debugMessage = new StringBuffer("Block size for ").append(sourceFileOnClient.getName()).append(": ").append(blockSize).append(", total blocks: ").append(blocks.length);
			String msg = debugMessage.toString();
			Logger2.log(10000, "SyncrifyClientBase", msg);
		}

		/////////////////////////////////////////////////////////
		// Check if append is applicable
		/////////////////////////////////////////////////////////
		long startTime = System.currentTimeMillis();
		Logger2.log(10000, "SyncrifyClientBase", "Check if append is applicable.");
		int appendAttempt;
		if ((appendAttempt = sendFileChanges(jobNumber, tryToCompress, actualFile, serverUrl, firstResponse, syncToken)) == 1) {
			long bytesSent = actualFile.length() - firstResponse.getSize();
			if (verbose) {
				long endTime = System.currentTimeMillis();
				String statusMessage = Messages.getInstance().getFormatted("STS_FILE_APPENDED",
						FileUtils2.formatDuration(endTime - startTime), Long.valueOf(bytesSent));
				log(1, statusMessage);
			}
			MonitorRegistry.getInstance().release(actualFile);
			return bytesSent;
		} else if (appendAttempt == 2)
			return -1;
		
		/////////////////////////////////////////////////////////
		// If append is not applicable, send delta only
		/////////////////////////////////////////////////////////
		Logger2.log(10000, "SyncrifyClientBase", "Will match blocks for " + sourceFileOnClient.getAbsolutePath());
		Map<Integer, List<BlockHash>> hashedBlocks = csUtils.buildHashMap(blocks);
		List<BlockHash> holders = ChecksumUtils.collectHolders(hashedBlocks, (byte) 3);
		startTime = System.currentTimeMillis();
		int state=3;
		
		String sourceFileNameOnClient = sourceFileOnClient.getName();
		StatusViewer searchStatus = new StatusViewer() {
			@Override
			public final void updateProgress(int totalBlocks, int currentBlock) {
				if (totalBlocks > 0 && currentBlock > 0 && verbose) {
					String infoMessage = Messages.getInstance().getFormatted("STS_MATCHING_BLOCKS_FOR", sourceFileNameOnClient, Integer.valueOf(currentBlock * 100/totalBlocks));
					log(1, infoMessage);
				}
			}
		};

		ServerPinger pinger = null;
		
		if (serverVersion > 492) {
			pinger = new ServerPinger(jobNumber, syncToken, serverUrl);
			pinger.start();
			Logger2.log(10000, "SyncrifyClientBase", "Pinging the server during matching process."); 
		}
		
		try {
			Logger2.log(10000, "SyncrifyClientBase", "Searching blocks on client.");
			// Display status only if the file is larger than 70 MB
			csUtils.findMatches(actualFile, hashedBlocks, blockSize, (actualFile.length() > 70 * 1024 * 1024 ? searchStatus : null), blocks.length, false, true);			
			state=4;
			long endTime = System.currentTimeMillis(); 
			if (verbose) log(1, Messages.getInstance().getFormatted("STS_MATCHING_DONE", FileUtils2.formatDuration(endTime - startTime)));
			Logger2.log(10000, "SyncrifyClientBase", "Matching complete.");
			startTime = System.currentTimeMillis();
	
			// Files above the single-attempt limit are sent in parts
			if (actualFile.length() > ChunkUploadRequest.maxChunkSize) {
				state=5;
				Logger2.log(10000, "SyncrifyClientBase", "Uploading patch file in multiple attempts");
				totalBytesSentToServer = uploadDeltaFile(jobNumber, tryToCompress, actualFile, serverUrl, syncToken, csUtils, blockSize, hashedBlocks, holders);
			} else {
				state=6;
				Logger2.log(10000, "SyncrifyClientBase", "Uploading patch file in single attempt");
				totalBytesSentToServer = uploadPatchInSingleAttempt(jobNumber, sourceFileOnClient, actualFile, serverUrl, syncToken, csUtils, blockSize, hashedBlocks, holders);
			}			
			Logger2.log(10000, "SyncrifyClientBase", "Patch uploaded.");
			// Let the job monitor know that we are done with this file
			MonitorRegistry.getInstance().release(actualFile);
		} catch (IOException e) {
			Logger2.log(40000, this, "Error while patching. SyncToken: " + syncToken + ", state: " + state + ". " + e.getMessage());
			throw e;
		} finally {
			if (pinger != null) pinger.stop();
			Logger2.log(10000, "SyncrifyClientBase", "Pinger stopped after patching.");
			// Stop watching this file
			MonitorRegistry.getInstance().release(actualFile);
		}
		long endTime = System.currentTimeMillis();
		if (verbose) log(1, Messages.getInstance().getFormatted("STS_MERGING_DONE", FileUtils2.formatDuration(endTime - startTime), Long.valueOf(totalBytesSentToServer)));
		return totalBytesSentToServer;
	}
	
	/**
	 * Uploads the delta file in multiple attempts. This happens when the actual file
	 * is larger than the single-attempt limit.
	 * @param jobNumber Job number to be used in this transport
	 * @param tryToCompress Flag that indicates if the we should attempt to compress the file in the transfer
	 * @return The number of bytes sent to the server, or -1 if the server rejected the file. 
	 */
	private long uploadDeltaFile(int jobNumber, boolean tryToCompress, File sourceFileOnClient, String serverUrl, long syncToken, ChecksumUtils csUtils, int blockSize, Map<Integer, List<BlockHash>> hashedBlocks, List<BlockHash> holders) throws FileNotFoundException, MalformedURLException, IOException {
		if (isAborted()) return 0;
		File deltaFile = TempFiles.getInstance().createTempFile("delta");
		csUtils.writeDeltaFile(sourceFileOnClient, deltaFile, hashedBlocks, holders, blockSize, null);
		long totalBytesSentToServer = 0 + deltaFile.length();
		Logger2.log(10000, "SyncrifyClientBase", "Uploading delta file. Size: " + deltaFile.length());
		int uploadStatus;
		try {
			uploadStatus = sendFileInChunks(jobNumber, tryToCompress, deltaFile, deltaFile, serverUrl, syncToken, totalBytesSentToServer, 6, 0);
		} catch (IOException ioe) {
			Logger2.log(40000, this, "Unable to upload delta file for " + sourceFileOnClient.getAbsolutePath() + ". DeltaSize: " + FileUtils2.formatSize(totalBytesSentToServer) + ", syncToken: " + syncToken);
			throw ioe;
		}
		deltaFile.delete();
		if (uploadStatus == 2 || uploadStatus == 3) // Server rejected the file
			return -1;		
		return totalBytesSentToServer;
	}

	/**
	 * Uploads patch file to the server in a single attempt. This happens when the actual
	 * file is not larger than the single-attempt limit.
	 * @return The number of bytes sent to the server, or -1 if the server rejected the file.
	 */
	private long uploadPatchInSingleAttempt(int jobNumber, File sourceFileOnClient, File actualFile, String serverUrl, long syncToken, ChecksumUtils csUtils, int blockSize, Map<Integer, List<BlockHash>> hashedBlocks, List<BlockHash> holders) throws FileNotFoundException, MalformedURLException, IOException {
		if (isAborted()) return 0;
		RandomAccessFile sourceFile = new RandomAccessFile(actualFile, "r");
		OutputStream output = null;
		InputStream input = null;
		try {
			URLConnection servletConnection;

			servletConnection = openConnection(serverUrl, 24 * 60 * 60 * 1000); // 1 day
			output = servletConnection.getOutputStream();
			PatchRequest patchRequest = new PatchRequest(jobNumber, syncToken);
			patchRequest.writeTo(output);

			long totalBytesSentToServer = 12L + csUtils.writeDeltaStream(sourceFileOnClient.lastModified(), sourceFile, output, holders, actualFile.length(), null);
			input = servletConnection.getInputStream();
			try {
				ServerResponse serverResponse = ServerResponse.read(input, null);
				/////////////////////////////////////////////////////////
				// Check for WAIT_FOR_RESPONSE
				/////////////////////////////////////////////////////////
				if (serverResponse.getType() == 16) {
					serverResponse = pollServerResponse(serverUrl, jobNumber);
				}
				if (serverResponse.getType() == 1) {
					ErrorResponse oneError = (ErrorResponse)serverResponse; 
					log(3, oneError.getMessage());
					if (oneError.getSeverity() == 3) {
						lastErrorMessage = oneError.getMessage();
						abortRequested = true;
					}
					totalBytesSentToServer = -1; // Server rejected the file
				} else if (serverResponse.getType() == 5) {
					String msg;
					if ((msg = ((TextResponse)serverResponse).getText()) != null && msg.length() > 0)
						log(1, msg);
				} else {
					log(3, Messages.getInstance().getString("ERROR_INVALID_RESPONSE_FROM_SRVR"));
					totalBytesSentToServer = -1;
				}
			} catch (CodedException e) {
				log(3, e.getMessage());
				totalBytesSentToServer = -1;
			}
			output.close();
			input.close();
			sourceFile.close();
			return totalBytesSentToServer;
		} finally {
			closeQuietly(output, input, sourceFile);
		}
	}
	
	@Override
	public final int processDataHolder(BackupDataHolder bdHolder, FileHolder dataHolder) {
		if (System.getProperty("do.not.update.lock.file", "MISSING").equals("MISSING"))
			bdHolder.getProfile().updateLock(); // Make sure that we update the lock file every time
		ClientLog.getInstance().setCurrentFile(dataHolder.getName());
		ClientLog.getInstance().reset();
		if (Logger2.isDebugEnabled("SyncrifyClientBase")) {
			StringBuffer debugMessage = new StringBuffer("Processing: ");
			debugMessage.append(bdHolder.getLocalFolder()).append(" - ").append(dataHolder.getName()).append(" [").append(dataHolder.getMd5()).append("] ");
			String msg = debugMessage.toString();
			Logger2.log(10000, "SyncrifyClientBase", msg);
		}
		File file = new File(bdHolder.getLocalFolder(), dataHolder.getName());
		boolean result = true;
		int answer;
		// A local folder reported by the server with action 6 is never treated as excluded
		boolean isServerFolder = (file.isDirectory() && dataHolder.getAction() == 6);
		FolderEntry topLevelEntry = bdHolder.getProfile().findFolderByServerPath(bdHolder.getServerPath());
		if (!isServerFolder && isExcluded(file, bdHolder.getExcludeList(), bdHolder.getSelectionFilter(), topLevelEntry == null ? "" : topLevelEntry.getExcludeMask())) {
			filesProcessed++;
			updateProgressView();
			// Excluded files never count as a failure
			answer = isAborted() ? 1 : 0;
		} else {
			if (dataHolder.getAction() == 1) {
				if (verbose) log(1, Messages.getInstance().getFormatted("STS_MATCHED", bdHolder.getStartingFolder().getAbsolutePath()));
				BackupLogEntry logEntry = new BackupLogEntry(dataHolder.getName(), 2, 0);
				logEntry.write(bdHolder.getLogWriter(), stats);
				stats.byteCount += logEntry.getByteCount();
				progressListener.onFileProcessed(bdHolder.getLocalFolder().getAbsolutePath(), dataHolder.getAction(), 0);
			} else if (dataHolder.getAction() == 4) {
				if (verbose) log(1, Messages.getInstance().getFormatted("STS_DELETING", dataHolder.getName()));
				BackupLogEntry logEntry = new BackupLogEntry(file.getAbsolutePath(), 4, 0);
				logEntry.write(bdHolder.getLogWriter(), stats);
				stats.byteCount += logEntry.getByteCount();
				progressListener.onFileProcessed(bdHolder.getLocalFolder().getAbsolutePath(), dataHolder.getAction(), 0);
				stats.fileCount++;
			} else if (dataHolder.getAction() == 0) { 
				Logger2.log(40000, this, dataHolder.getName() + " is not considered a valid file name on the server. One possible reason for such error is an OS mismatch.");
			} else if (dataHolder.getAction() == 5) {
				long byteCount = renameFile(bdHolder, file, new File(bdHolder.getLocalFolder(), dataHolder.getName()), bdHolder.getLogWriter());
				result = byteCount > 0;
				stats.byteCount += byteCount;
				progressListener.onFileProcessed(file.getAbsolutePath(), dataHolder.getAction(), byteCount);
				stats.fileCount++;
			} else if (dataHolder.getAction() == 6) {
				if (bdHolder.getProfile().isDeleteOption()) {
					if (file.isDirectory()) {
						FileUtils.deleteFolder(file);
					} else {
						file.delete();
					}
					Logger2.log(10000, "SyncrifyClientBase", "Deleting " + file.getAbsolutePath() + ". Someone other machine deleted this file. TWS is on with delete option");
					BackupLogEntry logEntry = new BackupLogEntry(file.getAbsolutePath(), 4, 0);
					logEntry.write(bdHolder.getLogWriter(), stats);
					stats.fileCount++;
				}
			} else {
				Logger2.log(10000, "SyncrifyClientBase", "Data holder: " + dataHolder.getAction());
				if (verbose) log(1, Messages.getInstance().getFormatted("STS_TRANSFERRING", dataHolder.getName()));
				//Define remote target file path
				result = processCandidate(bdHolder, new File(bdHolder.getStartingFolder(), dataHolder.getName()), dataHolder.getAction() != 3);
				Logger2.log(10000, "SyncrifyClientBase", "Done remote copying file");
				stats.fileCount++;
			}
			filesProcessed++;
			updateProgressView();
			if (isAborted()) answer = 1;
			else answer = (result ? 0 : 2);
		}
		if (answer == 0 && bdHolder.getResult() == 0 && bdHolder.getProfile().isDeleteAfterBackup()) {
			File localFile = new File(bdHolder.getLocalFolder(), dataHolder.getName());
			deleteLocalIfMatched(bdHolder.getRemoteServer(), bdHolder.getProfileName(), bdHolder.getUid(), bdHolder.getPassword(), bdHolder.getEncryptionKey(), bdHolder.getServerPath(), bdHolder.getLocalFolder().getAbsolutePath(), localFile, bdHolder.getMd5());
		}
		return answer;
	}

	/**
	 * Carries out the server's rename action (5) on the client: moves <code>from</code> to
	 * <code>to</code> and writes a log entry.
	 * @return the number of bytes moved, or -1 if the file could not be renamed
	 */
	private long renameFile(BackupDataHolder bdHolder, File from, File to, DataOutputStream backupLog) {
		long length = from.length();
		if (!from.equals(to) && !from.renameTo(to)) {
			String msg = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", from.getAbsolutePath());
			Logger2.log(40000, this, msg + " to " + to.getAbsolutePath());
			new BackupLogEntry(msg, 6, 0L).write(backupLog, stats);
			return -1L;
		}
		new BackupLogEntry(to.getAbsolutePath(), 8, length).write(backupLog, stats);
		return length;
	}
	
	private ServerResponse pollServerResponse(String serverUrl, int jobNumber) throws IOException, CodedException {
		long loopStartTime = System.currentTimeMillis();
		int iteration = 0;
		do {
			URLConnection loopConn; 
			OutputStream loopOutput = (loopConn = openConnection(serverUrl, 10 * 60 * 1000)).getOutputStream();
			ServerResponse serverResponseHandler;
			PollingRequest pollingRequest = new PollingRequest(jobNumber, 0);
			pollingRequest.setPreviousProtocol(6);
			pollingRequest.writeTo(loopOutput);
			InputStream loopInput = loopConn.getInputStream();
			serverResponseHandler = ServerResponse.read(loopInput, null);
			loopOutput.close();
			loopInput.close();
			if (serverResponseHandler.getType() == 16) {
				if (progressListener != null) {	 
					iteration++;
					progressListener.onStatus(Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
					ClientLog.getInstance().setStatusText(new StringBuilder().append(serverResponseHandler.getJobNumber()).append(" - ").append(iteration).toString());
				}
				try {
					Thread.sleep(15 * 1000);
				} catch (InterruptedException e) {
					return serverResponseHandler;
				}
			} else return serverResponseHandler;		
			if (System.currentTimeMillis() > loopStartTime + 10 * 60 * 60 * 1000) throw new CodedException("Waited for server response for 10 hours. Timing out.");
		} while(true);
	}
	
	/**
	 * Restores the files of a folder from the server, descending into sub-folders
	 * when the restore parameters ask for it.
	 * @param jobNumber												- Job number used for this restore
	 * @param iteration												- Depth of the folder being restored
	 * @param serverUrl												- URL of the server; built from the profile when empty
	 * @param oneProfile											- Profile being restored
	 * @param topLevelFolderForSelectedFolder						- Top level folder that holds the selected folder
	 * @param selectedFolder										- Folder that needs to be restored
	 * @param params												- Restore parameters
	 * @param backupLogWriter										- Writer for the log of this job
	 * @param filter												- Optional filter for the files to restore
	 * @return														- Stats
	 */
	private SyncStats restoreFolder(int jobNumber, int iteration, String serverUrl, Profile oneProfile, File topLevelFolderForSelectedFolder, File selectedFolder, RestoreParams params, DataOutputStream backupLogWriter, FilenameFilter filter) {
		SyncriBoxApiClient utils = new SyncriBoxApiClient();
		if (serverUrl == null || serverUrl.trim().length() == 0) {
			serverUrl = oneProfile.getServerUrl(-1);
		}
		FolderEntry holder;
		String relativePath = Profile.buildRelativePath((holder = oneProfile.findTopLevelFolder(topLevelFolderForSelectedFolder.getAbsolutePath())).getPath(), holder.getServerPath(), selectedFolder);
						
		try {
			String fileList = utils.fetchFileList(serverUrl, oneProfile.getProfileName(), oneProfile.getUserId(), oneProfile.getPassword(), oneProfile.getEncryptionKey(), relativePath, false, true);
			List<FileEntry> files = utils.parseFileEntries(fileList);
            SyncStats jobResult = new SyncStats();
			for (int i = 0; i<files.size() && !progressListener.isCancelled(); i++) {
				File localFileOnClient = new File(selectedFolder, files.get(i).getName());
				if (!isInsideFolder(selectedFolder, localFileOnClient)) {
					Logger2.log(40000, this, "Skipping " + files.get(i).getName() + ". It does not resolve to a location inside " + selectedFolder.getAbsolutePath());
					continue;
				}
				if (filter == null || filter.accept(localFileOnClient.getParentFile(), localFileOnClient.getName())) {
					if (!localFileOnClient.isDirectory() && !files.get(i).isDirectory()) {
						progressListener.onStatus(Messages.getInstance().getFormatted("STS_RESTORING_ALONE", localFileOnClient.getName()));
						String pingMessage = "Restoring " + files.get(i).getDisplayName();
						// Tell the server which file is being restored
						if (serverVersion >= 711) {
							OutputStream pingStream = null;
							InputStream inputStream = null;
							try {
								HttpURLConnection connection = openConnection(buildBrowseUrl(serverUrl), 60000);
								PingMessageRequest pingRequest = new PingMessageRequest(jobNumber, 0L);
								pingRequest.setMessage(pingMessage);
								pingRequest.setClientName(ClientInfo.getInstance().getClientName());
								pingStream = connection.getOutputStream();
								pingRequest.writeTo(pingStream);
								inputStream = connection.getInputStream();
								ServerResponse pingResponse;
								if ((pingResponse = ServerResponse.read(inputStream, null)).getType() == 1) {
									log(3, ((ErrorResponse) pingResponse).getMessage());
								}
							} catch (MalformedURLException e) {
								Logger2.log(40000, this, "Unable to ping server with message. URL is not correct: " + e.getMessage());
							} catch (IOException e) {
								Logger2.log(40000, this, "Unable to ping server with message due to a network problem. " + e.getMessage());
							} catch (CodedException e) {
								Logger2.log(40000, this, "Unable to ping server with message due to a internal error. " + e.getMessage());
							} finally {
								closeQuietly(pingStream, inputStream);
							}
						}
						FileEntry remoteFile = files.get(i);
						String pathInBaseFolder = localFileOnClient.getAbsolutePath().substring(params.getBaseFolderPath().length());
						File targetFile;
						if (params.isRestoreToAlternateLocation()) {
							targetFile = new File(params.getAlternateLocation(), pathInBaseFolder);
						} else {
							targetFile = localFileOnClient;
						}
						int downloadResult = remoteFile.shouldOverwrite(localFileOnClient, oneProfile.getOverwriteSetting())
								? restoreFileVersion(localFileOnClient, oneProfile, holder, backupLogWriter, targetFile, remoteFile, params, true)
								: restoreFileVersion(localFileOnClient, oneProfile, holder, backupLogWriter, targetFile, remoteFile, params, false);
						if (downloadResult == 0)
							jobResult.recordFile();
						else
							jobResult.recordFolder();
					} else if (params.isRecursive()) { 
						SyncStats deeperHolder = restoreFolder(jobNumber, iteration + 1, serverUrl, oneProfile, topLevelFolderForSelectedFolder, localFileOnClient, params, backupLogWriter, filter);
						jobResult.merge(deeperHolder);
					}
				}
			}
			return jobResult;
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to pull files from the server. " + e.getMessage());
			return new SyncStats(1);
		}
	}

	@Override
	public final void reportError(String errorMessage) {
		lastErrorMessage = errorMessage;
		abortRequested = true;
		
	}
	
	@Override
	public final void folderFailed(String failedFolderPath, BackupDataHolder bdHolder) {
		BackupLogEntry logEntry = new BackupLogEntry(failedFolderPath, 6, 0);
		logEntry.write(bdHolder.getLogWriter(), stats);							
	}
	
    private static boolean isInsideFolder(File folder, File candidate) {
		try {
			Path base = folder.toPath().toAbsolutePath().normalize();
			Path path = candidate.toPath().toAbsolutePath().normalize();
			return !path.equals(base) && path.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
    }

    private static void removeIgnoredEntries(Profile oneProfile) {
		for (int i = oneProfile.getIgnoredEntries().size()-1; i >= 0 ; i--) {
			if (oneProfile.getIgnoredEntries().get(i).isIgnored()) oneProfile.getIgnoredEntries().remove(i);
		}
    }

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
		parms.put("uid", oneProfile.getUserId());
		parms.put("pwd", oneProfile.getPassword());
		
		String msg;
		BackupLogEntry localLogEntry;
		
		// The request is sent before the old file is deleted, so a failed request or a file
		// missing on the server leaves it, and a file that cannot be removed stops the restore
		// before any data is transferred.
		ByteEncoder.PostResult response = null;
		FileOutputStream fo = null;
		try {
			
			HttpClient requester = new HttpClient();
			// The timeout argument is 1 * 60 * 1000 = 60000.
			response = requester.post(urlString, parms, 1 * 60 * 1000);
			
			// Delete the actual file, if it exists
			if (actualFile.exists() && !actualFile.delete()) {
				msg = Messages.getInstance().getFormatted("ERROR_CANNOT_DELETE_B4_RESTORE", new String[] {actualFile.getAbsolutePath(), selectedFile.getAbsolutePath()}); 
				localLogEntry = new BackupLogEntry(msg, 6, 0L);
				localLogEntry.write(backupLogWriter, null);
				return false;
			}
			
			// A failed mkdirs is only logged here. The FileOutputStream below then throws, and the
			// catch block logs that as a failed restore.
			if (!actualFile.getParentFile().exists()) {
				if (!actualFile.getParentFile().mkdirs()) {
					Logger2.log(40000, this, "Unable to create folder structure for " + actualFile.getParentFile());
				}
			}
			
			// The stream writes into a path that was just cleared, so the file holds only what the
			// server sends.
			fo = new FileOutputStream(actualFile);
			long size = 0;
			int read = 0;
			byte [] buffer = new byte[4096];
			long temp = 0;
			// Status is reported on every 50th read rather than on every buffer. With full
			// 4096-byte reads that is about every 200 KB.
			while ((read = response.getInputStream().read(buffer)) != -1) {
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
					this.progressListener.onStatus(msg);
				}
			}
			fo.close();
			response.getInputStream().close();
			response.getErrorStream().close();
			
			return true;

		} catch (Throwable th) {
			msg = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", new String[] {selectedFile.getAbsolutePath(), th.getMessage()}); //$NON-NLS-1$
			localLogEntry = new BackupLogEntry(msg, 6, 0L);
			localLogEntry.write(backupLogWriter, null);
			Logger2.log(40000, "SyncrifyClientBase", msg);
		} finally {
			// A cancelled or failed download closes the file and the reply too
			closeQuietly(fo, response == null ? null : response.getInputStream());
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
		File topFolder = bdHolder.getLocalFolder();
		String remoteServer = bdHolder.getRemoteServer();
		String encryptionPassword = bdHolder.getEncryptionKey();

		
		// Attempt to patch the file
		String urlString = buildBrowseUrl(remoteServer);
		// Return values of this method: -1 means an I/O or protocol failure, -2 means the local
		// file could not be created or the server answered with an unrecognised code or status, -3
		// means encryption or decryption failed, and 0 or more is the size of the restored data.
		long dataSize = -2L;

		if (progressListener != null) {
			progressListener.onStatus("Restoring " + fileOnClientToRestore.getAbsolutePath());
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

				patchRequest.setPaths(serverPath, topFolder, fileOnClientToRestore, actualFileToRestore, true);
				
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
				if (bareResponse.getType() == 14) {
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
							cu.patchFile(rcss, blockSize, response.getTempFile(), fileOnClientToRestore, temp);
							// The original is deleted before the rename because File.renameTo may
							// not overwrite an existing target on every platform.
							if (!fileOnClientToRestore.delete()) {
								Logger2.log(40000, this, "Could not delete the original file on client. Could not restore.");
								temp.delete();
								response.getTempFile().delete();
								return -1L;
							} else {
								if (!temp.renameTo(fileOnClientToRestore)) {
									Logger2.log(40000, this, "Unable to rename patched temp file to the actual file.");
									response.getTempFile().delete();
									return -1L;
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
				} else if (bareResponse.getType() == 1) {
					String errorMessage = ((ErrorResponse) bareResponse).getMessage();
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
			} catch (CodedException e) {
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
		if ((dataSize = restoreFile(bdHolder, fileOnClientToRestore)) >= 0) {
			if (fileEncryptionRequired) {
				if (decryptRestoredFile(fileOnClientToRestore, encryptionPassword, backupLogWriter, bdHolder.getProfile()) == false) {
					return -3L;
				}
			}
			localLogEntry = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath(), 8, dataSize);
			localLogEntry.write(backupLogWriter, this.stats);
		} else if (dataSize < 0) {
			// A local copy encrypted above is kept by the failed download: it is decrypted again
			if (fileEncryptionRequired && fileOnClientToRestore.length() > 0) {
				decryptRestoredFile(fileOnClientToRestore, encryptionPassword, backupLogWriter, bdHolder.getProfile());
			}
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
	 * its date from the server listing. Decryption failures are logged; only one that is neither
	 * an I/O error nor a wrong password fails the restore.
	 */
	private boolean restoreFileAndDecrypt(final Profile profile, File selectedFile, File targetFile, String selectedFileSourcePath, 
				DataOutputStream backupLogWriter, String encryptionPasswordDuringRestore) {
		
		this.progressListener.onStatus(Messages.getInstance().getFormatted("STS_RESTORING", new String[] {selectedFile.getName(), "0"}));
		
		// following sets the status of the file being restored appropriately
		boolean answer = downloadToFile(profile, selectedFile, targetFile, selectedFileSourcePath, backupLogWriter);
		
		// Decrypt the downloaded file, if required
		boolean haveToDecrypt = (encryptionPasswordDuringRestore != null && encryptionPasswordDuringRestore.length() > 0);
		
		// Decryption is skipped when the download failed or the run was cancelled.
		if (!this.progressListener.isCancelled() && answer && haveToDecrypt) {
			this.progressListener.onStatus(Messages.getInstance().getFormatted("STS_DECRYPTING", new String[] {selectedFile.getName()}));
			FileUtils fileCipher;
			
			fileCipher = new FileUtils();

			// The cleartext goes to a sibling ".decrypted" file, which then replaces the
			// downloaded file.
			File decryptedFile = new File(targetFile.getAbsolutePath() + ".decrypted");
			try {
				fileCipher.cipher(targetFile, decryptedFile, encryptionPasswordDuringRestore, false);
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
			} catch (CodedException e) {
				// Error code 2 (a wrong password) is logged, and the downloaded file stays
				// encrypted. Any other code is logged as a failed decryption and fails the restore.
				if (e.getErrorCode() == 2) {
					String msg = targetFile.getAbsolutePath() + " has been downloaded from the server, but the encryption password is incorrect. You will have to manually decrypt the file using Encryption/Decryption tool";
					Logger2.log(40000, this, msg);
					msg = Messages.getInstance().getFormatted("ERROR_DECRYPTING_PWD_INCORRECT", targetFile.getAbsoluteFile());
					BackupLogEntry localLogEntry = new BackupLogEntry(msg, 6, 0L);
					localLogEntry.write(backupLogWriter, null);
				} else {
					Logger2.log(40000, this, "Unable to decrypt file after downloading it from the server. " + e.getMessage());
					new BackupLogEntry(Messages.getInstance().getString("ERROR_DECRYPTING_AFTR_DOWNLOAD"), 6, 0L).write(backupLogWriter, null);
					decryptedFile.delete();
					answer = false;
				}
			}
		}

		if (answer) {
			// Compare the size with the server and set the last modified date from the server
			SyncriBoxApiClient lister = new SyncriBoxApiClient();
			try {
				String profileName = profile.getProfileName();
				String fileList;
				if ((fileList = lister.fetchFileList(profile.getServerUrl(-1), profileName, profile.getUserId(), profile.getPassword(), 
						profile.getEncryptionKey(), selectedFileSourcePath, false, false)) != null
						&& !fileList.startsWith("ERROR: ")) {
					FileEntry fileInfo = new FileEntry(fileList.trim());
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
					targetFile.setLastModified(lastModifiedOnServer + profile.getTimeZoneOffset());
				} else {
					Logger2.log(40000, this, "Wanted to fetch file list to set LMD, but an error was returned");
				}
			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to set last modified date of the file after restore. " + e.getMessage());
			} catch (CodedException e) {
				Logger2.log(40000, this, "Unable to set last modified date of the file after restore. Cannot parse server response. " + e.getMessage());
			}
			this.progressListener.onStatus(Messages.getInstance().getFormatted("STS_RESTORED_SUCCESS", new String[] {selectedFile.getName()}));
			// The logged size is the local length after any decryption.
			BackupLogEntry localLogEntry = new BackupLogEntry(targetFile.getAbsolutePath(), 8, targetFile.length());
			localLogEntry.write(backupLogWriter, null);
		} else { // restore failed
			this.progressListener.onStatus(Messages.getInstance().getFormatted("STS_RESTORED_FAILURE", new String[] {selectedFile.getName()}));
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
	 * @return true if the file was restored
	 */
	public final boolean restoreSelectedFile(Profile oneProfile, File selectedFile, DataOutputStream backupLogWriter,
			FolderEntry tempIncludedFileHolder, String encryptionPasswordDuringRestore) {

		BackupLogEntry localLogEntry;
		
		// The extra entry lets findFolderEntry below locate the file. It is not removed from the
		// profile in this method.
		if (tempIncludedFileHolder != null) {
			oneProfile.getIncludedFolders().add(tempIncludedFileHolder);
		}

		// If encryption is selected and the actual file exists, encrypt it to force update from the server
		boolean haveToDecrypt = (encryptionPasswordDuringRestore != null && encryptionPasswordDuringRestore.length() > 0);
		
		String originalFileName = selectedFile.getAbsolutePath();
		File actualFile = selectedFile;
		// The local copy is encrypted in place before the restore. Its original date is put back
		// so the encryption step does not change it.
		if (haveToDecrypt && selectedFile.exists()) {
			long lastModifiedDateOnClient = selectedFile.lastModified();
			FileUtils fileCipher;
			fileCipher = new FileUtils();
			File encryptedFile = new File(originalFileName + ".encrypted");
			try {
				fileCipher.cipher(selectedFile, encryptedFile, encryptionPasswordDuringRestore, true);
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
		if ((folderEntry = oneProfile.findTopLevelFolder(selectedFile.getAbsolutePath())) == null && FileUtils2.isRoot(selectedFile.getParentFile())) {
			folderEntry = new FolderEntry();
			folderEntry.setPath(selectedFile.getAbsolutePath());
			folderEntry.setExcludeMask("");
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
			if ((jobNumber = startBackupJob(oneProfile.getServerUrl(progressListener.getServerIndex()), oneProfile.getUserId(), oneProfile.getPassword(), 1, 
					oneProfile.getEncryptionKey(), oneProfile.getProfileName(), oneProfile.getNumVersionsToKeep(), oneProfile.getTimeZoneOffset(), 
					oneProfile.getBackupType(), null, true, 2, false, 2)) < 0) {
				answer = false;
			} else {
				File folder = new File(folderEntry.getPath());
				long size;
				answer = true;
				if ((size = restoreFileFromServer(new BackupDataHolder(serverVersion, oneProfile, jobNumber, true, oneProfile.getUserId(), oneProfile.getPassword(),
						oneProfile.getProfileName(), folder, 
						oneProfile.getServerUrl(progressListener.getServerIndex()), "", folderEntry.getServerPath(), 
						null, backupLogWriter, oneProfile.getEncryptionKey(), "", folder, false, false, -1, oneProfile.getDirection(), oneProfile.getBackupType(), false), 
						selectedFile, actualFile, backupLogWriter)) < 0) {
					// A failed restore is reported to endJob as size 0, and the answer is false
					// because the file was not restored.
					Logger2.log(40000, this, "Unable to restore " + selectedFile.getAbsolutePath());
					size = 0;
					answer = false;
				}
				// The job started above is ended on both outcomes.
				endJob(2, jobNumber, oneProfile.getServerUrl(progressListener.getServerIndex()), size, oneProfile.getUserId(), oneProfile.getProfileName());
			}
		}
		
		// Decrypt if required
		if (haveToDecrypt && selectedFile.exists()) {
			FileUtils fileCipher;
			fileCipher = new FileUtils();
			File decryptedFile = new File(originalFileName + ".decrypted");
			try {
				// The date is read before decrypting so the date left by the restore is kept.
				long lastModifiedDate = selectedFile.lastModified();
				fileCipher.cipher(selectedFile, decryptedFile, encryptionPasswordDuringRestore, false);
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
			} catch (CodedException e) {
				// Error code 2 means the file was encrypted with a different password. For other
				// codes the partial ".decrypted" file is removed, the file stays as it is and the
				// failure is logged.
				if (e.getErrorCode() == 2) {
					String s = "File " + originalFileName + " was encrypted using a different password. You will have to manually decrypt it using the correct password.";
					Logger2.log(40000, this, s);
					s = Messages.getInstance().getFormatted("ERROR_DECRYPTING_PWD_INCORRECT", new String [] {originalFileName});
					localLogEntry = new BackupLogEntry(s, 6, 0L);
					localLogEntry.write(backupLogWriter, null);
					return false;
				} else {
					decryptedFile.delete();
					Logger2.log(40000, this, "Unable to decrypt " + originalFileName + ". Error - " + e.getMessage());
					localLogEntry = new BackupLogEntry(Messages.getInstance().getString("ERROR_DECRYPTING_AFTR_DOWNLOAD"), 6, 0L);
					localLogEntry.write(backupLogWriter, null);
					return false;
				}
			}
		}
		
		return answer;
	}

	public final SyncStats runBackup(Profile profile, File topLevelFolderForSelectedFolder, File selectedFile, RestoreParams params, StringBuffer feedbackMessage, Plugin plugin) {

		long startTime = System.currentTimeMillis();
		
		this.currentProfile = profile;

		// Step 1. Check that the server supports this feature
		ServerInfo info = fetchServerVersion(profile.getServerUrl(this.progressListener.getServerIndex()));
		// The job is refused before any temp log file or server job is created.
		if (info == null || info.getBuildNumber() < 211) {
			feedbackMessage.append(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));
			return new SyncStats();
		}
		
		// Create a temporary file for the log, we will dump entries into it as we run
		DataOutputStream os = null;
		File backLogTmp = null;
		try {
			// If the temp file cannot be created, backLogTmp and os stay null.
			backLogTmp = TempFiles.getInstance().createTempFile("sLog");
			os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backLogTmp)));
		} catch (IOException e2) {
			Logger2.log(40000, this, e2.getMessage(), e2);
		}
		
		// Step 3. Check the server license
		new SyncriBoxApiClient();
		String url = SyncriBoxApiClient.buildOperationUrl(profile.getServerUrl(this.progressListener.getServerIndex()), "click");
		boolean allowed = registerWithServer(url);
		// This returns before ClientLog.setRunning(true), so the running flag is never left set on
		// this path.
		if (!allowed) {
			feedbackMessage.append("Server license is invalid/incomplete");
			return new SyncStats();
		}
		
		ClientLog.getInstance().setLogging(true);
		
		// Step 4. Start the job on the server
		int jobNumber = startBackupJob(profile.getServerUrl(this.progressListener.getServerIndex())
				, profile.getUserId(), profile.getPassword(), profile.getIncludedFolders().size(), profile.getEncryptionKey(),
				profile.getProfileName(), profile.getNumVersionsToKeep(), profile.getTimeZoneOffset(), profile.getBackupType(), os, true, 2,
				false, 1);
		if (jobNumber < 0) {
			ClientLog.getInstance().setLogging(false);
			return new SyncStats();
		}
		
		this.progressListener.onLogFile(backLogTmp);
		
		ClientLog.getInstance().setServerVersion(this.serverVersion);
			
		// Step 5. Restore
		FilenameFilter filter = plugin == null ? null: plugin.getFilenameFilter();
		SyncStats results = restoreFolder(jobNumber, 0, "", profile, topLevelFolderForSelectedFolder, selectedFile, params, os, filter);

		// Step 5.1 If plugin was specified, then run its teardown
		if (results.hasNoErrors() && plugin!=null) {
			StringBuffer errMessage = new StringBuffer();
			this.progressListener.onStatus(Messages.getInstance().getFormatted("STS_RESTORING_ALONE", plugin.getName()));
			boolean ok = plugin.tearDown(2,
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
			if (os != null) os.close();
		} catch (IOException e1) {
			Logger2.log(40000, "SyncrifyClientBase", e1.getMessage(), e1);
		}	

		ClientLog.getInstance().setLogging(false);

		// Step 11. Notify the user that we are done
		long stopTime = System.currentTimeMillis();
		long duration = stopTime - startTime;
		String shortDurationStr = Messages.getInstance().getFormatted("STS_BACKUP_DONE", FileUtils2.formatDuration(duration));

		this.progressListener.onStatus(shortDurationStr);
		
		// Step 12. Send the end-of-job event to the server 
		this.endJob(2, jobNumber, profile.getServerUrl(this.progressListener.getServerIndex()), 0L, profile.getUserId(), profile.getProfileName());

		// Listener failures are only logged, so the results are still returned.
		try {
			this.progressListener.onBackupSummary(results.getTotalCount(), results.getSuccessCount(), (stopTime - startTime), backLogTmp);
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
			ClientLog.getInstance().setFolderCount(profile.getIncludedFolders().size());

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
						pinger = new ServerPinger(jobNumber, 0L, profile.getServerUrl(this.progressListener.getServerIndex()));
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
				for (int i = 0; i< profile.getIncludedFolders().size(); i++) {

					ClientLog.getInstance().setCurrentFolder(i+1, profile.getIncludedFolders().get(i).getPath());
					
					File topLevelFolderOrFile = new File( (profile.getIncludedFolders().get(i)).getPath() ) ;
					boolean missing = false;
					// With two-way sync, a missing top-level item is recreated. It becomes an
					// empty file when the folder has no server path and a directory otherwise.
					if (!topLevelFolderOrFile.exists() && profile.isTwoWaySync()) {

						if (profile.getIncludedFolders().get(i).getServerPath() == null || profile.getIncludedFolders().get(i).getServerPath().length() == 0) {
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
							String errMessage = Messages.getInstance().getFormatted("ERROR_FILE_NOT_FOUND", topLevelFolderOrFile.getAbsolutePath());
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
					if (!(profile.getIncludedFolders().get(i)).isFolder() && selectedFolder != null && !topLevelFolderOrFile.equals(topLevelFolder)) {
						Logger2.log(10000, "SyncrifyClientBase", "Skipping " + topLevelFolderOrFile.getAbsolutePath()
								+ ". Selected file does not belong in this top-level folder");
						continue;
					}

					this.reportProgress = profile.isReportProgress();
					this.deleteOrphans = profile.isTwoWaySync();
					String serverPath = (profile.getIncludedFolders().get(i)).getServerPath();
					
					String tempSelectionFilter = (profile.getIncludedFolders().get(i)).getSelectionFilter();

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
							serverPath = Profile.generateServerPath(topLevelFolderOrFile, profile.getIncludedFolders());
							Logger2.log(30000, this, "Value for serverPath is blank for " + topLevelFolderOrFile.getAbsolutePath() + ". Will generate a name for this parameter. " + serverPath + ". Profile has been modified");
							profile.getIncludedFolders().get(i).setServerPath(serverPath);
							profile.setSaved(false);
						}
					}
					bPath = topLevelFolderOrFile;

					// Inform the GUI of the top level folder that we are backing up
					progressListener.setCurrentIndex(i);
					
					profile.refresh();

					boolean vss = profile.isUseVss();
					// VSS is turned off for a folder entry that is excluded from VSS, even when
					// the profile enables it.
					if ((profile.getIncludedFolders().get(i)).isFolder() && (profile.getIncludedFolders().get(i)).isExcludedFromVss()) {
						vss = false;
					}
					List<String> excludedPaths = profile.getExcludedPaths(profile.getIncludedFolders().get(i));

					// The folder index is passed one-based, matching setCurrentFolder(i+1).
					boolean rBackup = backupFile(profile, jobNumber, profile.isCompressionEnabled(), profile.getUserId(), profile.getPassword(), profile.getProfileName(),
							bPath, profile.getServerUrl(progressListener.getServerIndex()), serverPath,
							excludedPaths, os, profile.getEncryptionKey(),
							tempSelectionFilter, vss, profile.getTimeZoneOffset(), i + 1,
							selectedFolder, profile.getDirection(), profile.getBackupType(), singleFolderBackupRecursive);
				
					// A failed folder stops the loop, but teardown plugins at the end still run.
					if (!rBackup) {
						backupOutcome = -1;
						break;
					}								
					if (this.abortRequested) {
						backupOutcome = -1;
						progressListener.onError(this.lastErrorMessage);
						break;
					}
				} // End of for
				
				runPluginsForProfile(profile, topLevelFolder, false, Plugin.Status.TDS_UNKNOW, os);
				removeIgnoredEntries(profile);

			} else {
				backupOutcome = -1;
				this.progressListener.onError(this.lastErrorMessage);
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
				(new EventLogger()).logInfo(101, "Backup for job number " + jobNumber + " finished successfully.");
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

			this.progressListener.onStatus(	Messages.getInstance().getString("STS_GENERATING_SUMMARY"));
			
			// Step 8. Send summary to the server
			String t = profile.getServerUrl(progressListener.getServerIndex());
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

						File zipped = TempFiles.getInstance().createTempFile("rsum", true, ".zip");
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
			if (!endJob(1, jobNumber, profile.getServerUrl(this.progressListener.getServerIndex()), stats.byteCount, profile.getUserId(), profile.getProfileName())) {
				Logger2.log(20000, this, "Unable to send end job request to the server. Will try again.");
				endJob(1, jobNumber, profile.getServerUrl(this.progressListener.getServerIndex()), stats.byteCount, profile.getUserId(), profile.getProfileName());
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
					progressListener.onStatus(Messages.getInstance().getFormatted("STS_PROCESSING", (profile.getPlugins().get(j)).getName()));
				}

				if (setup) {
					// BEGIN SETUP
					strBuffer.setLength(0);
					if ((profile.getPlugins().get(j)).setUp(profile, profile.getDirection(), strBuffer, progressListener, this.serverVersion)) {

						FolderEntry fe = (profile.getPlugins().get(j)).getFolderEntry();
						if (fe != null) { 
							Logger2.log(10000, "PluginFilter", fe.getDescription());
							profile.getIncludedFolders().add(fe);
						} else {
							Logger2.log(10000, "PluginFilter", "Filter object for " + (profile.getPlugins().get(j)).getName() + " is null.");
						}

					} else {
						// PLUGIN FAILURE
						text = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", (profile.getPlugins().get(j)).getName(), strBuffer.toString());
						Logger2.log(40000, this, text);
						BackupLogEntry blEntry = new BackupLogEntry(text, 6, 0L);
						blEntry.write(os, stats);
					}
					// END SETUP
				} else {
					// TEARDOWN
					strBuffer.setLength(0);
					if (!(profile.getPlugins().get(j)).tearDown(profile.getDirection(), status, strBuffer, progressListener)) {
						// Record an error message
						text = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", (profile.getPlugins().get(j)).getName(), strBuffer.toString());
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

		String url = buildBrowseUrl(profile.getServerUrl(this.progressListener.getServerIndex()));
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
					OutputStream outputStream = null;
					InputStream inputStream = null;
				
					try {

						URLConnection servletConnection = openConnection(url, 86400000);
						outputStream = servletConnection.getOutputStream();

						// Prepare the transfer request
						BackupRequest requestWriter = new BackupRequest(jobNumber, 0L);
						requestWriter.setFile(sourceFile,serverPath);
						requestWriter.setJobNumber(jobNumber);
						requestWriter.setProfile(profile.getProfileName());
						requestWriter.setUid(profile.getUserId());
						requestWriter.setAttachment(sourceFile);
						requestWriter.setPassword(profile.getPassword());
						requestWriter.writeTo(outputStream);

						inputStream = servletConnection.getInputStream();
						InputStream in = inputStream;

						ServerResponse response = ServerResponse.read(inputStream, null);
						outputStream.close();
						in.close();
						// Type 5 responses are treated as warnings. Each one is appended to
						// feedbackMessage followed by CRLF.
						if (response.getType() == 5) {
							Logger2.log(20000, this, ((TextResponse) response).getText());
							feedbackMessage.append(((TextResponse) response).getText() + "\r\n");
						}

					} catch (Throwable t) {
						lastErrorMessage = t.getMessage();
						return false;
					} finally {
						closeQuietly(outputStream, inputStream);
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
			File zipped = TempFiles.getInstance().createTempFile("rsum", true, ".zip");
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
				
				requestWriter.writeTo(outputStream);

				InputStream inputStream = servletConnection.getInputStream();
				InputStream in = inputStream;

				ServerResponse response = ServerResponse.read(inputStream, null);
				outputStream.close();
				in.close();
				if (response.getType() == 5) {
					Logger2.log(10000, "SyncrifyClientBase", ((TextResponse) response).getText());
				} else if (response.getType() == 1) {
					ErrorResponse rm = (ErrorResponse) response;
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
		OutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			
			URLConnection servletConnection = openConnection(url, 3600000);
			outputStream = servletConnection.getOutputStream();
			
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
			requestWriter.writeTo(outputStream);

			inputStream = servletConnection.getInputStream();
			InputStream in = inputStream;

			ServerResponse response = ServerResponse.read(inputStream, null);
			outputStream.close();
			in.close();
			if (response.getType() == 5) {
				TextResponse sResponse = (TextResponse) response;
				Logger2.log(10000, "SyncrifyClientBase", sResponse.getText());
			}

		} catch (ConnectException ex) {
			// Unable to connect. There could be a number of reasons
			progressPhase = 0;
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer);
			log(3, lastErrorMessage);
		} catch (MalformedURLException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			progressPhase = 0;
			updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server.", e);
		} catch (IOException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			progressPhase = 0;
			updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server.", e);
		} catch (CodedException ex) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex.getMessage());
			progressPhase = 0;
			updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server.", ex);
		} finally {
			closeQuietly(outputStream, inputStream);
		}

	}	
	
	protected final boolean sendNotification(String serverUrl, String uid, String pwd, String recipients, String subject, String body) {
		return sendLogEmail(serverUrl, uid, pwd, recipients, subject, body, null, null);
	}	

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
			HttpClient httpRequester = new HttpClient();
			response = httpRequester.postText(serverUrl, parameters);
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

		int errorCount = -1; // This is what the method returns

		// Record the time the backup started
		long start = System.currentTimeMillis();

		currentProfile = oneProfile;
		// The same instance can run several profiles, so the abort flag from an earlier run must
		// be cleared first.
		abortRequested = false; // When backup begins, this is set to false
		progressListener.setCurrentIndex(-1);

		// Enable/disable features based on the server build #. For example,
		// some features will be disabled if the server has an older build #
		ServerInfo serverInfo = fetchServerVersion(oneProfile
				.getServerUrl(progressListener.getServerIndex()));
		running = (serverInfo != null && serverInfo.isBackupRunning());

		// Direction 2 is server-to-client. It is forced to 0 when the client is limited to
		// client-to-server or the server reports a backup already running.
		if ((ClientConfig.getInstance().isClientToServerOnly() || running)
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
		String errorMessageForEventLog = " Could not run backup for " + oneProfile.getProfileName();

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
		if (!abortRequested && !registerWithServer(SyncriBoxApiClient.buildOperationUrl(oneProfile.getServerUrl(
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
					String profileUploadUrl = SyncriBoxApiClient
							.buildOperationUrl(
									oneProfile
											.getServerUrl(progressListener.getServerIndex()),
									"uppr");
					String profileData = oneProfile.getProfileData();
					if (oneProfile.isHideEncryptionPassword()) {
						// Send the profile with a placeholder in place of the encryption password
						String encryptionPassword = oneProfile.getEncryptionKey();
						// The encryption password is swapped for a placeholder only long enough to
						// write and read back the temp file. It must be restored before the
						// profile is used again, since startBackupJob later reads it.
						oneProfile.setEncryptionKey("Hidden " + encryptionPassword.hashCode());
						File profileFile = null;
						try {
							profileFile = TempFiles.getInstance().createTempFile("prof");
							oneProfile.saveToFile(profileFile.getAbsolutePath());
							profileData = FileUtils2.readFile(profileFile);
						} finally {
							oneProfile.setEncryptionKey(encryptionPassword);
							if (profileFile != null) profileFile.delete();
						}
					}
					Map<String, String> profileParameters = new HashMap<String, String>(5);
					profileParameters.put("uid", oneProfile.getUserId());
					profileParameters.put("pwd", oneProfile.getPassword());
					profileParameters.put("dir", String.valueOf(oneProfile.getDirection()));
					profileParameters.put("cver", String.valueOf(BuildInfo.getInstance().getBuildNumber()));
					profileParameters.put("fileName", oneProfile.getFileName());
					profileParameters.put("data", profileData);
					String serverResponse = new HttpClient().postText(profileUploadUrl, profileParameters);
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
						progressPhase = 0;
						Logger2.log(40000, this, lastErrorMessage);
						lastErrorMessage = Messages.getInstance().getString("ERROR_AUTH_FAILED");
						updateProgressView();
						answer = 2;
					} else if (serverResponse.trim().startsWith("Error:")) {
						lastErrorMessage = serverResponse.trim();
						progressPhase = 0;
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
					errorCount = -2;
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
					.getUserId(), oneProfile.getPassword(), oneProfile
					.getIncludedFolders().size(), oneProfile.getEncryptionKey(), oneProfile
					.getProfileName(), oneProfile.getNumVersionsToKeep(), oneProfile
					.getTimeZoneOffset(), oneProfile.getBackupType(), backupLogWriter,
					oneProfile.getDirection() == 2, // restore mode
					oneProfile.getDirection(), oneProfile.isDeleteFromServer(), // deleteFromServer
					backingupSelectedFolder);

			// Local cache can be disabled when encryption is used, and is
			// disabled for two-way sync
			boolean encryptionUsed = oneProfile.getEncryptionKey().length() > 0;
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
			progressPhase = 0;
			updateProgressView();
			abortRequested = true;
			new EventLogger()
					.logError(
							203,
							"Cannot run Server-to-client direction with an older server."
									+ errorMessageForEventLog);
		}

		progressListener.onLogFile(backupLogTempFile);

		if (abortRequested == false) {
			ClientLog
					.getInstance().setServerVersion(serverVersion);
			Logger2
					.log(20000, this, "Backup started for profile: "
							+ oneProfile.getProfileName() + ". Job number: "
							+ jobNumber);

			new EventLogger()
					.logInfo(100,
							"Backup started for profile: " + oneProfile.getProfileName()
									+ ". Job number: " + jobNumber);

			notifyJobMonitor(jobNumber, oneProfile, true, 1);

			errorCount = backupSelectedFolders(jobNumber, oneProfile, backupLogWriter, selectedFolderOrFile, topLevelFolderForSelectedFolder, backupLogTempFile, singleFolderBackupRecursive);

			// If backup failed for some reason then errorCount will be -1
			if (errorCount == -1) {
				Logger2
				.log(
						20000,
						this,
						"Backup completed for profile: "
							+ oneProfile.getProfileName()
							+ ". Job number: " + jobNumber + "It failed");
			} else if (errorCount == 0) {
				Logger2
				.log(
						20000,
						this,
						"Backup completed for profile: "
								+ oneProfile.getProfileName()
								+ ". Job number: "
								+ jobNumber
								+ ". It was successful.");
			} else {
				Logger2
				.log(
						20000,
						this,
						"Backup completed for profile: "
							+ oneProfile.getProfileName() + ". Job number: "
							+ jobNumber + ". It ran with " + errorCount
							+ " errors.");
			}

			// The activity log is sent only when it has entries.
			if (ClientLog
					.getInstance().hasEntries()) {
				notifyJobMonitor(jobNumber, oneProfile, false, 1);

				ClientLog
						.getInstance().sendToServer(false, jobNumber,
								oneProfile.getProfileName());
			}
		} else {
			// If backup cannot proceed, close the backup log
			try { if (backupLogWriter != null) backupLogWriter.close();
			} catch (IOException e) {}
		}

		// Stop logging to the activity log
		ClientLog
				.getInstance().setLogging(false);

		progressListener.setCurrentIndex(-1);
		progressListener.onProgress(100);
		// Display time taken to perform the operation
		long end = System.currentTimeMillis();
		String message = Messages.getInstance().getFormatted("STS_BACKUP_DONE", FileUtils2.formatDuration(end - start));
		progressListener.onStatus(message);

		// A license type of 1 becomes 2 within the 30 days given by the server
		int modifiedLicenseType = cacheStage;
		// bytesTransferred is compared with a time 30 days back: 30 × 24 × 60 × 60 × 1000 =
		// 2592000000 ms before now.
		if (modifiedLicenseType == 1
				&& bytesTransferred > (System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L)) {
			modifiedLicenseType = 2;
		}
		try {
			if (serverInfo != null || errorCount >= 0) {
				// Update the stored copy of the profile
				String profName = oneProfile.getProfileName();

				Profile tempProf = new Profile(profName);
				// Only a one-time scheduled profile gets its last run time set and its schedule
				// turned off.
				if (tempProf.isScheduled() && tempProf.getScheduleType().equals(Profile.ONE_TIME)) {
					tempProf.setLastRunTime(System.currentTimeMillis());
					tempProf.setScheduled(false);
					tempProf.save(false);
				}
			}
			progressListener.onBackupCompleted(errorCount, end - start, modifiedLicenseType, oneProfile.getEmailOption(), batchName);
		} catch (Throwable e) {
			Logger2.log(40000, this, e.getMessage(), e);
		}

		return errorCount;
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

				lastErrorMessage = oneError.getMessage();

				// Only error code 3 sets abortRequested. Other error codes still return -1 but
				// leave the flag as it was.
				if (oneError.getSeverity() == 3) {
					abortRequested = true;
				}

				progressPhase = 0;
				updateProgressView();
				log(3, lastErrorMessage);
				return -1;
			} else if (serverResponseHandler.getType() == 16) {
				// Server is busy.
				if (firstCall) {
					// The retry calls itself with firstCall false, so the nested call returns
					// -10125 on a busy server instead of starting its own loop. At most 200 tries
					// of 60000 ms each, about 200 minutes, before giving up.
					for (int i = 0; i < 200; i++) {
						PollingRequest pollingReq = (PollingRequest) serverResponseHandler;
						progressListener.onStatus(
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
					progressPhase = 0;
					updateProgressView();
					log(3, "Server is busy running the same profile from another client.");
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
						progressPhase = 0;
						updateProgressView();
						log(3, lastErrorMessage);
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
							progressPhase = 0;
							updateProgressView();
							log(3, lastErrorMessage);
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
								maxRuntimeMinutes = Integer.parseInt(tokens.getToken(8, "-1"));
							} catch (NumberFormatException e) {
								Logger2.log(40000, this, "Invalid value specified for maxRuntimeForJob. "
										+ tokens.getToken(8) + ". Error: " + e.getMessage());
								maxRuntimeMinutes = -1;
							}
						}

						if ((tokens.countTokens() >= 10) && (tokens.getToken(9, "0").equals("1"))) {
							Logger2.log(20000, this, "Switching to single threaded model upon server's request.");
							singleThreadForced = true;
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
			progressPhase = 0;
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer);
			updateProgressView();
			log(3, lastErrorMessage);
			return -1;
		} catch (MalformedURLException e) {
			// The detailed text is logged first, then replaced by the localized message for
			// display.
			lastErrorMessage = "Unable to connect to the server. "
					+ e.getMessage();
			progressPhase = 0;
			Logger2.log(40000, this, lastErrorMessage, e);
			lastErrorMessage =
					Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", remoteServer);
			updateProgressView();
			return -1;

		} catch (IOException e) {
			lastErrorMessage = "Unable to connect to the server. " + e.getMessage();
			progressPhase = 0;
			Logger2.log(40000, this, lastErrorMessage, e);
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", remoteServer);
			updateProgressView();
			return -1;
		} catch (CodedException e) {
			lastErrorMessage = "Unable to connect to the server. " + e.getMessage();
			progressPhase = 0;
			Logger2.log(40000, this, lastErrorMessage, e);
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", remoteServer);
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

	/**
	 * Backs up a single file or a folder, optionally through a VSS shadow volume.
	 *
	 */
	public final boolean backupFile(  
				Profile profile
			,	int aJobNumber
			, 	boolean aTryToCompress 
			, 	String aUid
			, 	String aPwd
			, 	String aProfileName
			, 	File actualFileToBackup
			, 	String aRemoteServer
			, 	String aPath
			, 	List<String> aExculdedFileTypes
	    	, 	DataOutputStream backupLog
	    	, 	String encryptionKeyString
	    	, 	String aSelectionFilter
	    	,   boolean useVSS
	    	,   int timeZoneOffset
	    	,   int aLabelStartName
	    	,   File selectedPath
	    	,   int aDirection
			,   int backupType
			,	boolean singleFolderBackup
		) {
		
		boolean answer = true;
		if ( actualFileToBackup.isDirectory() ) {
			// Only folders get a generated server path. A single file keeps a blank path as given.
			if ( aPath == null || aPath.trim().length() == 0 ) {
				aPath = actualFileToBackup.getName();	// If backup path is not specified, then make it similar to actualFileToBackup
				Logger2.log(30000, this, "Value for serverPath is blank for " + actualFileToBackup.getAbsolutePath() + ". Will generate a name for this parameter. " + aPath  );
			}
		}
		String serverUrl = buildBrowseUrl(aRemoteServer);	// This URL will be used for binary operations such as uploads and downloads
		VSSAdapter vssAdapter = null;
		ShadowVolume vssVolume = null;
		File candidateFileOnVSSVolume = actualFileToBackup;
		boolean isRootAndUsedVSS = false;
		if ( useVSS ) {
			Logger2.log(10000, "SyncrifyClientBase", "Using VSS..." );
			try {
				if ( progressListener != null ) {
					progressListener.onStatus( Messages.getInstance().getString("STS_INITIALIZING_VSS"));
				}
				vssAdapter = new VSSAdapter();
				// The static flag is set only after initialize returns. If it throws VssException,
				// the next call tries again.
				if( !VSSAdapter.initialized){
					vssAdapter.initialize(true, true);
					VSSAdapter.initialized = true;
				}
				if ( actualFileToBackup.isFile() ) {
					vssVolume = vssAdapter.createVSSVolume( actualFileToBackup.getParentFile() );
					candidateFileOnVSSVolume = new File( vssVolume.getPath() , actualFileToBackup.getName()); 
				} else {
					vssVolume = vssAdapter.createVSSVolume( actualFileToBackup );
					if ( FileUtils2.isRoot( actualFileToBackup ) ) {
						isRootAndUsedVSS = true;
					}
					String fileNameOnShadowVol = vssVolume.getPath();
					candidateFileOnVSSVolume = new File( fileNameOnShadowVol + "\\" );
				}				
				Logger2.log(20000, this, "Successfully created a VSS volume for " + actualFileToBackup.getAbsolutePath());
			} catch (VssException e){ 
				Logger2.log(40000, this, "Unable to use VSS. " + e.getMessage());
				// Setup failure is not fatal. The backup continues on the original file unless a
				// volume was already created, and a null adapter skips the release below.
				vssAdapter = null;
			}
		} // Using VSS
		
		try {
			if ( actualFileToBackup.isDirectory() ) {
						
				BackupDataHolder bdHolder = new BackupDataHolder( serverVersion, profile, aJobNumber, aTryToCompress, aUid, aPwd, aProfileName, candidateFileOnVSSVolume,
							aRemoteServer, serverUrl, aPath, aExculdedFileTypes, backupLog, encryptionKeyString, aSelectionFilter,
							actualFileToBackup, reportProgress, deleteOrphans, aLabelStartName, aDirection, backupType, isRootAndUsedVSS);

				bdHolder.addSelectedPath( selectedPath , singleFolderBackup );
				bdHolder.setSingleThreadForced( singleThreadForced );
				filesProcessed = 0;
				// The single-folder path needs both a server at 529 or above and
				// "use.singleFolder.backup" left unset or set to "true". Any other value falls back to
				// sending the file list.
				if (   serverVersion >= 529 
						&& System.getProperty("use.singleFolder.backup", "true").equals("true")  ) {
					answer = executeBackup( bdHolder );
				} else {	
					answer = sendFileList( bdHolder );
				}
			} else {
				// Back up a single file
			
				boolean copyNeeded = true;
				boolean actualRestore = false;
				// Older servers skip the version check, so the file always goes through
				// processCandidate with patching allowed.
				if ( serverVersion >= 502 ) {
					int serverReply = compareWithServerCopy( aJobNumber, aUid, aPwd, aProfileName, aPath, candidateFileOnVSSVolume, serverUrl, timeZoneOffset );
					// 1 - the server has no copy of the file
					// 2 - nothing to copy. I have the same version;
					// 4 - restore file from the server
					if ( serverReply == 2 ) {
						// Same version exists on the server. Do nothing.
						BackupLogEntry ble = new BackupLogEntry( candidateFileOnVSSVolume.getAbsolutePath(), 2, 0 );
						// Files the server already has are logged with status 2 but not added to
						// stats.fileCount.
						ble.write(backupLog, stats);
						answer = true;
					} else {

						if ( serverReply == 1 ) {
							copyNeeded = false;
						}

						// Reply 4 restores only for directions 1 and 2. Otherwise the file is uploaded
						// with patching allowed.
						if ( serverReply == 4 && 	(aDirection == 2 || aDirection == 1)) {
							actualRestore = true;
						}
					

						// The file's folder is its local folder, so that a restore asks for <aPath>/<name>
						BackupDataHolder bdHolder = new BackupDataHolder( serverVersion, profile, aJobNumber, aTryToCompress, aUid, aPwd, aProfileName, candidateFileOnVSSVolume.getParentFile(),
								aRemoteServer, serverUrl, aPath, null, backupLog, encryptionKeyString, "",
								actualFileToBackup, false, false, aLabelStartName, aDirection, backupType, false);
						stats.fileCount++;

						if ( actualRestore ) {
							// Restore the file from the server.
						
							long bytesCopied = restoreFileFromServer( bdHolder, actualFileToBackup, actualFileToBackup, backupLog);
						
							BackupLogEntry ble;
							// A negative byte count means the restore failed. It is logged with status
							// 6 and only the file name, yet answer stays true.
							if ( bytesCopied >= 0 ) {
								ble = new BackupLogEntry( candidateFileOnVSSVolume.getAbsolutePath(), 5, bytesCopied);
							} else {
								ble = new BackupLogEntry( candidateFileOnVSSVolume.getName(), 6, 0);
							}
							if ( bytesCopied < 0 ) // restoreFileFromServer has written a restored file to the log
								ble.write(bdHolder.getLogWriter(), stats); // Write to the log files
							stats.byteCount += ble.getByteCount();
							progressListener.onFileProcessed( candidateFileOnVSSVolume.getAbsolutePath(), 5, bytesCopied);
							answer = true;
						} else {
							answer = processCandidate( bdHolder, candidateFileOnVSSVolume , copyNeeded);
						}
					}
					
				} else {
				
					BackupDataHolder bdHolder = new BackupDataHolder( serverVersion, profile, aJobNumber, aTryToCompress, aUid, aPwd, aProfileName, null,
							aRemoteServer, serverUrl, aPath, null, backupLog, encryptionKeyString, "",
							actualFileToBackup, false, false, aLabelStartName, aDirection, backupType, false);
					stats.fileCount++;
					answer = processCandidate( bdHolder, candidateFileOnVSSVolume , copyNeeded);
				
				}
			}
		} finally {
			// Release runs only when VSS setup succeeded, also when the backup above fails.
			if ( useVSS ) {
				if ( vssAdapter != null ) {
					try {
						vssAdapter.releaseVSSVolume( vssVolume );
					} catch (VssException e) {
						Logger2.log(40000, this, "Unable to release VSS: " + e.getMessage());
					}		
				}
			}
		}
		return answer;
	}

	/** Encrypts, locks and uploads one file, splitting it when it is larger than the part size. */
	private boolean processCandidate( 
			BackupDataHolder bdHolder
			, File afile 
			, boolean allowPatching ) {
		
		boolean tryToCompress;
		{
			/* Already compressed formats are not compressed again. */
			boolean doNotTryToCompress = false;
			if ( afile != null ) {
				
				String lowerCaseFileName = afile.getName().toLowerCase(); 
				// The match is case-insensitive because the name is lowercased first.
				if ( 
							lowerCaseFileName.endsWith( ".jpg" )
						|| 	lowerCaseFileName.endsWith( ".zip" )
						||  lowerCaseFileName.endsWith( ".png" )
						||  lowerCaseFileName.endsWith( ".gz" )		
						||  lowerCaseFileName.endsWith( ".rar" )		
						||  lowerCaseFileName.endsWith( ".mp3" )
						||  lowerCaseFileName.endsWith( ".mov" )
						||  lowerCaseFileName.endsWith( ".bz2" )
						||  lowerCaseFileName.endsWith( ".mp4" )
						||  lowerCaseFileName.endsWith( ".jar" )
				) {
					doNotTryToCompress = true;
				}
			} 
			tryToCompress = bdHolder.isTryToCompress() && !doNotTryToCompress;
		}
		String aUid = bdHolder.getUid();
		String aPwd = bdHolder.getPassword();
		String aProfileName = bdHolder.getProfileName();
		String aDestinationPath = bdHolder.getServerPath();
		File aLocalPath = bdHolder.getLocalFolder();
		String aRemoteServer = bdHolder.getRemoteServer();
		String serverUrl = bdHolder.getServerUrl();
		DataOutputStream backupLog = bdHolder.getLogWriter();
		String encryptionKeyString = bdHolder.getEncryptionKey();
		File selectedPath = bdHolder.getStartingFolder();
		
		/* Delete file from the local machine */
		if ( bdHolder.getDirection() == 2 && afile.exists() && !allowPatching ) {
			if ( bdHolder.isDeleteOrphans() ) {
				afile.delete();
				Logger2.log(10000, "SyncrifyClientBase", "Deleting from client: " + afile.getAbsolutePath() );		
				BackupLogEntry ble = new BackupLogEntry( afile.getAbsolutePath(), 4, 0 );
				ble.write(backupLog, stats);
				return true;
			} else {
				return true;
			}
		}
		// A file that vanished before processing is logged with status 6 and reported as a
		// failure.
		if ( !afile.exists() ) {
			Logger2.log(30000, this, "An expected file not found: " + afile.getAbsolutePath());
			BackupLogEntry ble = new BackupLogEntry( "An expected file not found: " + afile.getAbsolutePath() , 6, 0 );
			ble.write(backupLog, stats);
			return false;
		}
		
		
		boolean answer = false;
		File actualFile = afile;
		boolean encrypted = false;
		
		Logger2.log(10000, "SyncrifyClientBase", "Processing: " + afile.getAbsolutePath() + ", job number: " + bdHolder.getJobNumber());
		
		
		// Step1: If required, encrypt the file and set the actual name to the encrypted name
		if ( encryptionKeyString != null && encryptionKeyString.trim().length() > 0 ) {
			FileUtils fileUtils = new FileUtils();
			try {
				Logger2.log(10000, "SyncrifyClientBase", "Encrypting " + afile.getAbsolutePath());
				// The encrypted copy goes to a temp file, and actualFile points to it from here
				// on. Its timestamp is copied from the original so the upload carries the source
				// file's time.
				actualFile = TempFiles.getInstance().createTempFile( "encr");
				encrypted = true;
				progressListener.onStatus( Messages.getInstance().getFormatted("STS_ENCRYPTING", afile.getName()) + "...");
				fileUtils.cipher(afile, actualFile, encryptionKeyString, true);
				actualFile.setLastModified(afile.lastModified());
			} catch (Throwable t) {
				Logger2.log(40000, this, "Unable to encrypt " + afile.getName() + ". " + t.getMessage());
				BackupLogEntry ble = new BackupLogEntry( Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", afile.getAbsolutePath() , t.getMessage() ), 6, 0 );
				ble.write(backupLog, stats);
				return false;
			}
		}

		// Step2: Lock file, if required by configuration.  
		try {
			if ( ClientConfig.getInstance().isLockFilesBeforeBackup() ) {
				FileLocker fileLocker = new FileLocker();
				if ( !fileLocker.lock( actualFile ) ) {
					BackupLogEntry ble = new BackupLogEntry( Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", afile.getAbsolutePath(), "Unable to lock file prior to backup" ), 6, 0 );
					ble.write(backupLog, stats);
					return false;
				}
			}
			
			// Step3: Upload file
			if ( afile.length() > maxFilePartSize ) {
				answer = uploadOrSplitFile( bdHolder.getJobNumber() , tryToCompress, aUid, aPwd, aProfileName , aDestinationPath, aLocalPath, afile, actualFile, aRemoteServer, serverUrl, backupLog, selectedPath , allowPatching);
			} else {
				answer = copyFileOnePart( bdHolder.getJobNumber(), tryToCompress, aUid, aPwd, aProfileName , aDestinationPath, aLocalPath, afile, actualFile, aRemoteServer, serverUrl, backupLog, null , selectedPath , allowPatching);
			}

			// The checksum is taken from the encrypted temp file, so it must run before that file
			// is deleted.
			if ( encrypted ) {
				if ( bdHolder.getProfile().isChecksumRequired() ) {
					String sha1Checksum = FileUtils.checksum( actualFile );
					bdHolder.setChecksum(sha1Checksum);
				}
			}
						
		} catch ( Exception e ) {
			Logger2.log(40000, this, e.getMessage() );
			answer = false;
			BackupLogEntry ble = new BackupLogEntry( Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", afile.getAbsolutePath(), e.getMessage() ), 6, 0 );
			ble.write(backupLog, stats);
			
		} catch ( Throwable t ) {
			Logger2.log(40000, this, t.getMessage() , t);
			answer = false;
			BackupLogEntry ble = new BackupLogEntry( Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", afile.getAbsolutePath() , t.getMessage() ), 6, 0 );
			ble.write(backupLog, stats);
		
		} finally {
			// The encrypted temp file is deleted however the lock or upload ended.
			if ( encrypted ) {
				actualFile.delete();
			}
			Logger2.log(10000, "SyncrifyClientBase", "Processing finished for: " + afile.getAbsolutePath() + ", job number: " + bdHolder.getJobNumber());
		}
		return answer;
	} // processCandidate
	
	/** Split file, upload parts and tell the server to merge them once again. */
	private boolean uploadOrSplitFile( 
			int aJobNumber
			, boolean aTryToCompress
			, String aUid
			, String aPwd
			, String aProfileName
			, String aDestinationPath
			, File aUserHomeDir
			, File afile
			, File actualFile
			, String aRemoteServer
			, String serverUrl
			, DataOutputStream aBackupLog
			, File selectedPath
			, boolean allowPatching
	) {
		
		String partSuffix = ".syn_part";
		// Step1: Ask the server to split files. Pass the parts suffix
		
		Logger2.log(10000, "SyncrifyClientBase", "Have to split file into multiple chunks. File name: " + afile.getAbsolutePath() + ", server path = " + aDestinationPath );
		
		Map<String,String> requestParameters = new HashMap<String,String>(5);
		
		requestParameters.put("uid", aUid);
		requestParameters.put("pwd", aPwd);
		requestParameters.put("pn", aProfileName);
		try {
			// Names are sent as Base64 of their UTF-8 bytes.
			requestParameters.put("fn", new String( Base64Codec.encode( afile.getName().getBytes("UTF-8") ) ));
			requestParameters.put("sp", new String( Base64Codec.encode( aDestinationPath.getBytes("UTF-8") ) ));
		} catch (UnsupportedEncodingException e) {
			// Will never happen
		}
		requestParameters.put("en", "true");
		requestParameters.put("ji", String.valueOf( aJobNumber ));
		requestParameters.put("ps", "" + maxFilePartSize );		
		requestParameters.put("st", "split");
		requestParameters.put("sfx", partSuffix);
		requestParameters.put("mxp", "" + FileSplitter.partCount( actualFile.length() , maxFilePartSize ));
		requestParameters.put("operation", "fsplit");

		String serverUrlSplitFile;
		// Appends "app" so the URL has exactly one slash before it whether or not the server
		// address ends in one.
		if ( aRemoteServer.endsWith("/")) {
			serverUrlSplitFile = aRemoteServer + "app";
		} else {
			serverUrlSplitFile = aRemoteServer + "/app";	
		}
		
		
		String responseCode;
		
		try {
			Logger2.log(10000, "SyncrifyClientBase", "Request sent to server to split files." );
			responseCode = new HttpClient().postText( serverUrlSplitFile , requestParameters);
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to split files on the server. " + e.getMessage() );
			return false;
		}
		if ( responseCode == null ) {
			Logger2.log(40000, this, "Attempted to split file on the server but a null was recieved");
			return false;
		} else {
			responseCode = responseCode.trim();
		}
		
		
		Logger2.log(10000, "SyncrifyClientBase", "Server's response for splitting: " + responseCode );
		
		
		// Split replies: "001" is a failure, "002" means upload the whole file in one part, "003"
		// means split on both sides. Any other code ends with false.
		if ( responseCode.equals("001") ) {
			Logger2.log(40000, this, "Unable to split file on the server. Code: " + responseCode );
			return false;
		} else if ( responseCode.equals("002") ) {
			Logger2.log(10000, "SyncrifyClientBase", "Need up upload entire file" );
			return copyFileOnePart( aJobNumber, aTryToCompress, aUid, aPwd, aProfileName , aDestinationPath, aUserHomeDir, afile, actualFile, aRemoteServer, serverUrl, aBackupLog, null , selectedPath , allowPatching);
		} else if ( responseCode.equals("003") ) {
			FileSplitter splitter = new FileSplitter( null);
			
			ServerPinger pinger = null;
			if ( serverVersion > 492 ) { // Newer server builds accept pings while a large file is being matched
				pinger = new ServerPinger( aJobNumber , 12345L, serverUrl);
				pinger.start();
				Logger2.log(10000, "SyncrifyClientBase", "Pinging the server during matching process." );
			} else {
				Logger2.log(10000, "SyncrifyClientBase", "Server build is less than 492. Cannot ping." );				
			}
			
			List<File> splittedFiles;
			int maxPartNumber;
			try {
				log( 1 , Messages.getInstance().getFormatted("STS_SPLITTING", afile.getName())); 
				
				splitter.setOutputFolder( System.getProperty("java.io.tmpdir"));
				Logger2.log(10000, "SyncrifyClientBase", "Client will split files to " + splitter.getOutputFolder() );
				splitter.deleteParts( actualFile.getAbsolutePath() , partSuffix);
				splittedFiles = splitter.split( actualFile.getAbsolutePath() , maxFilePartSize, partSuffix, aJobNumber, -1);
				maxPartNumber = splittedFiles.size();
				Logger2.log(10000, "SyncrifyClientBase", "Client splitting completed " + splitter.getOutputFolder() );
			} catch ( IOException e ) {
				Logger2.log(40000, this, "Unable to split file on the client machine.");
				return false;
			} finally {
				// The pinger runs only while the client splits. It is stopped before waiting on
				// the server.
				if ( pinger != null ) {
					pinger.stop();
				}
			}
			
			
			// Step2: Wait for the server to complete its split process
			try {
				// Polls with the same parameters as the split request, where "st" is still
				// "split".
				boolean serverFinished = waitForSplitStatus( serverUrlSplitFile, requestParameters );
				if ( ! serverFinished ) {
					Logger2.log(40000, this, "Waited too long for the server to split " + afile.getName() + ". Giving up.");
					return false;
				} else {
					Logger2.log(10000, "SyncrifyClientBase", "Server splitting completed.");
				}
			} catch (IOException e) {
				Logger2.log(40000, this, "Error occurred while waiting for the server to split files. " + e.getMessage() , e);
				return false;
			}
			
			if ( maxPartNumber == 0 || splittedFiles == null ) {
				Logger2.log(40000, this, "Local file splitting did not generate any parts.");
				return false;
			}
			
			Logger2.log(10000, "SyncrifyClientBase", "Successfully splitted files on both client and server." );
			
			// Step3: Upload parts one by one
			List<BackupLogEntry> uploadedParts = new ArrayList<BackupLogEntry>( maxPartNumber );
			boolean allPartsSent = true;
			for (int i = 0; i < maxPartNumber; i++) {
				// Server-side part name, for example "a.bin" in 3 parts gives
				// "a.bin.syn_part_1of3", then "_2of3" and "_3of3". Numbering starts at 1.
				File singlePartServerFileName = new File( afile.getAbsolutePath() + partSuffix + "_" +  (i+1) + "of" + maxPartNumber);
				File actualPart = splittedFiles.get(i);
				
				Logger2.log(10000, "SyncrifyClientBase", "Will upload: " + singlePartServerFileName.getAbsolutePath() );
				
				// Parts get a null log writer, so only one log entry is written for the whole
				// file, below. A failed part does not stop the loop, and the merge is still
				// requested, but the file counts as failed.
				if ( ! copyFileOnePart( aJobNumber, aTryToCompress, aUid, aPwd, aProfileName , aDestinationPath, aUserHomeDir, singlePartServerFileName, actualPart, aRemoteServer, serverUrl, null, uploadedParts, selectedPath , allowPatching) ) {
					Logger2.log(40000, this, "Unable to match one part of a large file. File: " + singlePartServerFileName );
					// Don't stop here.
					allPartsSent = false;
				}
				// Part files stay on disk until the JVM exits.
				splittedFiles.get(i).deleteOnExit();
			}
			// Step 4: Write log entry for merging of parts.
			BackupLogEntry ble = new BackupLogEntry();
			ble.setFileName( afile.getAbsolutePath() );
			ble.setStatus(allPartsSent ? 3 : 6);
			// Bytes for the whole file are the sum of the uploaded parts' counts and are added to
			// stats once.
			ble.setByteCount( sumBackupBytes( uploadedParts  ));
			ble.write(aBackupLog, stats);
			stats.byteCount += ble.getByteCount();
			
			// Step 5: Tell the server to merge the parts together.
			try {
				
				// Reuses the same parameter map, so the rebuild request carries the same user,
				// file names, part size and part count as the split request.
				requestParameters.put("st", "rebuild" );
				requestParameters.put("lmd", afile.lastModified() + "" );
				responseCode = new HttpClient().postText( serverUrlSplitFile , requestParameters);
			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to send message to rebuild file after splitting. " + e.getMessage() );
				return false;
				
			}
			// Only a null reply or "008" counts as a failed merge. Any other reply returns true,
			// unless some parts failed to upload.
			if ( responseCode == null ) {
				Logger2.log(40000, this, "Unable to fetch response from server after merging parts for " + afile.getAbsolutePath() );
				return false;
			} else {
				// Server could not merge parts.
				if ( responseCode.trim().equals("008") ) {
					Logger2.log(40000, this, "Server could not merge parts for " + afile.getAbsolutePath() );
					return false;
				}
			}
			if ( !allPartsSent ) {
				return false;
			}
			
		} else {
			Logger2.log(40000, this , "Unable to split file on the server. Invalid code returned. Could be due to a version mismatch" );
			return false;
		}
		
		return true;
	}
	
	
   

    /**
     * Send one file, or only its changes, to the remote server over HTTP.
     * 
     * @param sourceFile - The file object pointing to the actual file on the client machine
     * @param sourceFileBeforeEncryption - The file that is sent to the server when no copy exists there yet.
     * @return true if the operation was successful, otherwise false.
     */
    private boolean copyFileOnePart(int jobNumber, boolean tryToCompress,
            String uid, String password, String profile, String serverPath,
            File originalParent, File sourceFile, File sourceFileBeforeEncryption, String remoteServer,
            String serverURL, DataOutputStream backupLogWriter,
            List<BackupLogEntry> backupList, File staging,
            boolean isAppendOnlyFile) {
		
		// Used only to report elapsed time in the IOException log.
		long requestSentOn = System.currentTimeMillis();
		// Tracks how far the exchange got, and only the IOException log prints it. 1 means
		// prepared, 2 request written, 3 response stream opened, 4 polling, 5 full upload, 6
		// match, 7 patch.
		int state = 0;
		OutputStream output = null;
		InputStream input = null;
		
		try {
		    
		    //   If user has requested abort, return IMMEDIATELY
		    if (isAborted()) {
                Logger2.log(10000, "SyncrifyClientBase", "Backup aborted by the client");
                return false;
		    }
		    
			String absoluteFileNameForReporting = null; 
			
			// This compares references, not paths. Only the identical File object makes the source
			// path be reported as it is.
			if (originalParent == staging){
    
				absoluteFileNameForReporting = sourceFile.getAbsolutePath();
    			
			}else{
				// Is it single file backup?
				if (staging.isFile()){
					absoluteFileNameForReporting = staging.getAbsolutePath();
					
				}else{
					
			        // Strips the parent's path prefix and re-roots the rest under staging, so
			        // sourceFile must lie under originalParent. For example, parent /data, source
			        // /data/a/b.txt and staging /stage give "/a/b.txt" and report /stage/a/b.txt.
			        String partialFileName = sourceFile.getAbsolutePath().substring(originalParent.getAbsolutePath().length());
			        absoluteFileNameForReporting = new File(staging, partialFileName).getAbsolutePath();
				}
			}
			Logger2.log(10000, "SyncrifyClientBase", 
			        "Inside startRemoteCopyFileOnePartOnly. Processing: " + absoluteFileNameForReporting);

			long queryStart = System.currentTimeMillis();
			
			URLConnection con = openConnection(serverURL, 3600000); // one hour
			
			output = con.getOutputStream();

            BackupRequest request = new BackupRequest(jobNumber, 0);
            request.setPassword(password);
            request.setProfile(profile);
            request.setUid(uid);
            request.setJobNumber(jobNumber);
            
            if (isAppendOnlyFile){
    			Logger2.log(10000, "SyncrifyClientBase", "Calculating MD5 signature on the client.");
            }
            request.setPaths(serverPath, originalParent, sourceFile, sourceFileBeforeEncryption, isAppendOnlyFile);
            state = 1;
            request.writeTo(output);
            
			if (verbose) log(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
			Logger2.log(10000, "SyncrifyClientBase", "Initial request sent to server.");
			state = 2;
            ServerResponse res = null;
			input = con.getInputStream();
			state = 3;
			res = ServerResponse.read(input, null);
			output.close();
			input.close();
			long queryEnd = System.currentTimeMillis();

			Logger2.log(10000, "SyncrifyClientBase", "Initial query took: " + (queryEnd - queryStart) + " ms.");
			// A token mismatch is only logged and processing continues.
			if (res.getSyncToken() != request.getSyncToken()) Logger2.log(30000,this,"Server did not return the correct syncToken.");

			if (verbose) log(1, Messages.getInstance().getFormatted("STS_PATCHING_FILE", sourceFile.getName()));
			// Type 16 means the server is still working. The wait replaces res with the final
			// response.
			if (res.getType() == 16) {
            	state = 4;
                res = waitForServerResponse(jobNumber, serverURL, res, request.getSyncToken());
			}
			
			
			Logger2.log(10000, "SyncrifyClientBase", "Response handler's protocol: " + res.getType());

			// An error response always returns false. Severity 3 records the message and sets
			// abortRequested, severity 2 logs this file with status 6, and other severities are
			// only logged.
			if (res.getType() == 1){
				ErrorResponse er = (ErrorResponse)res;
				log(3, er.getMessage());
				
				if (er.getSeverity() == 3){
					lastErrorMessage = er.getMessage();
					abortRequested = true;
					
				}else if (er.getSeverity() == 2){
					BackupLogEntry logEntry = new BackupLogEntry(absoluteFileNameForReporting, 6, 0);
					logEntry.write(backupLogWriter, stats);
				}

				Logger2.log(10000, "SyncrifyClientBase","An error occurred: " + lastErrorMessage);
				return false;

			}else{
				// Any type other than 1 and 3 counts as success with no transfer and no log entry.
				if (res.getType() != 3){
					return true;
				}

				FileStatusResponse fileMatchResponse = (FileStatusResponse)res;
				// Status 2 means no server copy exists, so the whole of sourceFileBeforeEncryption
				// is sent starting at offset 0.
				if (fileMatchResponse.getStatus() == 2){
					Logger2.log(10000, "SyncrifyClientBase", "File " + absoluteFileNameForReporting + " does not exist on the server.");
	                state = 5;
	                // File does not exist on the server. Send the entire file
					long syncToken = res.getSyncToken();

					int returnValue;
					
					File fileToTransfer = sourceFileBeforeEncryption;
					long length = fileToTransfer.length();
					
					// If the file length is more than can be sent in one POST request, break the problem into pieces.
					if (length > ChunkUploadRequest.maxChunkSize) {
	                    returnValue = sendFileInChunks(jobNumber, tryToCompress, sourceFile, fileToTransfer, serverURL, syncToken, length, 4, 0);
	                } else {
		                returnValue = sendWholeFile(jobNumber, fileToTransfer, serverURL, syncToken, length, 0);
	                }

	                // Result 0 logs status 1 with the file length. Results 2 and 3 log status 6
	                // and return false. Any other value returns true with no log entry.
	                if (returnValue == 0) {
						BackupLogEntry le = new BackupLogEntry(absoluteFileNameForReporting, 1, fileToTransfer.length());
						le.write(backupLogWriter, stats);
						if (backupList != null) backupList.add(le);
						stats.byteCount += le.getByteCount();

						//  Enable this in CLI mode
						if (backupList == null && backupLogWriter == null) System.out.println(le.toString());
			            // progressListener must be set before this point, as it is used here
			            // without a null check.
			            progressListener.onFileProcessed(sourceFile.getAbsolutePath(), 3, le.getByteCount());
						return true;

	                } else if (returnValue == 3) { 
	                    BackupLogEntry le = new BackupLogEntry(absoluteFileNameForReporting, 6, 0);
                        le.write(backupLogWriter, stats);
                        progressListener.onFileProcessed(sourceFile.getAbsolutePath(), 3, le.getByteCount());
                        return false;
	                } else if (returnValue == 2) { 
						BackupLogEntry le = new BackupLogEntry(absoluteFileNameForReporting, 6, 0);
						le.write(backupLogWriter, stats);
						progressListener.onFileProcessed(sourceFile.getAbsolutePath(), 3, le.getByteCount());
						return false;
	                    
					} else {
						return true;
					}
				} else if (fileMatchResponse.getStatus() == 1) {
					Logger2.log(10000, "SyncrifyClientBase", absoluteFileNameForReporting + " matches with server copy.");
	                state = 6;
					BackupLogEntry le = new BackupLogEntry(absoluteFileNameForReporting, 2, 0);
					le.write(backupLogWriter, stats);
					if (backupList != null) backupList.add(le);
					stats.byteCount += le.getByteCount();

					//  Enable this in CLI mode
					if (backupList == null && backupLogWriter == null) System.out.println(le.toString());
					return true;
					
				} else if (fileMatchResponse.getStatus() == 3) {
	                state = 7;
					Logger2.log(10000, "SyncrifyClientBase", absoluteFileNameForReporting + " needs to be updated.");
					// transferPatch returns the bytes sent, and a negative value means the patch
					// failed.
					long transferred = transferPatch(jobNumber, tryToCompress, sourceFile, sourceFileBeforeEncryption,
					        serverURL, fileMatchResponse, res.getSyncToken());
					boolean errorOccurred = false;
					BackupLogEntry le;
					
					if (transferred >= 0){
						le = new BackupLogEntry(absoluteFileNameForReporting, 3, transferred);
					}else{
						le = new BackupLogEntry(absoluteFileNameForReporting, 6, 0);
						errorOccurred = true;
					}

					//  Log the backup operation status
					le.write(backupLogWriter, stats);
					if (backupList != null) backupList.add(le);
					stats.byteCount += le.getByteCount();

					//  Enable this in CLI mode
					if (backupList == null && backupLogWriter == null) System.out.println(le.toString());
		            progressListener.onFileProcessed(sourceFile.getAbsolutePath(), 2, le.getByteCount());
					if (!errorOccurred) return true; else return false;
					
				} else {
				    Logger2.log(40000, this, "Invalid status sent by the server.", new Throwable());
					return true;
				}
			}

		} catch (ConnectException e) {
			log(3, "Unable to connect to the target server: " + remoteServer + 
					". Please ensure the server is running and a firewall on either end is not blocking the traffic.");
			return false;

		} catch (MalformedURLException e) {
		    Logger2.log(40000, this, e.getMessage(), e);
			return false;

		} catch (IOException e) {
			// This entry uses the raw source path, not the reporting name built above.
			BackupLogEntry le = new BackupLogEntry(sourceFile.getAbsolutePath(), 6, 0);
			le.write(backupLogWriter, stats);
            Logger2.log(40000, this, "Unable to patch due to I/O error. State: " + state 
					+ ". " + sourceFile.getAbsolutePath() + " - " + e.getMessage() 
					+ ". Error occurred after " + FileUtils2.formatDuration(System.currentTimeMillis() - requestSentOn));
            return false;

		} catch (CodedException e){
			Logger2.log(40000, this, e.getMessage(), e);
			return false;

		} catch (Throwable t) {
			Logger2.log(40000, this, "Unexpected error occurred when patching " + sourceFile.getAbsolutePath() + ". Error: " + t.getMessage(), t);
			return false;
		} finally {
			closeQuietly(output, input);
		}
	}

	
	/**
	 *  Send the compiled file list to the server and process its response. Clear the
	 *  collected entries after writing them to the backup log.
	 */
	private boolean sendFileList(BackupDataHolder bdHolder) {
		File tempFileForBOS = null;
		OutputStream output = null;
		InputStream input = null;
        
	    try {

            if (verbose) log(1, Messages.getInstance().getString("STS_GATHERING_FILE_LIST"));
            // progressPhase marks the phase for the progress view: 3 gathering, 4 list sent, 6
            // done, 0 failed.
            progressPhase = 3;
            updateProgressView();

			FileListRequest req = new FileListRequest(bdHolder.getJobNumber());
			
			if (reportProgress) req.addFlag(1);
			if (deleteOrphans) req.addFlag(2);

			// The request calls back into this object while it writes the list.
			req.setProgressViewer(this);

			req.setServerPath(bdHolder.getServerPath());
			req.setUserName(bdHolder.getUid());
			req.setPassword(bdHolder.getPassword());
			req.setProfileName(bdHolder.getProfileName());
			req.setSelectionFilter(bdHolder.getSelectionFilter());
            req.setFilter(bdHolder.getSelectionFilter(), bdHolder.getFilterOptions());
            
			req.setExcludeList(bdHolder.getExcludeList());
			req.setJobNumber(bdHolder.getJobNumber());
			req.setStartingFolder(bdHolder.getStartingFolder().getAbsolutePath());

	        ServerPinger pinger = null;

			// The pinger runs only for servers newer than 492, so it never runs with the default
			// of 433. It covers only the list build, and the finally stops it even when the write
			// throws.
			if (serverVersion > 492) {
			    pinger = new ServerPinger(bdHolder.getJobNumber(), 0, bdHolder.getServerUrl());
			    pinger.start();
			    Logger2.log(10000, "SyncrifyClientBase", "Pinging the server during matching process.");
			}
			
			// The list is written to a temp file first so its length is known before the
			// connection opens, as fixed-length mode needs it.
			tempFileForBOS = TempFiles.getInstance().createTempFile("flist");
			
			BufferedOutputStream bos = null;
			try {
	            bos = new BufferedOutputStream(new FileOutputStream(tempFileForBOS));
	            req.writeTo(bos);
	            Logger2.log(10000, "SyncrifyClientBase", "Closing BOS");
	            bos.close();

			} finally {
	            if (pinger != null) pinger.stop();
	            closeQuietly(bos);
			}
			
			// Write the entries collected while building the list to the backup log
			if (req.getEntries().size() > 0) {
	            for (int cnt = 0; cnt < req.getEntries().size(); cnt++) {
					BackupLogEntry le = req.getEntries().get(cnt);
					le.write(bdHolder.getLogWriter(), stats);
				}
	            
				req.getEntries().clear();
			}

			HttpURLConnection con = openConnection(bdHolder.getServerUrl(), 3600000); // 3600 second (one hour)

			// send the content length if we are not streaming the data
			if (ClientConfig.getInstance().getStreamingLimit() <= 0){
				con.setFixedLengthStreamingMode( (int)tempFileForBOS.length() );
			}
			
			// Now send the data
			output = con.getOutputStream();
			if (verbose) log(1, Messages.getInstance().getString("STS_SENDING_FILE_LIST"));
			
			FileUtils2.copyFile(tempFileForBOS, output);
			if (tempFileForBOS.delete()) Logger2.log(10000, "SyncrifyClientBase", "Delete temp file for BOS");
			else Logger2.log(30000, this, "Unable to delete temporary file for BOS. " + tempFileForBOS.getAbsolutePath());

            input = con.getInputStream();
            ServerResponse res = ServerResponse.read(input, null);
			output.close();
			input.close();
			
            if (progressListener != null) progressListener.onStatus(Messages.getInstance().getString("STS_FILE_LIST_SENT"));
			progressPhase = 4;
			updateProgressView();  

			// A null response is only logged, and the method still returns true unless aborted.
			if (res == null){
			    Logger2.log(40000, this, "Invalid protocol number." , new Throwable());
			}else{
				// Poll the server every 3 seconds, until the response is no longer a polling request
				if (res.getType() == 16){
				    long queryStart = System.currentTimeMillis();

					while (true){
					    // Each poll opens a new connection with a 600,000 ms (ten minute) timeout.
					    URLConnection pollCon = openConnection(bdHolder.getServerUrl(), 600000);
					    output = pollCon.getOutputStream();

					    PollingRequest pollRequest = new PollingRequest(bdHolder.getJobNumber(), 0);
						pollRequest.setInterval(10);
						pollRequest.writeTo(output);
					    input = pollCon.getInputStream();
			            res = ServerResponse.read(input, null);
			            
						output.close();
						input.close();

						// quit when the status sent by server is not POLLING REQUEST any more
						if (res.getType() != 16) break;
						// While polling, the type-16 response is cast to PollingRequest for its
						// status text.
						if (progressListener != null) progressListener.onStatus(((PollingRequest)res).getStatusText());

						// Else pause and continue the loop
						try {Thread.sleep(3000);} catch (InterruptedException ex) {break;}
						// The deadline is start plus sessionTimeoutHours hours. With a value of 2
						// that is 7,200,000 ms.
						if (System.currentTimeMillis() > (queryStart + (3600*1000L) * ClientConfig.maxWaitHours)) {
						    throw new CodedException("Waited for server response for 2 hours. Timing out.");
						}
					}
				}

				if (res.getType() == 1){
					ErrorResponse er = (ErrorResponse)res;
					log(3, er.getMessage());
					
					if (er.getSeverity() == 3){
						lastErrorMessage = er.getMessage();
						abortRequested = true;
					}

				}else{
				    
					// Only type 10 carries the folder list. Other non-error types are ignored.
					if (res.getType() == 10) {
						progressListener.onStatus(Messages.getInstance().getString("STS_RECEIVING_FILE_LIST"));
						processFileList(bdHolder, (FolderResponse)res);
					}
				}
			}

			progressPhase = 6;

			// The abort check runs after the server exchange and resets the phase to 0.
			if (isAborted()) {
			    
			    progressPhase = 0;
	            lastErrorMessage = Messages.getInstance().getString("LM_BACKUP_ABORTED");
	            updateProgressView();
	            log(3, lastErrorMessage);
	            return false;

			} else {
	            return true;
	        }
	        
	    } catch (ConnectException e) {
	        progressPhase = 0;
	        lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", bdHolder.getRemoteServer());
            updateProgressView();
            log(3, lastErrorMessage);
	        return false;
	        
	    } catch (MalformedURLException e) {
	        lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            updateProgressView();
            Logger2.log(40000, this, "The URL for the server is not specified correctly. " + e.getMessage(), e);
            return false;
	        
        } catch (UnknownHostException e) {
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. Host name cannot be resolved. " + e.getMessage(), e);
            return false;
            
        } catch (FileNotFoundException e) {
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to communicate to the server. Make sure you are connecting to a Syncrify server. "
                    + "You typically get this error if you connect to a regular web server that cannot understand syncrify protocol." , e);
            return false;
            
	    } catch (IOException e) {
	        lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
            
        } catch (CodedException e) {
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
            
	    } catch (Throwable e) {
	        lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
	    } finally {
	        // The streams of the last request and the temp list are released on every path.
	        closeQuietly(output, input);
	        if (tempFileForBOS != null) tempFileForBOS.delete();
	    }
	}
	
	
    /**
     * Seeds the profile's included folders as a single job. It returns silently if the version
     * check fails, but once a job exists endJob is always sent, even after a failed upload.
     * progressListener must be non-null.
     */
    public final void seedProfile(Profile oneProfile) {

        long start = System.currentTimeMillis();
        List<FolderEntry> includedFileHolders = oneProfile.getIncludedFolders();
        List<ExcludedPath> excludedFileList = oneProfile.getExcludedPaths();

        if (!checkServerVersion(oneProfile.getServerUrl(progressListener.getServerIndex()))) return;

        // Send the primary backup request to the server
        int jobNumber = sendBackupRequest(
                oneProfile.getServerUrl(progressListener.getServerIndex()), oneProfile.getUserId(), oneProfile.getPassword(), includedFileHolders.size(),
                oneProfile.getEncryptionKey(), oneProfile.getProfileName(), oneProfile.getNumVersionsToKeep(), oneProfile.getTimeZoneOffset(), oneProfile.getBackupType(),
                null, false, false, 0, true, 0);

        StringBuffer infoMessage = new StringBuffer();
        
        // A failed upload is reported, but the job is still closed below.
        if (!uploadIncludedFiles(jobNumber, includedFileHolders, excludedFileList, oneProfile, infoMessage)) {
            progressListener.onError(lastErrorMessage);
        }

        // Send the completion notice.
        endJob(1, jobNumber, oneProfile.getServerUrl(progressListener.getServerIndex()), 0, oneProfile.getUserId(), oneProfile.getProfileName());
        long end = System.currentTimeMillis();

        String message = Messages.getInstance().getFormatted("STS_SEEDING_COMPLETE", FileUtils2.formatDuration(end - start));
        message += "\r\n\r\n" + infoMessage.toString();
        progressListener.onStatus(message);
        progressListener.onInfo(message);
    }
	
   /**
     * Execute backup of the file tree
     */
    private boolean executeBackup(BackupDataHolder  backupDataHolder) {
        
        if (verbose) log(1, Messages.getInstance().getString("STS_GATHERING_FILE_LIST"));
        
        progressPhase = 3;
        updateProgressView();

        //  Let the thread manager run the backup
        ClientThreadManager tm = new ClientThreadManager(backupDataHolder, this, this);

        try {

            tm.backup();
            
            progressPhase = 6;
            return true;
        
        } catch (IOException e) {

            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
            
        } catch (CodedException e) {
            
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            
            // Only error code 100 adds a backup log entry, using the exception message as the name
            // with status 6.
            if (e.getErrorCode() == 100) {
                BackupLogEntry le = new BackupLogEntry(e.getMessage(), 6, 0);
                le.write(backupDataHolder.getLogWriter(), stats);
            }
            
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
            
        } catch (Throwable e) {
            
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            updateProgressView();
            Logger2.log(40000, this, "Generic error occurred. " + e.getMessage(), e);
            return false;
        }
    }


    /**
	 * Sends only the data appended to the file since the copy on the server, provided the server
	 * copy matches the start of the local file.
	 * <p>
	 * 
	 * @param jobNumber job Id assigned by the server
	 * @param sourceFileOnClient current file on the file system
	 * @param fileResp response sent by the server that includes the current file length and signature
	 * @return 0 if nothing was sent, 1 if the appended data was sent, 2 if an error occurred
	 * @throws IOException
	 */
    private int sendFileChanges(int jobNumber, boolean tryToCompress,
            File sourceFileOnClient, String serverURL, 
	        FileStatusResponse fileResp, long syncToken) throws IOException {

	    try {
	        
	        // Build a filter from the configured exclude pattern
            PatternFilter filter = new FileFilterBuilder().build(ClientConfig.getInstance().getExcludePattern(), 1);
            
            //  Finally run this one last check and see if this file should be excluded
            boolean accepted = filter.accept(sourceFileOnClient.getParentFile(), sourceFileOnClient.getName());
            // A match against the exclude pattern means the file is skipped, with 0 returned and
            // no connection opened.
            if (accepted) return 0;
	        
	        long currentLength = sourceFileOnClient.length();
	        long previousLength = fileResp.getSize();
	
	        // A file that shrank or kept its length is not an append, so nothing is sent.
	        if (currentLength <= previousLength) {
	            return 0;
	        }
	        
	        // The hash covers only the first previousLength bytes. A mismatch means the file
	        // changed before the old end rather than just growing, so nothing is sent.
	        String md5onClient = FileUtils.computeSignature(sourceFileOnClient, previousLength);
	        String md5onServer = fileResp.getSignature();
	
	        // If signature does not match then some problem exists. Return.
	        if (!md5onClient.equals(md5onServer)) {
	            return 0;
	        }

	        // Use this value to decide if we need to use chunks or the whole file
	        long delta = currentLength - previousLength;
    
            // If the amount to transfer is less than the max chunk size, send the whole thing at once.
            if (delta < ChunkUploadRequest.maxChunkSize){

                // Send whole file at once instead of chunking into multiple http calls
                long offset = previousLength;
                long length = currentLength;
                long origToken = syncToken;
            	String url = serverURL;
                File sourceFile = sourceFileOnClient;
                
                PatchRequest req = new PatchRequest(jobNumber, origToken);
                // The patch carries only the appended bytes. Previous 1,000 and current 1,500 send
                // 500 bytes starting at offset 1,000.
                req.setPatchSize(length - offset);

                URLConnection conn = openConnection(url, 3600000 / 6); // ten minute timeout
                OutputStream  os = conn.getOutputStream();
                
                // The seek must happen before copyBytes, and the request header is written before
                // the body bytes.
                RandomAccessFile raf = new RandomAccessFile(sourceFile,"r");
                try {
                    raf.seek(offset);
                    req.writeTo(os);
                    copyChunkData(raf, os, (int) (length - offset));
                } finally {
                    raf.close();
                }
                InputStream is = conn.getInputStream();
                
                //  Now read the input to see if there are any errors returned.
                boolean success = true;
                ServerResponse sr = ServerResponse.read(is, null);
                
                //  Check the response for errors
                if (sr.getType() == 1){

                    ErrorResponse er = (ErrorResponse)sr;
                    log(3, er.getMessage());
                    if (er.getSeverity() == 3){
                        lastErrorMessage = er.getMessage();
                        abortRequested = true;
                        success = false;
                    }else if (er.getSeverity() == 2){
                        success = false;
                        Logger2.log(40000,this, "Unable to send entire data to the server. " + er.getMessage());
                    }

                } else if (sr.getType() == 5) {
                    String msg = ((TextResponse)sr).getText();
                    if (msg != null && msg.length() > 0) log(1, msg);
                    
                }else{
                    log(4, "Invalid response received from the server.");
                    success = false;
                }
        
                //  Close all connections and clean up
                is.close();
                os.close();
                return (success ? 1 : 2);
                
	        }else{
	            
                // Send the appended data in chunks
                long offset = previousLength;
                long length = currentLength;
                long origToken = syncToken;

	            
    		    int returnValue = sendFileInChunks(jobNumber, tryToCompress, sourceFileOnClient, sourceFileOnClient, serverURL, origToken, 
    		            length - offset, 7, offset);
    		    
                // Chunk results 2 and 3 both map to 2 and any other value to 1.
                if (returnValue == 2 || returnValue == 3) {
                    return 2;
                } else {
                    return 1;
                }
	        }
	        
	    } catch (CodedException ex) {
	        Logger2.log(40000, this, ex.getMessage(), ex);
	        return 0;
	    }
	    
	}
	
	
	/**
	 * Copies the ownership of the template file to the restored file.
	 */
	private void restoreOwnership(File orig, File dest) {

		if (orig.exists() && dest.exists()){
			// The client can disable this block by setting [ignore.file.ownership.during.restore=true]
			if (System.getProperty("ignore.file.ownership.during.restore", "false").equals("true")) return;
			OwnershipSetter fio = ByteEncoder.getOwnershipSetter();

			try {
				fio.setOwnership(dest, orig);
			} catch (Throwable e) {
				Logger2.log(30000, this, "Unable to update ownership of " + dest + ". Error - " + e.getMessage());
			}
		}
	}


	@Override
	public final void sendTotalFileCount(BackupDataHolder bdHolder, int totalFileCount) {
		
		// Stored before the view update, so the view shows the new total.
		fileCount = totalFileCount;
		progressPhase = 4;
		this.updateProgressView();
		
		progressPhase = 5;
		OutputStream ostr = null;
		InputStream istr = null;
		try {
			// Tell the server how many files we have in our inventory
			URLConnection servlet = openConnection(bdHolder.getServerUrl(), 60000);
			ostr = servlet.getOutputStream();

			FileCountRequest req = new FileCountRequest(bdHolder.getJobNumber(), 0L);
			req.setTotalFiles(totalFileCount);
			req.setRequestInfo(bdHolder.getRequestInfo());
            req.writeTo(ostr);

			istr = servlet.getInputStream();

			try {
				ServerResponse resp = ServerResponse.read(istr, null);
				if (resp.getType() == 1) {
					ErrorResponse error = (ErrorResponse) resp;
					log(3, error.getMessage());
                        if (error.getSeverity() == 3) {
                            lastErrorMessage = error.getMessage();
                            abortRequested = true;
                        }
                    } else if (resp.getType() == 5) {
					String msg = ((TextResponse) resp).getText();
					if (msg != null && msg.length() > 0)
						log(0, msg);
				} else
					log(4, "Invalid response received from the server.");

			} catch (CodedException e) {
				// An unreadable response is only logged; the backup goes on.
				Logger2.log(40000, this, e.getMessage(), e);
			}
			// Clean up
			ostr.close();
			istr.close();

		} catch (IOException io) {
			// Connection failures are only logged; the backup goes on.
			Logger2.log(40000, this, "Unable to send total file count to the server. " + io.getMessage());
		} finally {
			closeQuietly(ostr, istr);
		}
	}
	
    @Override
    public final void handleString(String str) {
		// Server text reaches the log only in verbose mode.
		if (verbose)
			log(1, str);
	}

    /**
     * Sends the given file to the given URL in multiple chunks followed by server merging of the parts.
     *
     * @param syncToken A unique token that identifies this file upload session.
     */
    private int sendFileInChunks(int jobNumber, boolean tryToCompress, File srcFile, File compressedFile, String serverUrl, long syncToken, long srcSize, int protocol, long startingPosition)
    	throws MalformedURLException, IOException {

        ChunkUploadRequest fileUploadRequest = new ChunkUploadRequest(jobNumber, syncToken);
        int count = ChunkUploadRequest.getChunkCount(srcSize);
		int abortReason = 0;
		int retryAttemptNumber = 0;
		
		// Data is read from compressedFile; srcFile supplies only the name for messages.
		RandomAccessFile fis = new RandomAccessFile(compressedFile, "r");
		
		/*
		 * This file may have been transferred partially before. If so, we'll move to startingPosition.
		 */
		if ( startingPosition > 0 )
			fis.seek(startingPosition);
		
		boolean isActualFileCompressed = tryToCompress;
	
		log(1, Messages.getInstance().getFormatted("STS_TRANSFERRING", srcFile.getName() + "."));
		
		long totalActualSize = 0;
		// The file is closed in the finally below however the loop ends (cancel, network error).
		try {
	        for(int i = 0; i <  count; i++ ) {
        	
	          	// A cancel is checked before every chunk and returns 1.
	          	if ( this.isAborted() ) {
					return 1;
				}

	          	// abortRequested may also have been set earlier by sendTotalFileCount.
	          	if ( abortRequested ) {
					abortReason = 3;
					break;
				}

	    		if ( Logger2.isFlagSet("SleepFor01Seconds") ) { FileUtils2.sleep(1000); }
	    		if ( Logger2.isFlagSet("SleepFor05Seconds") ) { FileUtils2.sleep(5000); }
	    		if ( Logger2.isFlagSet("SleepFor10Seconds") ) { FileUtils2.sleep(10000); }
	    		if ( Logger2.isFlagSet("SleepFor30Seconds") ) { FileUtils2.sleep(30000); }
	    		if ( Logger2.isFlagSet("SleepFor60Seconds") ) { FileUtils2.sleep(60000); }

	    		// Saved before anything is read, so a PleaseRetry answer can rewind to the start of
	    		// this chunk.
	    		long lastFilePos = fis.getFilePointer();
	    		long lastTotalActualSize = totalActualSize;
    		
	            Logger2.log(10000, "SyncrifyClientBase", "Processing chunk number " + i);
            
				URLConnection servlet = openConnection(serverUrl, 600000);
	        	OutputStream ostr = servlet.getOutputStream();

	        	int currentChunkSize;
	        	// The last chunk takes whatever remains. totalActualSize counts source bytes read,
	        	// never zipped bytes, so this stays correct when compression is on.
	        	if ( i == count - 1)
	        		currentChunkSize = (int) (srcSize - totalActualSize);
	        	else
	        		currentChunkSize = ChunkUploadRequest.maxChunkSize;
        		

	        	fileUploadRequest.setSyncToken(syncToken);
	        	fileUploadRequest.setProtocol(protocol);
	        	fileUploadRequest.setChunkNumber(i + 1);
	        	fileUploadRequest.setChunkSize(currentChunkSize);
	        	fileUploadRequest.setTotalChunks(count);


	            // Each chunk is zipped on its own into a temp file as one entry, so it can be unpacked
	            // without the other chunks.
	            if ( isActualFileCompressed ) {
                
	            	// Each chunk should be a compressed individual entity by itself.
					File zipFile = TempFiles.getInstance().createTempFile("syncr");
					FileOutputStream fos = new FileOutputStream(zipFile);
					ZipOutputStream zos = new ZipOutputStream(fos);
				
					ZipEntry entry = new ZipEntry("PDChunk.dat");
					entry.setSize(currentChunkSize);
					zos.putNextEntry(entry);
					totalActualSize += copyChunkData(fis, zos, currentChunkSize);
					zos.closeEntry();
					zos.close();
					fos.close();

	                // Size of the compressed chunk
	                fileUploadRequest.setCompressedSize((int) zipFile.length());
					// The header goes out only after the zip is finished, because it carries the
					// compressed size.
					fileUploadRequest.writeTo(ostr);

	        		Logger2.log(10000, "SyncrifyClientBase", "About to send " + zipFile.length() + " bytes to the server.");

					FileUtils2.copyFile(zipFile, ostr);
					// The zipped chunk must be at most 90% of the raw size to keep compression. For
					// example, a 1,000,000 byte chunk gives a limit of 900,000; a 950,000 byte zip
					// turns compression off.
					int chunkSizeDiff = currentChunkSize * 90 / 100;
					if ( zipFile.length() > chunkSizeDiff ) {
						Logger2.log(10000, "SyncrifyClientBase", "No significant size reduction was achieved when data is compressed. Won't compress the data any more. Actual size: " + currentChunkSize + ", compressed size: " + zipFile.length());
						// Once off, compression stays off for every remaining chunk of this file.
						isActualFileCompressed = false;
					}
				
	                zipFile.delete();
	            } else {
	                // A compressed size of 0 marks the body as raw bytes of currentChunkSize length.
	                fileUploadRequest.setCompressedSize(0); // not compressed
					fileUploadRequest.writeTo(ostr);
	        		Logger2.log(10000, "SyncrifyClientBase", "About to send " + currentChunkSize + " bytes to the server.");
			
	        		totalActualSize += copyChunkData(fis, ostr, currentChunkSize);
	            }

	        	/*
	        	 * After the last chunk the server merges the parts.
	        	 */
	            if ( i == count - 1 ) {
	    			// Shown before the last response is read, since the server merges while that
	    			// response is pending.
	    			log(1, Messages.getInstance().getString("STS_MERGING_ON_SERVER"));
	    		}

	            InputStream istr = servlet.getInputStream();
	        	int protocolState = 3;

	    		Logger2.log(10000, "SyncrifyClientBase", currentChunkSize + " bytes sent succesfully. Reading response...");
	        	try {
	            	ServerResponse resp = ServerResponse.read(istr, null);

	                // Type 16 means the answer comes later. Only protocol 6 is polled; other protocols
	                // fall through and are handled as a normal response.
	                if ( resp.getType() == 16 ) {
	                	PollingRequest asyncReq = (PollingRequest) resp;
	                	if ( asyncReq.getProtocol() == 6 ) {
	                		protocolState = 4;
	                		resp = this.pollServerResponse(serverUrl, jobNumber);
	                	} else {
	                        Logger2.log(30000, this, "Expected protocol should be DELTA_FROM_CLIENT_TO_SERVER.");
	                	}
	                }
        		
	                if (resp.getType() == 1 ) {
						ErrorResponse error = (ErrorResponse) resp;
					
						if (error.getMessage() != null &&  error.getMessage().startsWith("PleaseRetry")) {
						
							if ( retryAttemptNumber < 5 ) {
								this.sleepBeforeRetry();
								// With the loop's own i++, this repeats the same chunk number.
								// retryAttemptNumber is never reset between chunks, so the five
								// retries are shared by all chunks of this file.
								i--;
								retryAttemptNumber++;
								istr.close();
								ostr.close();
							
								// Rewinds the file and the byte total to where this chunk began, so
								// the retry resends the same bytes.
								fis.seek(lastFilePos);
								totalActualSize = lastTotalActualSize;
								Logger2.log(20000, this, "Unable to send entire chunk, will retry. File name: " + srcFile.getName() + ", attempt #: " + retryAttemptNumber);
								continue;
							} else
								abortReason = 2;
							// Reached only after five retries, with abortReason already set to 2.
							Logger2.log(40000, this, "5 unsuccessful attempts were made to sending chunk for " + srcFile.getName() + ". Giving up.");
						}
	
					
						log(3, error.getMessage());
	                    // Severity 3 sets abortRequested, which the next loop pass turns into
	                    // abortReason 3. Severity 2 stops at once, unless a reason is already
	                    // recorded.
	                    if (error.getSeverity() == 3) {
	                        lastErrorMessage = error.getMessage();
	                        abortRequested = true;
	                    } else if ( error.getSeverity() == 2 && abortReason == 0 ) {
							abortReason = 3;
	                        break;
	                    }
					
					
					} else if (resp.getType() == 5) {
						String msg = ((TextResponse) resp).getText();
						if (msg != null && msg.length() > 0) {
							log(0, msg);
							Logger2.log(10000, "SyncrifyClientBase", "Response from server: " + msg);
						}
					} else
						log(4, "Invalid response received from the server.");
	        	} catch (CodedException e) {
					// An unreadable reply fails the file like a server error
					Logger2.log(40000, this, e.getMessage(), e);
					abortReason = 3;
				} catch (IOException e) {
				
					// Network errors are not retried here; they go to the caller.
					Logger2.log(40000, this, "Unable to send a file in multiple attempts due to a network problem. State = " + protocolState + ", retry attempt number: " + retryAttemptNumber + ", syncToken: " + syncToken);
					throw e;
				
				}
				istr.close();
				ostr.close();
				if (abortReason == 2 || abortReason == 3) break;

	            // Calculate and report the progress
				int percentCompleted = ((i + 1) * 100) / count;
            
				log(1, Messages.getInstance().getFormatted("STS_TRANSFERRING_WITH_PERCENT", srcFile.getName(), percentCompleted));
			
	    	}
		} finally {
			fis.close(); // close the input stream
		}
        return abortReason;
    }

    
    private int sendWholeFile(int jobNumber, File srcFile, String serverUrl, long syncToken, long srcSize, int retryAttempt)
    	throws MalformedURLException, IOException {

    	int abortReason = 0;
    	URLConnection servlet = openConnection(serverUrl, 600000);
    	OutputStream ostr = servlet.getOutputStream();
		log(0, "Sending initial copy to the server.");

		FileUploadRequest fileUploadRequest = new FileUploadRequest(jobNumber, syncToken);
		fileUploadRequest.setFileLength(srcSize);
		fileUploadRequest.setFile(srcFile);
		fileUploadRequest.writeTo(ostr);
		InputStream istr = servlet.getInputStream();

		/*
		 * The file has been sent. Read the server's answer.
		 */

		try {
			ServerResponse resp = ServerResponse.read(istr, null);

			if (resp.getType() == 1) {
				ErrorResponse error = (ErrorResponse) resp;
				// PleaseRetry resends the whole file by recursion, so there are at most five extra
				// attempts. Streams are closed first, so no connection is held during the sleep.
				if ( error.getMessage().startsWith("PleaseRetry") && retryAttempt < 5 ) {
					ostr.close();
					istr.close();
					sleepBeforeRetry();
					Logger2.log(20000, this, "Unable to upload " + srcFile.getName() + ", will retry. Attempt number: " + (retryAttempt + 1));
					abortReason = sendWholeFile(jobNumber, srcFile,  serverUrl, syncToken, srcSize, retryAttempt + 1);
				} else {
					// Any other error with attempts left leaves abortReason at 0.
					if ( retryAttempt >= 5 )
						abortReason = 2;
					
					log(3, error.getMessage());
	                if (error.getSeverity() == 3) {
	                    lastErrorMessage = error.getMessage();
	                    abortRequested = true;
	                } else if (error.getSeverity() == 2 && abortReason == 0) {
	                    abortReason = 3;
	                }
				}
				
            } else if (resp.getType() == 5) {
				String msg = ((TextResponse) resp).getText();
				if (msg != null && msg.length() > 0)
					log(1, msg);
			} else {
				log(4, "Invalid response received from the server.");
			}
		} catch (CodedException e) {
			// An unreadable reply fails the file like a server error
			Logger2.log(40000, this, e.getMessage(), e);
			abortReason = 3;
		}
		ostr.close();
		istr.close();
		return abortReason;
	}


    /**
     * Checks that the server runs a matching protocol version.
     *
     * @param serverUrl
     * @return true if the versions match
     */
    private boolean checkServerVersion(String serverUrl) {
    	String serverVersionUrl = SyncriBoxApiClient.buildOperationUrl(serverUrl, "version");

		try {
			String version = new HttpClient().fetchText(serverVersionUrl);
			if ( version == null ) {
				lastErrorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
	            // progressPhase is set to 0 before each progress update on every failure path.
	            progressPhase = 0;
	            this.updateProgressView();
				Logger2.log(40000, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
				return false;
			}

			// trim drops surrounding whitespace such as a trailing newline. A non-numeric body
			// ends in the NumberFormatException branch.
			int versionNumber = Integer.parseInt(version.trim());
			// Only protocol version 6 is accepted.
			if ( versionNumber != 6 ) {
				lastErrorMessage = Messages.getInstance().getString("ERROR_VERSION_MISMATCH");
	            progressPhase = 0;
	            this.updateProgressView();
				Logger2.log(40000, this, "The version of your Syncrify client does not match with the one on the server. Please download the latest client.");
				return false;
			}
		} catch (IOException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            progressPhase = 0;
            this.updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage());
			return false;
		} catch ( NumberFormatException e ) {
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
            progressPhase = 0;
            this.updateProgressView();
			Logger2.log(40000, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
			return false;
		}
		return true;
    }

    /**
     * Wait for an asynchronous server response. The client is no longer holding on to an open
     * connection to the server. As long as an asynchronous response status is returned, this thread will
     * continue to fire polling requests periodically.
     */
    private ServerResponse waitForServerResponse(int jobNumber, String serverUrl, ServerResponse resp, long syncToken)
    	throws MalformedURLException, IOException, CodedException {

    	OutputStream ostr = null;
    	InputStream istr = null;
    	// Deadline in ms. For example, a maxWaitHours of 2 gives now + 7,200,000.
    	long waitDeadline = System.currentTimeMillis() + 3600000L * ClientConfig.maxWaitHours;

    	String[] statChars = { "|", "/", "--", "\\"};
		int statCounter = 0;
		int loopCount = 0;

		long timeAt = 0;
		URLConnection servlet;

		do {
			try {
				// Every poll comes 5 s after the previous one. An interrupt returns the last
				// response, which may still be type 16.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return resp;
			}
        	// Cycles 0 to 3 over statChars.
        	if (++statCounter >= statChars.length) statCounter = 0;

      	  	timeAt = System.currentTimeMillis();
        	
         	try {
				loopCount++;
				timeAt = System.currentTimeMillis();
         		
				servlet = openConnection(serverUrl, 600000);
				ostr = servlet.getOutputStream();

		    	PollingRequest req = new PollingRequest(jobNumber, syncToken);
				req.setPreviousProtocol(2);
				req.writeTo(ostr);
				istr = servlet.getInputStream();
				resp = ServerResponse.read(istr, null);
				ostr.close();
				istr.close();
			} catch (IOException e) {
				Logger2.log(40000, this, "Network error occurred after waiting " + (System.currentTimeMillis() - timeAt) + " ms. for a response. LoopCount: " + loopCount + ". Error: " + e.getMessage()); 
				throw e;
			} finally {
				closeQuietly(ostr, istr);
			}

        	// If the server returned any other response, then we are done!
			if ( resp.getType() != 16 ) {
				Logger2.log(10000, "SyncrifyClientBase", "Breaking async loop");
				return resp;
            }
            
			if (progressListener != null) {
				progressListener.onStatus(Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE") + " " + statChars[statCounter]);
				// resp is type 16 here, so the cast to PollingRequest holds.
				ClientLog.getInstance().setStatusText(((PollingRequest) resp).getStatusText() + " - " + statChars[statCounter]);
             }
		} while (System.currentTimeMillis() <= waitDeadline);
   		throw new CodedException("Waited for server response for 2 hours. Timing out.");
    }
    

    /**
     * Polls the server until it finishes splitting a file.
     * 
     * @param remoteServerUrl
     * @param params
     * @return true once splitting is complete, false on an error response or after 1000 polls
     * @throws IOException
     */
	private boolean waitForSplitStatus(String remoteServerUrl, Map<String, String> params) throws IOException {
		// Writes into the caller's map; "st" stays set to "status" after return.
		params.put("st", "status");
		// At most 1000 polls; false if splitting never reaches 100.
		for (int pollCounter = 0; pollCounter < 1000; pollCounter++) {
			String response = new HttpClient().fetchWithParams(remoteServerUrl, params);
			if ( response == null ) {
				throw new IOException("Unable to connect to server when trying to receive file splitting status.");
			}
			if (response.startsWith("004") || response.startsWith("005")) {
				Logger2.log(40000, this, "Inside file splitter. Server returned an error. " + response.trim());
				return false;
			} else if (response.startsWith("006")) {
				// Drops the 3-digit code and one separator. For example, "006 100" gives "100".
				String progressValue = response.trim().substring(4);
				if (progressValue.equals("100")) {
					Logger2.log(10000, "SyncrifyClientBase", "Server spliting is over.");
					return true;
				}
				// "fn" holds the file name Base64-encoded as UTF-8.
				Logger2.log(10000, "SyncrifyClientBase", "Waiting for server to complete splitting " + new String(Base64Codec.decode(params.get("fn").toCharArray()), "UTF-8"));
				try {
					// 10 s between progress polls. Answers with any other prefix are polled again
					// at once, without a pause. An interrupt is ignored.
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the number of bytes copied, at most maxBytesToRead. Callers add it to their running
	 * total.
	 */
	private static long copyChunkData(RandomAccessFile in, OutputStream out, int maxBytesToRead) throws IOException {
		return ServerResponse.copyBytes(in, out, maxBytesToRead);
	}
	
}//BackupRunner

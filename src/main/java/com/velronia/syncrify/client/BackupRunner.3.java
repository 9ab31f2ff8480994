package com.velronia.syncrify.client;

import config.ClientInfo;
import errors.SyncrifyException;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import app.listener.StringHandler;
import logging.Logger2;
import monitor.JobMessenger;
import protocol.ChunkUploadRequest;
import protocol.ErrorResponse;
import protocol.FileListEntry;
import protocol.PatchPlan;
import protocol.PatchRequest;
import protocol.PingMessageRequest;
import protocol.PollingRequest;
import protocol.ServerResponse;
import protocol.TextResponse;
import rsync.BlockChecksum;
import rsync.BlockHash;
import rsync.ChecksumUtils;
import rsync.StatusViewer;
import util.FileUtils;
import util.FileUtils2;
import util.OsUtils;
import util.TempFiles;

public final class BackupRunner implements StringHandler, BackupListener2 {
	
	private TransferStats stats = new TransferStats();
	private int serverVersion = 433;
	private Profile currentProfile = null;
	private int attemptCount = 1;
	private boolean cancelled = false;
	private boolean reportProgress = true;
	private boolean running = false;
	private boolean abortRequested = false;
	private int filesProcessed;
	private boolean useLocalCache = false;
	private boolean finishedFlag = false;
	private long bytesTransferred = 0;
	private String lastErrorMessage;
	private int cacheStage = 0;
	private String globalSelectionFilter = "";
	protected boolean verbose = false;
	
	private BackupListener progressListener;
	private int currentJobNumber = -1;

	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));

	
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
				if (attempNumber >= 5) {
					Logger2.log(40000, this, "Unable to communicate with local job monitor 5 consecutive times. Giving up.");
					return;
				}
				String serverUrl = oneProfile.buildServerUrl(progressListener.getTimeZoneOffset());
				JobMessage oneHolder = new JobMessage(start, jobNumber, oneProfile.getProfileName(), serverUrl, oneProfile.getUserId());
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
	private long transferPatch(int jobNumber, boolean tryToCompress, File sourceFileOnClient, File actualFile, String serverUrl, PatchPlan firstResponse, long syncToken) throws IOException {
		long totalBytesSentToServer = 0;
		ChecksumUtils csUtils = new ChecksumUtils();
		int blockSize = firstResponse.getBlockSize();
		/////////////////////////////////////////////////////////
		// Instruct job monitor to watch this file
		/////////////////////////////////////////////////////////
		BlockChecksum[] blocks = firstResponse.getBlocks();
		csUtils.resetHolders(FileWatcher.getInstance().getMonitor(actualFile));
		if (blocks == null) {
			logMessage(3, Messages.getInstance().getString("ERROR_INVALID_BLOCKS"));
		}
		if (Logger2.isEnabled("SyncrifyClientBase")) {
			StringBuffer sbnf = new StringBuffer("Block size for ").append(sourceFileOnClient.getName()).append(": ").append(blockSize).append(", total blocks: ").append(blocks.length);
			String msg = sbnf.toString();
			Logger2.log(10000, "SyncrifyClientBase", msg);
		}

		/////////////////////////////////////////////////////////
		// Check if append is applicable
		/////////////////////////////////////////////////////////
		long startTime = System.currentTimeMillis();
		Logger2.log(10000, "SyncrifyClientBase", "Check if append is applicable.");
		int appendAttempt;
		if ((appendAttempt = sendFileChanges(jobNumber, tryToCompress, actualFile, serverUrl, firstResponse, syncToken)) == 1) {
			long bytesSent = actualFile.length() - firstResponse.getAppendOffset();
			if (verbose) {
				long endTime = System.currentTimeMillis();
				String statusMessage = Messages.getInstance().getFormatted("STS_FILE_APPENDED",
						FileUtils2.formatDuration(endTime - startTime), Long.valueOf(bytesSent));
				logMessage(1, statusMessage);
			}
			FileWatcher.getInstance().release(actualFile);
			return bytesSent;
		} else if (appendAttempt == 2)
			return -1;
		
		/////////////////////////////////////////////////////////
		// If append is not applicable, send delta only
		/////////////////////////////////////////////////////////
		Logger2.log(10000, "SyncrifyClientBase", "Will match blocks for " + sourceFileOnClient.getAbsolutePath());
		Map<Integer, List<BlockHash>> hashedBlocks = csUtils.hashBlocks(blocks);
		List<BlockHash> holders = ChecksumUtils.collectHolders(hashedBlocks, (byte) 3);
		startTime = System.currentTimeMillis();
		int state=3;
		
		String sourceFileNameOnClient = sourceFileOnClient.getName();
		StatusViewer searchStatus = new StatusViewer() {
			@Override
			public final void onProgress(int totalBlocks, int currentBlock) {
				if (totalBlocks > 0 && currentBlock > 0 && verbose) {
					String infoMessage = Messages.getInstance().getFormatted("STS_MATCHING_BLOCKS_FOR", sourceFileNameOnClient, Integer.valueOf(currentBlock * 100/totalBlocks));
					logMessage(1, infoMessage);
				}
			}
		};

		ServerPinger pinger = null;
		
		if (serverVersion > 492) {
			pinger = new ServerPinger(jobNumber, syncToken, serverUrl);
			pinger.startPinging();
			Logger2.log(10000, "SyncrifyClientBase", "Pinging the server during matching process."); 
		}
		
		try {
			Logger2.log(10000, "SyncrifyClientBase", "Searching blocks on client.");
			// Display status only if the file is larger than 70 MB
			csUtils.searchBlocks(actualFile, hashedBlocks, blockSize, (actualFile.length() > 70 * 1024 * 1024 ? searchStatus : null), blocks.length, false, true);			
			state=4;
			long endTime = System.currentTimeMillis(); 
			if (verbose) logMessage(1, Messages.getInstance().getFormatted("STS_MATCHING_DONE", FileUtils2.formatDuration(endTime - startTime)));
			Logger2.log(10000, "SyncrifyClientBase", "Matching complete.");
			startTime = System.currentTimeMillis();
	
			// Files above the single-attempt limit are sent in parts
			if (actualFile.length() > ChunkUploadRequest.SINGLE_ATTEMPT_LIMIT) {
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
			FileWatcher.getInstance().release(actualFile);
		} catch (IOException e) {
			Logger2.log(40000, this, "Error while patching. SyncToken: " + syncToken + ", state: " + state + ". " + e.getMessage());
			throw e;
		} finally {
			if (pinger != null) pinger.stopPinging();
			Logger2.log(10000, "SyncrifyClientBase", "Pinger stopped after patching.");
			// Stop watching this file
			FileWatcher.getInstance().release(actualFile);
		}
		long endTime = System.currentTimeMillis();
		if (verbose) logMessage(1, Messages.getInstance().getFormatted("STS_MERGING_DONE", FileUtils2.formatDuration(endTime - startTime), Long.valueOf(totalBytesSentToServer)));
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
		URLConnection servletConnection;

		servletConnection = openConnection(serverUrl, 24 * 60 * 60 * 1000); // 1 day
		OutputStream output = servletConnection.getOutputStream();
		PatchRequest patchRequest = new PatchRequest(jobNumber, syncToken);
		patchRequest.write(output);

		long totalBytesSentToServer = 12L + csUtils.writeDeltaStream(sourceFileOnClient.lastModified(), sourceFile, output, holders, actualFile.length(), null);
		InputStream input = servletConnection.getInputStream();
		try {
			ServerResponse serverResponse = ServerResponse.parse(input, null);
			/////////////////////////////////////////////////////////
			// Check for WAIT_FOR_RESPONSE
			/////////////////////////////////////////////////////////
			if (serverResponse.getType() == 16) {
				serverResponse = pollServerResponse(serverUrl, jobNumber);
			}
			if (serverResponse.getType() == 1) {
				ErrorResponse oneError = (ErrorResponse)serverResponse; 
				logMessage(3, oneError.getMessage());
				if (oneError.getCode() == 3) {
					lastErrorMessage = oneError.getMessage();
					abortRequested = true;
				}	else totalBytesSentToServer = -1; // Server rejected the file				
			} else if (serverResponse.getType() == 5) {
				String msg;
				if ((msg = ((TextResponse)serverResponse).getText()) != null && msg.length() > 0)
					logMessage(1, msg);
			} else {
				logMessage(3, Messages.getInstance().getString("ERROR_INVALID_RESPONSE_FROM_SRVR"));
			}
		} catch (SyncrifyException e) {
			logMessage(3, e.getMessage());
		}
		output.close();
		input.close();
		sourceFile.close();
		return totalBytesSentToServer;
	}
	
	@Override
	public final int processDataHolder(BackupDataHolder bdHolder, FileListEntry dataHolder) {
		if (System.getProperty("do.not.update.lock.file", "MISSING").equals("MISSING"))
			bdHolder.getProfile().updateLock(); // Make sure that we update the lock file every time
		ClientLog.getInstance().setCurrentFile(dataHolder.getName());
		ClientLog.getInstance().reset();
		if (Logger2.isEnabled("SyncrifyClientBase")) {
			StringBuffer sbnf = new StringBuffer("Processing: ");
			sbnf.append(bdHolder.getLocalFolder()).append(" - ").append(dataHolder.getName()).append(" [").append(dataHolder.getMd5()).append("] ");
			String msg = sbnf.toString();
			Logger2.log(10000, "SyncrifyClientBase", msg);
		}
		File file = new File(bdHolder.getLocalFolder(), dataHolder.getName());
		boolean result = true;
		int answer;
		// A local folder reported by the server with action 6 is never treated as excluded
		boolean isServerFolder = (file.isDirectory() && dataHolder.getAction() == 6);
		if (!isServerFolder && isExcluded(file, bdHolder.getExcludes(), bdHolder.getFilter())) {
			filesProcessed++;
			updateProgressView();
			// Excluded files never count as a failure
			answer = isAborted() ? 1 : 0;
		} else {
			if (dataHolder.getAction() == 1) {
				if (verbose) logMessage(1, Messages.getInstance().getFormatted("STS_MATCHED", bdHolder.getRemoteFolder().getAbsolutePath()));
				BackupLogEntry logEntry = new BackupLogEntry(dataHolder.getName(), 2, 0);
				logEntry.write(bdHolder.getLogWriter(), stats);
				stats.byteCount += logEntry.getBytes();
				progressListener.onFileProcessed(bdHolder.getLocalFolder().getAbsolutePath(), dataHolder.getAction(), 0);
			} else if (dataHolder.getAction() == 4) {
				if (verbose) logMessage(1, Messages.getInstance().getFormatted("STS_DELETING", dataHolder.getName()));
				BackupLogEntry logEntry = new BackupLogEntry(file.getAbsolutePath(), 4, 0);
				logEntry.write(bdHolder.getLogWriter(), stats);
				stats.byteCount += logEntry.getBytes();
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
						FileUtils.deleteRecursively(file);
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
				if (verbose) logMessage(1, Messages.getInstance().getFormatted("STS_TRANSFERRING", dataHolder.getName()));
				//Define remote target file path
				result = processCandidate(bdHolder, new File(bdHolder.getRemoteFolder(), dataHolder.getName()), dataHolder.getAction() != 3);
				Logger2.log(10000, "SyncrifyClientBase", "Done remote copying file");
				stats.fileCount++;
			}
			filesProcessed++;
			updateProgressView();
			if (isAborted()) answer = 1;
			else answer = (result ? 0 : 2);
		}
		if (answer == 0 && bdHolder.getResult() == 0 && bdHolder.getProfile().isSyncEnabled()) {
			File localFile = new File(bdHolder.getLocalFolder(), dataHolder.getName());
			deleteLocalIfMatched(bdHolder.getRemoteServer(), bdHolder.getProfileName(), bdHolder.getUid(), bdHolder.getPassword(), bdHolder.getEncryptionKey(), bdHolder.getServerPath(), bdHolder.getLocalFolder().getAbsolutePath(), localFile, bdHolder.getMd5());
		}
		return answer;
	}
	
	private ServerResponse pollServerResponse(String serverUrl, int jobNumber) throws IOException, SyncrifyException {
		long loopStartTime = System.currentTimeMillis();
		int iteration = 0;
		do {
			URLConnection loopConn; 
			OutputStream loopOutput = (loopConn = openConnection(serverUrl, 10 * 60 * 1000)).getOutputStream();
			ServerResponse serverResponseHandler;
			PollingRequest pollingRequest = new PollingRequest(jobNumber, 0);
			pollingRequest.setType(6);
			pollingRequest.write(loopOutput);
			InputStream loopInput = loopConn.getInputStream();
			serverResponseHandler = ServerResponse.parse(loopInput, null);
			loopOutput.close();
			loopInput.close();
			if (serverResponseHandler.getType() == 16) {
				if (progressListener != null) {	 
					iteration++;
					progressListener.setStatusMessage(Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
					ClientLog.getInstance().setStatusText(new StringBuilder().append(((PollingRequest)serverResponseHandler).getJobNumber()).append(" - ").append(iteration).toString());
				}
				try {
					Thread.sleep(15 * 1000);
				} catch (InterruptedException e) {
					return serverResponseHandler;
				}
			} else return serverResponseHandler;		
			if (System.currentTimeMillis() > loopStartTime + 10 * 60 * 60 * 1000) throw new SyncrifyException("Waited for server response for 10 hours. Timing out.");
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
			serverUrl = oneProfile.buildServerUrl(-1);
		}
		FolderEntry holder;
		String relativePath = Profile.buildRelativePath((holder = oneProfile.getFolderEntry(topLevelFolderForSelectedFolder.getAbsolutePath())).getLocalPath(), holder.getRemotePath(), selectedFolder);
						
		try {
			String fileList = utils.fetchFileList(serverUrl, oneProfile.getUserId(), oneProfile.getProfileName(), oneProfile.getEncryptionKey(), oneProfile.getServerPath(), relativePath, false, true);
			List<RemoteFileInfo> files = utils.parseFileEntries(fileList);
            SyncStats jobResult = new SyncStats();
			for (int i = 0; i<files.size() && !progressListener.isStopRequested(); i++) {
				File localFileOnClient = new File(selectedFolder, files.get(i).getName());
				if (!isInsideFolder(selectedFolder, localFileOnClient)) {
					Logger2.log(40000, this, "Skipping " + files.get(i).getName() + ". It does not resolve to a location inside " + selectedFolder.getAbsolutePath());
					continue;
				}
				if (filter == null || filter.accept(localFileOnClient.getParentFile(), localFileOnClient.getName())) {
					if (!localFileOnClient.isDirectory() && !files.get(i).isDirectory()) {
						progressListener.setStatusMessage(Messages.getInstance().getFormatted("STS_RESTORING_ALONE", localFileOnClient.getName()));
						String pingMessage = "Restoring " + files.get(i).getDisplayName();
						// Tell the server which file is being restored
						if (serverVersion >= 711) {
							try {
								HttpURLConnection connection = openConnection(getServletUrl(serverUrl), 60000);
								PingMessageRequest pingRequest = new PingMessageRequest(jobNumber, 0L);
								pingRequest.setMessage(pingMessage);
								pingRequest.setClientName(ClientInfo.getInstance().getClientName());
								pingRequest.write(connection.getOutputStream());
								InputStream inputStream = connection.getInputStream();
								ServerResponse pingResponse;
								if ((pingResponse = ServerResponse.parse(inputStream, null)).getType() == 1) {
									logMessage(3, ((ErrorResponse) pingResponse).getMessage());
								}
							} catch (MalformedURLException e) {
								Logger2.log(40000, this, "Unable to ping server with message. URL is not correct: " + e.getMessage());
							} catch (IOException e) {
								Logger2.log(40000, this, "Unable to ping server with message due to a network problem. " + e.getMessage());
							} catch (SyncrifyException e) {
								Logger2.log(40000, this, "Unable to ping server with message due to a internal error. " + e.getMessage());
							}
						}
						RemoteFileInfo remoteFile = files.get(i);
						String pathInBaseFolder = localFileOnClient.getAbsolutePath().substring(params.getBaseFolderPath().length());
						File targetFile;
						if (params.isRestoreToAlternateLocation()) {
							targetFile = new File(params.getAlternateLocation(), pathInBaseFolder);
						} else {
							targetFile = localFileOnClient;
						}
						int downloadResult = remoteFile.shouldOverwrite(localFileOnClient, oneProfile.getOverwriteSetting())
								? restoreSingleFile(localFileOnClient, oneProfile, holder, backupLogWriter, targetFile, remoteFile, params, true)
								: restoreSingleFile(localFileOnClient, oneProfile, holder, backupLogWriter, targetFile, remoteFile, params, false);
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
	public final void sendCandidateFile(String candidateFileAbsolutePath, BackupDataHolder bdHolder) {
		BackupLogEntry logEntry = new BackupLogEntry(candidateFileAbsolutePath, 6, 0);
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
			if (((FolderEntry)oneProfile.getIgnoredEntries().get(i)).isIgnored()) oneProfile.getIgnoredEntries().remove(i);
		}
    }
	
}

package com.velronia.syncrify.client;

import errors.SyncrifyException;
import fileio.OwnershipSetter;
import app.listener.StringHandler;
import logging.Logger2;
import platform.ByteEncoder;
import protocol.BackupRequest;
import protocol.ChunkUploadRequest;
import protocol.ErrorResponse;
import protocol.FileListRequest;
import protocol.FileStatusResponse;
import protocol.FolderResponse;
import protocol.PatchRequest;
import protocol.PollingRequest;
import protocol.ServerResponse;
import protocol.TextResponse;
import settings.ClientSettings;
import util.FileFilterBuilder;
import util.FileUtils;
import util.FileUtils2;
import util.PatternFilter;
import util.TempFiles;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;

public final class BackupRunner implements StringHandler, ProgressReporter {

    /**
     * Defaults to 1024^4 = 1,099,511,627,776 bytes and can be overridden with max.file.part. A
     * value that is not a number fails class initialisation.
     */
    private static long maxFilePartSize         = Long.parseLong(System.getProperty("max.file.part", ""+(1024L * 1024L * 1024L *1024L))); // 1 TB

	private TransferStats stats					= new TransferStats();
	/**
	 * With this default, sendFileList never starts a pinger because that needs a version above
	 * 492.
	 */
	private int serverVersion					= 433;
	private Profile currentProfile				= null;
	
	private int attemptCount					= 1;
	private boolean cancelled 					= false;
	private boolean reportProgress				= true;
	private boolean running						= false;
	private boolean abortRequested				= false;
	private String lastErrorMessage;
	private boolean deleteOrphans				= false;
	protected boolean verbose					= false;
	private ProgressReporter2 progressListener;
	private long lastAbortCheckTime       		= 0;
	
   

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

			long l1 = System.currentTimeMillis();
			OutputStream inStream;
			InputStream output;
			
			URLConnection con = openConnection(serverURL, 3600000); // one hour
			
			inStream = con.getOutputStream();

            BackupRequest request = new BackupRequest(jobNumber, 0);
            request.setPassword(password);
            request.setProfile(profile);
            request.setUid(uid);
            request.setJobNumber(jobNumber);
            
            if (isAppendOnlyFile){
    			Logger2.log(10000, "SyncrifyClientBase", "Calculating MD5 signature on the client.");
            }
            request.prepare(serverPath, originalParent, sourceFile, sourceFileBeforeEncryption, isAppendOnlyFile);
            state = 1;
            request.write(inStream);
            
			if (verbose) logMessage(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
			Logger2.log(10000, "SyncrifyClientBase", "Initial request sent to server.");
			state = 2;
            ServerResponse res = null;
			output = con.getInputStream();
			state = 3;
			res = ServerResponse.read(output, null);
			inStream.close();
			output.close();
			long l2 = System.currentTimeMillis();

			Logger2.log(10000, "SyncrifyClientBase", "Initial query took: " + (l2 - l1) + " ms.");
			// A token mismatch is only logged and processing continues.
			if (res.getSyncToken() != request.getSyncToken()) Logger2.log(30000,this,"Server did not return the correct syncToken.");

			if (verbose) logMessage(1, Messages.getInstance().getFormatted("STS_PATCHING_FILE", sourceFile.getName()));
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
				logMessage(3, er.getMessage());
				
				if (er.getSeverity() == 3){
					lastErrorMessage = er.getMessage();
					abortRequested = true;
					
				}else if (er.getSeverity() == 2){
					BackupLogEntry logEntry = new BackupLogEntry(absoluteFileNameForReporting, 6, 0);
					logEntry.writeTo(backupLogWriter, stats);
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
						le.writeTo(backupLogWriter, stats);
						if (backupList != null) backupList.add(le);
						stats.bytesSent += le.getBytes();

						//  Enable this in CLI mode
						if (backupList == null && backupLogWriter == null) System.out.println(le.toString());
			            // progressListener must be set before this point, as it is used here
			            // without a null check.
			            progressListener.reportFile(sourceFile.getAbsolutePath(), 3, le.getBytes());
						return true;

	                } else if (returnValue == 3) { 
	                    BackupLogEntry le = new BackupLogEntry(absoluteFileNameForReporting, 6, 0);
                        le.writeTo(backupLogWriter, stats);
                        progressListener.reportFile(sourceFile.getAbsolutePath(), 3, le.getBytes());
                        return false;
	                } else if (returnValue == 2) { 
						BackupLogEntry le = new BackupLogEntry(absoluteFileNameForReporting, 6, 0);
						le.writeTo(backupLogWriter, stats);
						progressListener.reportFile(sourceFile.getAbsolutePath(), 3, le.getBytes());
						return false;
	                    
					} else {
						return true;
					}
				} else if (fileMatchResponse.getStatus() == 1) {
					Logger2.log(10000, "SyncrifyClientBase", absoluteFileNameForReporting + " matches with server copy.");
	                state = 6;
					BackupLogEntry le = new BackupLogEntry(absoluteFileNameForReporting, 2, 0);
					le.writeTo(backupLogWriter, stats);
					if (backupList != null) backupList.add(le);
					stats.bytesSent += le.getBytes();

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
					le.writeTo(backupLogWriter, stats);
					if (backupList != null) backupList.add(le);
					stats.bytesSent += le.getBytes();

					//  Enable this in CLI mode
					if (backupList == null && backupLogWriter == null) System.out.println(le.toString());
		            progressListener.reportFile(sourceFile.getAbsolutePath(), 2, le.getBytes());
					if (!errorOccurred) return true; else return false;
					
				} else {
				    Logger2.log(40000, this, "Invalid status sent by the server.", new Throwable());
					return true;
				}
			}

		} catch (ConnectException e) {
			logMessage(3, "Unable to connect to the target server: " + remoteServer + 
					". Please ensure the server is running and a firewall on either end is not blocking the traffic.");
			return false;

		} catch (MalformedURLException e) {
		    Logger2.log(40000, this, e.getMessage(), e);
			return false;

		} catch (IOException e) {
			// This entry uses the raw source path, not the reporting name built above.
			BackupLogEntry le = new BackupLogEntry(sourceFile.getAbsolutePath(), 6, 0);
			le.writeTo(backupLogWriter, stats);
            Logger2.log(40000, this, "Unable to patch due to I/O error. State: " + state 
					+ ". " + sourceFile.getAbsolutePath() + " - " + e.getMessage() 
					+ ". Error occurred after " + FileUtils2.formatElapsed(System.currentTimeMillis() - requestSentOn));
            return false;

		} catch (SyncrifyException e){
			Logger2.log(40000, this, e.getMessage(), e);
			return false;

		} catch (Throwable t) {
			Logger2.log(40000, this, "Unexpected error occurred when patching " + sourceFile.getAbsolutePath() + ". Error: " + t.getMessage(), t);
			return false;
		}
	}

	
	/**
	 *  Send the compiled file list to the server and process its response. Clear the
	 *  collected entries after writing them to the backup log.
	 */
	private boolean sendFileList(BackupDataHolder bdHolder) {
        
	    try {

            if (verbose) logMessage(1, Messages.getInstance().getString("STS_GATHERING_FILE_LIST"));
            // attemptCount marks the phase for the progress view: 3 gathering, 4 list sent, 6
            // done, 0 failed.
            attemptCount = 3;
            updateProgressView();

			FileListRequest req = new FileListRequest(bdHolder.getJobNumber());
			
			if (reportProgress) req.addFlag(1);
			if (deleteOrphans) req.addFlag(2);

			// The request calls back into this object while it writes the list.
			req.setListener(this);

			req.setServerPath(bdHolder.getServerPath());
			req.setUid(bdHolder.getUid());
			req.setPassword(bdHolder.getPassword());
			req.setProfile(bdHolder.getProfile());
			req.setSelectionFilter(bdHolder.getSelectionFilter());
            req.setFilter(bdHolder.getSelectionFilter(), bdHolder.getFilterOptions());
            
			req.setExcludes(bdHolder.getExcludes());
			req.setJobNumber(bdHolder.getJobNumber());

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
			File tempFileForBOS = TempFiles.getInstance().createTempFile("flist");
			
			try {
	            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFileForBOS));
	            req.write(bos);
	            Logger2.log(10000, "SyncrifyClientBase", "Closing BOS");
	            bos.close();

			} finally {
	            if (pinger != null) pinger.stop();
			}
			
			// Write the entries collected while building the list to the backup log
			if (req.getEntries().size() > 0) {
	            for (int cnt = 0; cnt < req.getEntries().size(); cnt++) {
					BackupLogEntry le = (BackupLogEntry)req.getEntries().get(cnt);
					le.writeTo(bdHolder.getLogWriter(), stats);
				}
	            
				req.getEntries().clear();
			}

			HttpURLConnection con = openConnection(bdHolder.getServerUrl(), 3600000); // 3600 second (one hour)

			// send the content length if we are not streaming the data
			if (ClientConfig.get().getStreamingLimit() <= 0){
				con.setFixedLengthStreamingMode( (int)tempFileForBOS.length() );
			}
			
			// Now send the data
			OutputStream inStream = con.getOutputStream();
			if (verbose) logMessage(1, Messages.getInstance().getString("STS_SENDING_FILE_LIST"));
			
			FileUtils2.copy(tempFileForBOS, inStream);
			if (tempFileForBOS.delete()) Logger2.log(10000, "SyncrifyClientBase", "Delete temp file for BOS");
			else Logger2.log(30000, this, "Unable to delete temporary file for BOS. " + tempFileForBOS.getAbsolutePath());

            InputStream output = con.getInputStream();
            ServerResponse res = ServerResponse.read(output, null);
			inStream.close();
			output.close();
			
            if (progressListener != null) progressListener.setStatusText(Messages.getInstance().getString("STS_FILE_LIST_SENT"));
			attemptCount = 4;
			updateProgressView();  

			// A null response is only logged, and the method still returns true unless aborted.
			if (res == null){
			    Logger2.log(40000, this, "Invalid protocol number." , new Throwable());
			}else{
				// Poll the server every 3 seconds, until the response is no longer a polling request
				if (res.getType() == 16){
				    long l1 = System.currentTimeMillis();

					while (true){
					    // Each poll opens a new connection with a 600,000 ms (ten minute) timeout.
					    URLConnection pollCon = openConnection(bdHolder.getServerUrl(), 600000);
					    inStream = pollCon.getOutputStream();

					    PollingRequest req2 = new PollingRequest(bdHolder.getJobNumber(), 0);
						req2.setInterval(10);
						req2.write(inStream);
					    output = pollCon.getInputStream();
			            res = ServerResponse.read(output, null);
			            
						inStream.close();
						output.close();

						// quit when the status sent by server is not POLLING REQUEST any more
						if (res.getType() != 16) break;
						// While polling, the type-16 response is cast to PollingRequest for its
						// status text.
						if (progressListener != null) progressListener.setStatusText(((PollingRequest)res).getMessage());

						// Else pause and continue the loop
						try {Thread.sleep(3000);} catch (InterruptedException ex) {break;}
						// The deadline is start plus sessionTimeoutHours hours. With a value of 2
						// that is 7,200,000 ms.
						if (System.currentTimeMillis() > (l1 + (3600*1000L) * ClientSettings.sessionTimeoutHours)) {
						    throw new SyncrifyException("Waited for server response for 2 hours. Timing out.");
						}
					}
				}

				if (res.getType() == 1){
					ErrorResponse er = (ErrorResponse)res;
					logMessage(3, er.getMessage());
					
					if (er.getSeverity() == 3){
						lastErrorMessage = er.getMessage();
						abortRequested = true;
					}

				}else{
				    
					// Only type 10 carries the folder list. Other non-error types are ignored.
					if (res.getType() == 10) {
						progressListener.setStatusText(Messages.getInstance().getString("STS_RECEIVING_FILE_LIST"));
						processFileList(bdHolder, (FolderResponse)res);
					}
				}
			}

			attemptCount = 6;

			// The abort check runs after the server exchange and resets the phase to 0.
			if (isAborted()) {
			    
			    attemptCount = 0;
	            lastErrorMessage = Messages.getInstance().getString("LM_BACKUP_ABORTED");
	            updateProgressView();
	            logMessage(3, lastErrorMessage);
	            return false;

			} else {
	            return true;
	        }
	        
	    } catch (ConnectException e) {
	        attemptCount = 0;
	        lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", bdHolder.getServerName());
            updateProgressView();
            logMessage(3, lastErrorMessage);
	        return false;
	        
	    } catch (MalformedURLException e) {
	        lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
            updateProgressView();
            Logger2.log(40000, this, "The URL for the server is not specified correctly. " + e.getMessage(), e);
            return false;
	        
        } catch (UnknownHostException e) {
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. Host name cannot be resolved. " + e.getMessage(), e);
            return false;
            
        } catch (FileNotFoundException e) {
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to communicate to the server. Make sure you are connecting to a Syncrify server. "
                    + "You typically get this error if you connect to a regular web server that cannot understand syncrify protocol." , e);
            return false;
            
	    } catch (IOException e) {
	        lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
            
        } catch (SyncrifyException e) {
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
            
	    } catch (Throwable e) {
	        lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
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

        if (!checkServerVersion(oneProfile.getServerUrl(progressListener.getServerName()))) return;

        // Send the primary backup request to the server
        int jobNumber = sendBackupRequest(
                oneProfile.getServerUrl(progressListener.getServerName()), oneProfile.getUserId(), oneProfile.getPassword(), includedFileHolders.size(),
                oneProfile.getProfileName(), oneProfile.getBackupPath(), oneProfile.getFlags(), oneProfile.getTimeZone(), oneProfile.getRetries(),
                null, false, false, 0, true, 0);

        StringBuffer infoMessage = new StringBuffer();
        
        // A failed upload is reported, but the job is still closed below.
        if (!uploadIncludedFiles(jobNumber, includedFileHolders, excludedFileList, oneProfile, infoMessage)) {
            progressListener.reportError(lastErrorMessage);
        }

        // Send the completion notice.
        endJob(1, jobNumber, oneProfile.getServerUrl(progressListener.getServerName()), 0, oneProfile.getUserId(), oneProfile.getBackupPath());
        long end = System.currentTimeMillis();

        String message = Messages.getInstance().getFormatted("STS_SEEDING_COMPLETE", FileUtils2.formatElapsed(end - start));
        message += "\r\n\r\n" + infoMessage.toString();
        progressListener.setStatusText(message);
        progressListener.showMessage(message);
    }
	
   /**
     * Execute backup of the file tree
     */
    private boolean executeBackup(BackupDataHolder  backupDataHolder) {
        
        if (verbose) logMessage(1, Messages.getInstance().getString("STS_GATHERING_FILE_LIST"));
        
        attemptCount = 3;
        updateProgressView();

        //  Let the thread manager run the backup
        ClientThreadManager tm = new ClientThreadManager(backupDataHolder, this, this);

        try {

            tm.backup();
            
            attemptCount = 6;
            return true;
        
        } catch (IOException e) {

            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
            
        } catch (SyncrifyException e) {
            
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
            
            // Only error code 100 adds a backup log entry, using the exception message as the name
            // with status 6.
            if (e.getErrorCode() == 100) {
                BackupLogEntry le = new BackupLogEntry(e.getMessage(), 6, 0);
                le.writeTo(backupDataHolder.getLogWriter(), stats);
            }
            
            updateProgressView();
            Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
            return false;
            
        } catch (Throwable e) {
            
            lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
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
            PatternFilter filter = new FileFilterBuilder().build(ClientConfig.get().getExcludePattern(), 1);
            
            //  Finally run this one last check and see if this file should be excluded
            boolean accepted = filter.accept(sourceFileOnClient.getParentFile(), sourceFileOnClient.getName());
            // A match against the exclude pattern means the file is skipped, with 0 returned and
            // no connection opened.
            if (accepted) return 0;
	        
	        long currentLength = sourceFileOnClient.length();
	        long previousLength = fileResp.getLength();
	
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
                raf.seek(offset);
                req.write(os);
                copyBytes(raf, os, (int) (length - offset));
                raf.close();
                InputStream is = conn.getInputStream();
                
                //  Now read the input to see if there are any errors returned.
                boolean success = true;
                ServerResponse sr = ServerResponse.read(is, null);
                
                //  Check the response for errors
                if (sr.getType() == 1){

                    ErrorResponse er = (ErrorResponse)sr;
                    logMessage(3, er.getMessage());
                    if (er.getSeverity() == 3){
                        lastErrorMessage = er.getMessage();
                        abortRequested = true;
                    }else if (er.getSeverity() == 2){
                        success = false;
                        Logger2.log(40000,this, "Unable to send entire data to the server. " + er.getMessage());
                    }

                } else if (sr.getType() == 5) {
                    String msg = ((TextResponse)sr).getText();
                    if (msg != null && msg.length() > 0) logMessage(1, msg);
                    
                }else{
                    logMessage(4, "Invalid response received from the server.");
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
	        
	    } catch (SyncrifyException ex) {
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
}

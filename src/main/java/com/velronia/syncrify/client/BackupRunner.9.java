package com.velronia.syncrify.client;

import exceptions.SyncrifyException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import app.listener.StringHandler;
import logging.Logger2;
import protocol.ChunkUploadRequest;
import protocol.ErrorResponse;
import protocol.FileCountRequest;
import protocol.FileUploadRequest;
import protocol.PollingRequest;
import protocol.ServerResponse;
import protocol.TextResponse;
import settings.ClientSettings;
import util.Base64Codec;
import util.FileUtils2;
import util.TempFiles;

/**
 * Runs backups and sends files to a Syncrify server.
 */
public final class BackupRunner implements StringHandler, BackupListener2 {

	/**
	 * Largest size of a file part. The default is large enough that files are not split.
	 */
	private static long	maxFilePartSize		= Long.parseLong(System.getProperty("max.file.part", "1099511627776"));


    private Profile 			currentProfile 	= null;

    private int attemptCount = 1;

    private boolean cancelled	= false;

    private boolean running = false;

    /**
     * Set when the server reports a fatal error; stops further transfers.
     */
    private boolean	abortRequested	= false;

    /**
     * Message of the last fatal error.
     */
    private String	lastErrorMessage;

    /**
     * Total number of files reported to the server.
     */
    private int fileCount 	= 0;

	protected boolean verbose			= false;
	private BackupListener progressListener;

	@Override
	public final void sendTotalFileCount(BackupDataHolder bdHolder, int totalFileCount) {
		
		// Stored before the view update, so the view shows the new total.
		fileCount = totalFileCount;
		attemptCount = 4;
		this.updateProgressView();
		
		attemptCount = 5;
		try {
			// Tell the server how many files we have in our inventory
			URLConnection servlet2 = openConnection(bdHolder.getServerUrl(), 60000);
			OutputStream ostr2 = servlet2.getOutputStream();

			FileCountRequest req2 = new FileCountRequest(bdHolder.getJobNumber(), 0L);
			req2.setTotalFiles(totalFileCount);
			req2.setRequestInfo(bdHolder.getRequestInfo());
            req2.writeTo(ostr2);

			InputStream istr2 = servlet2.getInputStream();

			try {
				ServerResponse resp2 = ServerResponse.readFrom(istr2, null);
				if (resp2.getType() == 1) {
					ErrorResponse error = (ErrorResponse) resp2;
					logMessage(3, error.getMessage());
                        if (error.getSeverity() == 3) {
                            lastErrorMessage = error.getMessage();
                            abortRequested = true;
                        }
                    } else if (resp2.getType() == 5) {
					String msg = ((TextResponse) resp2).getText();
					if (msg != null && msg.length() > 0)
						logMessage(0, msg);
				} else
					logMessage(4, "Invalid response received from the server.");

			} catch (SyncrifyException e) {
				// An unreadable response is only logged; the backup goes on.
				Logger2.logException(40000, this, e.getMessage(), e);
			}
			// Clean up
			ostr2.close();
			istr2.close();

		} catch (IOException io) {
			// Connection failures are only logged; the backup goes on.
			Logger2.log(40000, this, "Unable to send total file count to the server. " + io.getMessage());
		}
	}
	
    @Override
    public final void handleString(String str) {
		// Server text reaches the log only in verbose mode.
		if (verbose)
			logMessage(1, str);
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
	
		logMessage(1, Messages.getInstance().getFormatted("STS_TRANSFERRING", srcFile.getName() + "."));
		
		long totalActualSize = 0;
        for(int i = 0; i <  count; i++ ) {
        	
          	// A cancel is checked before every chunk and returns 1.
          	if ( this.isAborted() )
				return 1;

          	// abortRequested may also have been set earlier by sendTotalFileCount.
          	if ( abortRequested ) {
				abortReason = 3;
				break;
			}

    		if ( Logger2.isFlagSet("SleepFor01Seconds") ) { FileUtils2.sleep(30000); }
    		if ( Logger2.isFlagSet("SleepFor05Seconds") ) { FileUtils2.sleep(30000); }
    		if ( Logger2.isFlagSet("SleepFor10Seconds") ) { FileUtils2.sleep(10000); }
    		if ( Logger2.isFlagSet("SleepFor30Seconds") ) { FileUtils2.sleep(30000); }
    		if ( Logger2.isFlagSet("SleepFor60Seconds") ) { FileUtils2.sleep(30000); }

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
        		currentChunkSize = ChunkUploadRequest.CHUNK_SIZE;
        		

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
    			logMessage(1, Messages.getInstance().getString("STS_MERGING_ON_SERVER"));
    		}

            InputStream istr = servlet.getInputStream();
        	int protocolState = 3;

    		Logger2.log(10000, "SyncrifyClientBase", currentChunkSize + " bytes sent succesfully. Reading response...");
        	try {
            	ServerResponse resp = ServerResponse.readFrom(istr, null);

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
	
					
					logMessage(3, error.getMessage());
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
						logMessage(0, msg);
						Logger2.log(10000, "SyncrifyClientBase", "Response from server: " + msg);
					}
				} else
					logMessage(4, "Invalid response received from the server.");
        	} catch (SyncrifyException e) {
				Logger2.logException(40000, this, e.getMessage(), e);
			} catch (IOException e) {
				
				// Network errors are not retried here; they go to the caller.
				Logger2.log(40000, this, "Unable to send a file in multiple attempts due to a network problem. State = " + protocolState + ", retry attempt number: " + retryAttemptNumber + ", syncToken: " + syncToken);
				throw e;
				
			}
			istr.close();
			ostr.close();

            // Calculate and report the progress
			int percentCompleted = ((i + 1) * 100) / count;
            
			logMessage(1, Messages.getInstance().getFormatted("STS_TRANSFERRING_WITH_PERCENT", srcFile.getName(), percentCompleted));
			
    	}
        fis.close(); // close the input stream
        return abortReason;
    }

    
    private int sendWholeFile(int jobNumber, File srcFile, String serverUrl, long syncToken, long srcSize, int retryAttempt)
    	throws MalformedURLException, IOException {

    	int abortReason = 0;
    	URLConnection servlet = openConnection(serverUrl, 600000);
    	OutputStream ostr = servlet.getOutputStream();
		logMessage(0, "Sending initial copy to the server.");

		FileUploadRequest fileUploadRequest = new FileUploadRequest(jobNumber, syncToken);
		fileUploadRequest.setFileLength(srcSize);
		fileUploadRequest.setFile(srcFile);
		fileUploadRequest.writeTo(ostr);
		InputStream istr = servlet.getInputStream();

		/*
		 * The file has been sent. Read the server's answer.
		 */

		try {
			ServerResponse resp = ServerResponse.readFrom(istr, null);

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
					
					logMessage(3, error.getMessage());
	                if (error.getSeverity() == 3) {
	                    lastErrorMessage = error.getMessage();
	                    abortRequested = true;
	                }
				}
				
            } else if (resp.getType() == 5) {
				String msg = ((TextResponse) resp).getText();
				if (msg != null && msg.length() > 0)
					logMessage(1, msg);
			} else {
				logMessage(4, "Invalid response received from the server.");
			}
		} catch (SyncrifyException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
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
    	String serverVersionUrl = serverUrl + "/app?operation=version";

		try {
			String version = new HttpRequester().fetch(serverVersionUrl);
			if ( version == null ) {
				lastErrorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
	            // attemptCount is set to 0 before each progress update on every failure path.
	            attemptCount = 0;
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
	            attemptCount = 0;
	            this.updateProgressView();
				Logger2.log(40000, this, "The version of your Syncrify client does not match with the one on the server. Please download the latest client.");
				return false;
			}
		} catch (IOException e) {
			lastErrorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
            attemptCount = 0;
            this.updateProgressView();
			Logger2.log(40000, this, "Unable to connect to the server. " + e.getMessage());
			return false;
		} catch ( NumberFormatException e ) {
			lastErrorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
            attemptCount = 0;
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
    	throws MalformedURLException, IOException, SyncrifyException {

    	OutputStream ostr;
    	InputStream istr;
    	// Deadline in ms. For example, a maxWaitHours of 2 gives now + 7,200,000.
    	long loopCounter = System.currentTimeMillis() + 3600000L * ClientSettings.maxWaitHours;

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
				resp = ServerResponse.readFrom(istr, null);
				ostr.close();
				istr.close();
			} catch (IOException e) {
				Logger2.log(40000, this, "Network error occurred after waiting " + (System.currentTimeMillis() - timeAt) + " ms. for a response. LoopCount: " + loopCount + ". Error: " + e.getMessage()); 
				throw e;
			}

        	// If the server returned any other response, then we are done!
			if ( resp.getType() != 16 ) {
				Logger2.log(10000, "SyncrifyClientBase", "Breaking async loop");
				return resp;
            }
            
			if (progressListener != null) {
				progressListener.showStatus(Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE") + " " + statChars[statCounter]);
				// resp is type 16 here, so the cast to PollingRequest holds.
				ClientLog.getInstance().setStatusLine(((PollingRequest) resp).getProgressText() + " - " + statChars[statCounter]);
             }
		} while (System.currentTimeMillis() <= loopCounter);
   		throw new SyncrifyException("Waited for server response for 2 hours. Timing out.");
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
			String response = new HttpRequester().fetchWithParams(remoteServerUrl, params);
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


}

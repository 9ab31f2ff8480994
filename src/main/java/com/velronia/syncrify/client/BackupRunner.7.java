package com.velronia.syncrify.client;

import app.listener.StringHandler;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rsync.FileSplitter;
import util.Base64Codec;
import util.FileLocker;
import util.FileUtils;
import util.FileUtils2;
import util.TempFiles;
import logging.Logger2;

public final class BackupRunner implements StringHandler, BackupListener2 {
	
	/**
	 * Defaults to 1024*1024*1024*1024 = 1,099,511,627,776 bytes unless the "max.file.part" system
	 * property is set. The long cast keeps the product from overflowing int. A non-numeric
	 * property value throws while the class is initialised.
	 */
	static private long maxFilePartSize = Long.parseLong( System.getProperty( "max.file.part" , "" + ( 1024 * 1024  * ((long)1024 * 1024 ))));

	private TransferStats stats = new TransferStats();
	/**
	 * Gates server features: 502 and above for patchFile on single files, 529 and above for
	 * single-folder backup, above 492 for pinging during splits.
	 */
	private int serverVersion = 433; // Assume most conservative valuse
	
	private Profile currentProfile = null;

	private boolean reportProgress = true;
	
	private boolean running = false;

	private int filesProcessed;

	private boolean finishedFlag = false;
	
	private boolean deleteOrphans = false;
	
	protected boolean verbose = false;
		
	private BackupListener progressListener;
	
	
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
					progressListener.showStatus( Messages.getInstance().getString("STS_INITIALIZING_VSS"));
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
		
		if ( actualFileToBackup.isDirectory() ) {
						
			BackupDataHolder bdHolder = new BackupDataHolder( serverVersion, profile, aJobNumber, aTryToCompress, aUid, aPwd, aProfileName, candidateFileOnVSSVolume,
						aRemoteServer, serverUrl, aPath, aExculdedFileTypes, backupLog, encryptionKeyString, aSelectionFilter,
						actualFileToBackup, reportProgress, deleteOrphans, aLabelStartName, aDirection, backupType, isRootAndUsedVSS);

			bdHolder.addSelectedPath( selectedPath , singleFolderBackup );
			bdHolder.setFinishedFlag( finishedFlag );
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
				int serverReply = patchFile( aJobNumber, aUid, aPwd, aProfileName, aPath, candidateFileOnVSSVolume, serverUrl, timeZoneOffset );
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
					

					BackupDataHolder bdHolder = new BackupDataHolder( serverVersion, profile, aJobNumber, aTryToCompress, aUid, aPwd, aProfileName, null,
							aRemoteServer, serverUrl, aPath, null, backupLog, encryptionKeyString, "",
							actualFileToBackup, false, false, aLabelStartName, aDirection, backupType, false);
					stats.fileCount++;

					if ( actualRestore ) {
						// Restore the file from the server.
						
						long bytesCopied = restoreFileFromServer( bdHolder, candidateFileOnVSSVolume, candidateFileOnVSSVolume, backupLog);
						
						BackupLogEntry ble;
						// A negative byte count means the restore failed. It is logged with status
						// 6 and only the file name, yet answer stays true.
						if ( bytesCopied >= 0 ) {
							ble = new BackupLogEntry( candidateFileOnVSSVolume.getAbsolutePath(), 5, bytesCopied);
						} else {
							ble = new BackupLogEntry( candidateFileOnVSSVolume.getName(), 6, 0);
						}
						ble.write(bdHolder.getBackupLogWriter(), stats); // Write to the log files
						stats.byteCount += ble.getByteCount();
						progressListener.fileProcessed( candidateFileOnVSSVolume.getAbsolutePath(), 5, bytesCopied);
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
		
		// Release runs only when VSS setup succeeded.
		if ( useVSS ) {
			if ( vssAdapter != null ) {
				try {
					vssAdapter.releaseVSSVolume( vssVolume );
				} catch (VssException e) {
					Logger2.log(40000, this, "Unable to release VSS: " + e.getMessage());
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
		File aLocalPath = bdHolder.getTopFolder();
		String aRemoteServer = bdHolder.getRemoteServer();
		String serverUrl = bdHolder.getServerUrl();
		DataOutputStream backupLog = bdHolder.getBackupLogWriter();
		String encryptionKeyString = bdHolder.getEncryptionPassword();
		File selectedPath = bdHolder.getFolderForReporting();
		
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
				progressListener.showStatus( Messages.getInstance().getFormatted("STS_ENCRYPTING", afile.getName()) + "...");
				fileUtils.encrypt(afile, actualFile, encryptionKeyString, true);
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
				actualFile.delete();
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
		new FileSplitter( null );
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
			responseCode = new HttpRequester().post( serverUrlSplitFile , requestParameters);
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
				logMessage( 1 , Messages.getInstance().getFormatted("STS_SPLITTING", afile.getName())); 
				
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
			for (int i = 0; i < maxPartNumber; i++) {
				// Server-side part name, for example "a.bin" in 3 parts gives
				// "a.bin.syn_part_1of3", then "_2of3" and "_3of3". Numbering starts at 1.
				File singlePartServerFileName = new File( afile.getAbsolutePath() + partSuffix + "_" +  (i+1) + "of" + maxPartNumber);
				File actualPart = splittedFiles.get(i);
				
				Logger2.log(10000, "SyncrifyClientBase", "Will upload: " + singlePartServerFileName.getAbsolutePath() );
				
				// Parts get a null log writer, so only one log entry is written for the whole
				// file, below. A failed part does not stop the loop, and the merge is still
				// requested.
				if ( ! copyFileOnePart( aJobNumber, aTryToCompress, aUid, aPwd, aProfileName , aDestinationPath, aUserHomeDir, singlePartServerFileName, actualPart, aRemoteServer, serverUrl, null, uploadedParts, selectedPath , allowPatching) ) {
					Logger2.log(40000, this, "Unable to match one part of a large file. File: " + singlePartServerFileName );
					// Don't stop here.
				}
				// Part files stay on disk until the JVM exits.
				splittedFiles.get(i).deleteOnExit();
			}
			// Step 4: Write log entry for merging of parts.
			BackupLogEntry ble = new BackupLogEntry();
			ble.setFileName( afile.getAbsolutePath() );
			ble.setStatus(3);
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
				responseCode = new HttpRequester().post( serverUrlSplitFile , requestParameters);
			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to send message to rebuild file after splitting. " + e.getMessage() );
				return false;
				
			}
			// Only a null reply or "008" counts as a failed merge. Any other reply returns true,
			// even when some parts failed to upload.
			if ( responseCode == null ) {
				Logger2.log(40000, this, "Unable to fetch response from server after merging parts for " + afile.getAbsolutePath() );
				return false;
			} else {
				// Server could not merge parts.
				if ( responseCode.equals("008") ) {
					Logger2.log(40000, this, "Server could not merge parts for " + afile.getAbsolutePath() );
					return false;
				}
			}
			
		} else {
			Logger2.log(40000, this , "Unable to split file on the server. Invalid code returned. Could be due to a version mismatch" );
			return false;
		}
		
		return true;
	}

}

package com.velronia.syncrify.client;

import app.error.CodedException;
import app.error.MessageException;
import filesystem.LinkChecker;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import app.listener.ItemHandler;
import app.listener.StringHandler;
import logging.Logger2;
import platform.ByteEncoder;
import protocol.DeletedFilesRequest;
import protocol.DeletedFilesResponse;
import protocol.ErrorResponse;
import protocol.FileHolder;
import protocol.FileListRequest;
import protocol.FileListResponse;
import protocol.ServerResponse;
import util.FileUtils;
import util.FileUtils2;
import util.FileFilterBuilder;
import util.PatternFilter;
import util.OsUtils;
import util.QueueItem;
import util.TempFiles;
import util.ThreadQueue;
import build.BuildInfo;

/**
 * Lists the folders to back up and processes the file list the server returns
 * for each folder.
 */
public final class ClientThreadManager implements ItemHandler, PathMapper {

	File folder;

	boolean finished = false;

	// Paths that are excluded from the backup
	private List<String> excludeList;

	BackupDataHolder profile;

	// This is a temporary file that is created. It contains list of folders. Each
	// record is composed of following information:
	// A) Folder Name
	// B) Number of files
	// C) Number of folders
	// D) Number of large files
	private File tempListFile;

	int fileCount = 0;
	int folderCount = 0;

	private StringHandler progressViewer;
	BackupProcessor processor;

	private boolean aborted = false;

	private ThreadQueue threadPool; // Deals with distributing load for file processing over multiple threads

	private LinkChecker linkChecker = ByteEncoder.getLinkChecker();

	private String virtualPathPrefix; // C://x/y or C://
	private String actualPathPrefix; // C://m/n or C:

	private String selectionFilter; // file selection filter

	// the error count
	private int errorCount = 0;

	public ClientThreadManager(BackupDataHolder bdHolder, StringHandler viewer, BackupProcessor processor) {
		this.folder = bdHolder.getStartingFolder();
		this.excludeList = bdHolder.getExcludeList();
		this.profile = bdHolder;
		this.progressViewer = viewer;
		this.processor = processor;
		this.selectionFilter = bdHolder.getSelectionFilter();

		try {
			threadPool = new ThreadQueue(this, ClientConfig.getInstance().getThreadCount());
		} catch (MessageException e) {
			Logger2.log(40000, this,
					"Unable to start client threader. " + e.getMessage());
			threadPool = null;
		}

		computePathMapping(bdHolder.getStartingFolder(), bdHolder.getLocalFolder());

		Logger2.log(10000, "ClientThreadManager", "Starting folder: " + folder.getAbsolutePath());
	}

	/**
	 * Writes a folder record for each folder listed in the server-side cache.
	 * Entries that contain a slash are resolved below the actual backup folder;
	 * entries without one stand for the backup folder itself.
	 * 
	 * @param dos            Pointer to data output stream
	 * @param cacheHolder    Holder containing list of folders from the server-side
	 *                       cache
	 * @return total number of files in the listed folders
	 * @throws CodedException
	 */
	private long writeServerCachedFolders(DataOutputStream dos, ServerCache cacheHolder) throws CodedException {
		String one; // a single entity from server list
		long totalFiles = 0;

		// Write the records to dout
		for (Iterator<String> it = cacheHolder.getFolders(); it.hasNext();) {
			if ((one = it.next()).trim().length() == 0) // make sure its not a blank record
				continue;

			File targetFolder; // basic folder

			String fileDir = profile.getLocalFolder().getAbsolutePath();
			String forward = one;
			boolean isFlat = false;
			int index = 0;

			// Strip everything up to the first slash
			if ((index = one.indexOf('/')) > 0) {
				// A record whose only slash is its last character has no folder after the slash
				// and is skipped.
				if (one.length() <= index + 1) {
					// The record does not have anything after slash - something wrong
					Logger2.log(30000, this, "The server sent a cached folder that has nothing after slash. ["
							+ one + "]");
					continue;
				}
				forward = one.substring(index + 1);
			} else
				isFlat = true;

			// Prepare target folder
			if (isFlat)
				targetFolder = new File(fileDir);
			else
				targetFolder = new File(fileDir, forward);

			// Entries from the server that normalise to a location outside the backup folder, for
			// example through "..", are skipped instead of listed.
			if (!isInsideFolder(new File(fileDir), targetFolder)) {
				Logger2.log(30000, this, "The server sent a cached folder outside the backup folder. ["
						+ one + "]");
				continue;
			}

			// Write the record
			totalFiles += FileUtils.countFiles(targetFolder, false, null);
			writeFolderEntries(dos, targetFolder, false, 0);
		}
		return totalFiles;
	}

	/**
	 * Handles a backup request. The folders to process are written to a temporary
	 * list, either by a separate listing thread or from the server-side cache, and
	 * then processed one by one.
	 * 
	 * @throws CodedException
	 * 
	 */
	public final void backup() throws IOException, CodedException {
		aborted = false;
		tempListFile = TempFiles.getInstance().createTempFile("dlist");

		Logger2.log(10000, "ClientThreadManager", "Temporary folder names: " + tempListFile.getAbsolutePath());
		// See if the server-side cache can be used
		ServerCache cacheHolder = null;

		// The server-side cache is tried only for this backup mode, only against a server
		// reporting version 754 or later, and only when no single entry was selected.
		if (profile.getServerVersion() >= 754
				&& profile.getBackupMode() == 2
				&& profile.getSingleFile() == null) // No index file
		{
			ServerCache serverCache = new ServerCache();
			serverCache.load(profile.getRemoteServer(), profile.getUid(), profile.getPassword(),
					profile.getProfileName(), profile.getServerPath(), profile.getOptions().getCacheKey());
			// Status 2 leaves cacheHolder null, so the backup falls back to listing folders
			// locally.
			if (serverCache.getStatus() == 2)
				cacheHolder = null;
			else
				cacheHolder = serverCache;
			Logger2.log(10000, "ClientThreadManager", "Using server-side cache.");
		}

		// List of folders to be processed
		DataOutputStream dout = new DataOutputStream(new FileOutputStream(tempListFile));

		// indicates if user has specified one entry to be backed up
		boolean isSingleFileRequest = false;

		// The list file is closed when the selected entry is refused or cannot be listed
		try {
			if (profile.getSingleFile() != null) {
				// A selected plain file does not produce a single-folder request. It falls through to
				// the cache or listing branches below.
				if (profile.getSingleFile().isFile()) {
					isSingleFileRequest = false;
				} else {
					File singleFile = profile.getSingleFile();

					// single file request
					if (singleFile != null && dout != null) {
						String fullFileName = singleFile.getAbsolutePath();

						if (fullFileName != null && !processor.isAborted()) {
							// A selected entry that is also in the exclude list is an error
							if (excludeList == null)
								Logger2.log(30000, this, "Exclude list is NULL.");
							else if (excludeList.contains(fullFileName))
								throw new CodedException(
										"Selected folder for backup also exists in exclude list. Ignoring the request");

							// The selected path is converted to its virtual form before records are
							// written, so processFileList can map it back with toActualPath.
							writeFolderEntries(dout, new File(toVirtualPath(fullFileName)),
									profile.isRecursive(), 0);

							isSingleFileRequest = true;
						}
					}
				}
			}
		} catch (CodedException e) {
			dout.close();
			throw e;
		}

		if (isSingleFileRequest) {
			try {
				dout.close();
			} catch (IOException e) {
				Logger2.log(40000, this, e.getMessage(), e);
			}
			finished = true;
		} else if (cacheHolder != null && !cacheHolder.isUnusable() && cacheHolder.isUnchanged()) {
			// No change has been made on the file system, based on cache file
			finished = true; // indicate the reader that the work is done
			try {
				dout.close();
			} catch (IOException e) {
				Logger2.log(40000, this, e.getMessage(), e);
			}
			processor.sendTotalFileCount(profile, 0); // tell processor about size
		} else if (cacheHolder != null && !cacheHolder.isUnusable() && cacheHolder.hasFolderList()) {
			// Server provided the cached folder list
			long totalFiles = 0;

			totalFiles = this.writeServerCachedFolders(dout, cacheHolder);

			try {
				dout.close();
			} catch (IOException e) {
				Logger2.log(40000, this, e.getMessage(), e);
			}

			// The file total is a long but is narrowed to int here. Totals above Integer.MAX_VALUE
			// wrap around.
			processor.sendTotalFileCount(profile, (int) totalFiles); // tell processor about size
			finished = true;
		} else {
			// These copies are final so the anonymous listing thread can use them. Java requires
			// captured locals to be effectively final.
			final DataOutputStream stream = dout;
			final File folder = this.folder;

			// Lists the folders in a separate thread while they are being processed
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					int totalFiles = countAndWriteFiles(stream, folder, true);

					Logger2.log(10000, "ClientThreadManager", "Total files: " + totalFiles);

					processor.sendTotalFileCount(profile, totalFiles); // tell processor about size

					try {
						stream.close();
					} catch (IOException e) {
						Logger2.log(40000, this, e.getMessage(), e);
					}

					// The thread count was raised before the thread started, so it is lowered here
					// once listing ends. finished is set last, after the stream is closed.
					processor.decrementThreadCount();
					ClientLog.getInstance().setListingComplete(true);
					finished = true;
					Logger2.log(10000, "ClientThreadManager", "Total files for: " + folder + " - " + fileCount
							+ ", total folders: " + folderCount);
				}
			};

			// Incremented before start() so the processor counts the listing thread even if the
			// thread finishes at once.
			processor.incrementThreadCount();
			new Thread(myRunnable).start();
		}

		int errorCountBeforeProcessing = processor == null ? 0 : processor.getErrorCount();

		// When the cache says nothing changed, no folder is processed at all, even though the list
		// file is empty.
		if (cacheHolder != null && cacheHolder.isUnchanged())
			Logger2.log(10000, "ClientThreadManager", "No file has been modified on the server according to SSCache.");
		else
			this.processFileList();

		int errorCountAfterProcessing = processor == null ? 0 : processor.getErrorCount();

		// Keep the server-side cache only if processing caused no new errors
		if (cacheHolder != null && errorCountAfterProcessing == errorCountBeforeProcessing) {
			cacheHolder.save(profile.getOptions().getCacheKey());
		}

		// The list file is deleted only after processing has returned. The listing thread may
		// still hold it open if processing stopped early.
		tempListFile.delete();

		Logger2.log(10000, "ClientThreadManager", "Work completed");
	}

	// Store the prefixes of the virtual and the actual version directories
	private void computePathMapping(File virtualPath, File actualPath) {
		String vPath = virtualPath.getAbsolutePath();
		String aPath = actualPath.getAbsolutePath();

		// Equal paths mean there is no version mapping. The empty prefixes make toActualPath and
		// toVirtualPath return their input unchanged.
		if (vPath.equals(aPath)) {
			virtualPathPrefix = "";
			actualPathPrefix = "";
			return;
		}

		// Compares both paths from their ends, i counting the characters they share there, until
		// the characters differ or one path is used up. The paths may differ in length.
		int i = 0;
		while (i <= aPath.length()) {
			if (i < aPath.length() && i < vPath.length() && aPath.charAt(aPath.length() - 1 - i) == vPath.charAt(vPath.length() - 1 - i)) {
				i++;
				continue; // continue till the two characters are different
			} else {
				if (profile.isVersionFolderSelected())
					virtualPathPrefix = vPath;
				else
					virtualPathPrefix = vPath.substring(0, vPath.length() - i);

				// Each prefix is its path without the i characters the two paths share at their
				// ends.
				actualPathPrefix = aPath.substring(0, aPath.length() - i);

				break;
			}
		}
		Logger2.log(10000, "ClientThreadManager", "VPath = " + virtualPathPrefix);
		Logger2.log(10000, "ClientThreadManager", "APath = " + actualPathPrefix);
	}

	/**
	 * Tests whether the local file cache is stale by comparing it with the file
	 * list on the server. The cache is stale if the server has no files, if a file
	 * that exists on both sides does not match, or if the client has more files
	 * than the server.
	 * 
	 * @param lfStatus
	 * @param path
	 * @return True if the cache is stale, meaning it will have to be removed and
	 *         recreated
	 */
	private boolean isLocalCacheStale(FolderCache lfStatus, String path) {
		String line;
		int serverFileCount = 0;

		SyncriBoxApiClient utils = new SyncriBoxApiClient();
		// An inactive status is never stale, and no request is made to the server.
		if (!lfStatus.cacheFileExists())
			return false;

		try {
			line = utils.fetchFileList(profile.getRemoteServer(), profile.getProfileName(), profile.getUid(),
					profile.getPassword(), profile.getEncryptionKey(), profile.getServerPath() + "/" + path, false,
					true);
			// A null listing is not treated as empty and continues to the StringReader below.
			if (line != null && line.trim().length() == 0) {
				// Server does not have any file. Remove cache file
				Logger2.log(10000, this,
						"File list is empty - meaning the server does not have any file in " + profile.getServerPath()
								+ "/" + path);
				return true;
			}

			File folderOnClient = new File(profile.getLocalFolder(), path);

			// Process each file record sent by the server one at a time
			LineNumberReader lnReader = new LineNumberReader(new StringReader(line));
			while ((line = lnReader.readLine()) != null) {
				if (line.trim().length() == 0) { // ignore empty lines
					continue;
				}

				try { // The server may send a line that is in an unexpected format.
						// Ignore it if that happens
					FileEntry one = new FileEntry(line);

					File fileOnClient = new File(folderOnClient, one.getName());

					// A file that exists on both sides must match the server's copy
					if (fileOnClient.exists() && fileOnClient.isFile()
							&& !one.matches(fileOnClient, profile.getOptions().getTimeTolerance())) {
						Logger2.log(10000, this,
								fileOnClient.getAbsolutePath() + " does not match with server. Removing cache.");
						return true;
					}

					// Only lines that parse are counted, so malformed lines make the server count
					// smaller. That can make the client count look larger and mark the cache
					// stale.
					serverFileCount++;
				} catch (CodedException e) {
					Logger2.log(40000, this, "ONE line from server is invalid: " + line + " - ERROR: "
							+ e.getMessage());
				}
			}

			PatternFilter filter = new FileFilterBuilder().build(profile.getSelectionFilter(), 3);
			// listFiles returns null when the folder cannot be read. The length check below
			// assumes the folder exists.
			File localFiles[] = folderOnClient.listFiles(filter);

			// Only a client with more files than the server marks the cache stale. Fewer local
			// files are already covered by the per-file matches above.
			if (serverFileCount < localFiles.length) {
				Logger2.log(10000, "ClientThreadManager", "Total files on the server: " + serverFileCount
						+ ", file count on client is " + localFiles.length + ". Removing local cache.");
				return true;
			}
		} catch (IOException e) {
			String info = "Remote server: " + profile.getRemoteServer() +
					", Profile: " + profile.getProfileName() +
					", Path = " + profile.getServerPath() + "/" + path;

			Logger2.log(40000, this, "Unable to fetch file list from server. " + info + ". Error: "
					+ e.getMessage());

			// A failed fetch is treated as stale, so the cache is removed rather than trusted.
			return true;
		}

		return false;
	}

	/**
	 * Converts a virtual path, the path the client is aware of, to the actual path
	 * on disk by replacing the virtual prefix with the actual prefix.
	 * 
	 * @param absoluteVirtualPath
	 * @return the actual path, or null if it cannot be computed
	 */
	@Override
	public final String toActualPath(String absoluteVirtualPath) {
		if (virtualPathPrefix.length() == 0)
			return absoluteVirtualPath;

		try {
			if (profile.isVersionFolderSelected() && absoluteVirtualPath.equalsIgnoreCase(virtualPathPrefix)) {
				// The path is the version folder itself
				return actualPathPrefix + "\\";
			}

			// Swaps the virtual prefix for the actual one. The input must start with the virtual
			// prefix. A shorter input throws, is logged, and null is returned.
			return (actualPathPrefix + absoluteVirtualPath.substring(virtualPathPrefix.length()));
		} catch (Exception e) {
			Logger2.log(40000, this,
					"Unable to get actual path from version path. Actual path prefix: " + actualPathPrefix
							+ ", absolute path: " + absoluteVirtualPath + ", virtual path prefix: "
							+ virtualPathPrefix + ". ERROR: " + e.getMessage(),
					e);
		}

		return null;
	}

	/**
	 * Returns the path of a folder relative to the backup folder.
	 * 
	 * @param path           - Path that includes version path
	 * @param actualBackDir
	 * @return
	 */
	private String relativeFolderPath(String path, String actualBackDir) {
		String actualPath = toActualPath(path);

		// A path no longer than the backup folder is the backup folder itself, so its relative
		// path is empty.
		if (actualPath.length() <= actualBackDir.length())
			return "";

		// Skips the separator after the base folder unless the base already ends with one.
		// Example: base "C:\b", path "C:\b\x" gives "x".
		if (actualBackDir.endsWith("\\") || actualBackDir.endsWith("/"))
			path = actualPath.substring(actualBackDir.length());
		else
			path = actualPath.substring(actualBackDir.length() + 1);

		if (OsUtils.isWindows())
			path = FileUtils2.replace(path, "\\", "/");

		return path;
	}

	/**
	 * Converts "absolute" path to "version path".
	 * 
	 * @param absolutePath
	 * @return
	 */
	@Override
	public final String toVirtualPath(String absolutePath) {
		if (virtualPathPrefix.length() == 0)
			return absolutePath; // there is no version path

		try {
			// If the actual path is shorter than the actual prefix, the exception path returns the
			// input unchanged instead of null.
			return (virtualPathPrefix + absolutePath.substring(actualPathPrefix.length()));
		} catch (Exception e) {
			Logger2.log(40000, this,
					"Unable to get virtual path from actual path. Actual path prefix: " + actualPathPrefix
							+ ", actual path: " + absolutePath + ", virtual path prefix: " + virtualPathPrefix
							+ ". ERROR: " + e.getMessage(),
					e);
			return absolutePath;
		}
	}

	// Process a single file, either right away or by handing it over to the
	// thread queue
	private void processOneFile(FileHolder oneHolder, boolean forceSingleThread) {

		ThreadDataHolder oneDataHolder = new ThreadDataHolder();
		oneDataHolder.setFileHolder(oneHolder);
		oneDataHolder.setProfile(profile);

		if (forceSingleThread && ClientConfig.getInstance().getThreadCount() > 1)
			Logger2.log(10000, "ClientThreadManager",
					"Forcing single thread processing for " + oneHolder.getName());

		// Files are handled in the caller's thread when forced, when the pool could not be
		// created, or when fewer than two threads are configured.
		if (forceSingleThread || threadPool == null || ClientConfig.getInstance().getThreadCount() < 2) {
			// If forcing single thread or client is configured to use one thread, you may
			// process the file right away.
			handleItem(oneDataHolder);
		} else {
			// Multiple threads are allowed. Just add the item to the thread
			// queue that will in turn delegate the processing to an additional
			// thread.
			Logger2.log(10000, "ClientThreadManager", "Handing file in a different thread");
			threadPool.add(oneDataHolder);
		}
	}

	/**
	 * Process one folder. The server is asked for the list of files to handle in
	 * the folder and each file is processed, using multiple threads where allowed.
	 * 
	 * @param name                            name of the folder
	 * @param isNameVirtual                   true if the name may be a virtual path
	 * @param newFoldersOnServer              receives new folders reported by the
	 *                                        server
	 * @param forceLocalFolderCache            use the local folder cache
	 * @param recentlyDeletedFolderFromClient folders in which deleted files were
	 *                                        removed
	 * @param forceSingleThreadThis           forces modified files to be processed
	 *                                        in the current thread
	 */
	@SuppressWarnings("unused")
	private void processFolder(String name, boolean isNameVirtual, LinkedList<String> newFoldersOnServer,
			boolean forceLocalFolderCache, Set<String> recentlyDeletedFolderFromClient, boolean forceSingleThreadThis)
			throws IOException, CodedException {
		if (aborted) {
			return;
		}

		// apply version directory logic
		String actual = name;
		boolean isNameDefinitelyVirtual = false;
		if (isNameVirtual) {
			actual = toActualPath(name);
			// A name counts as definitely virtual only when mapping actually changed it. Only then
			// is the path mapper attached to the request.
			isNameDefinitelyVirtual = !name.equals(actual);
		}

		// Forced error for testing
		if (FileUtils2.isDebugMode() && name.endsWith("BreakItPlease"))
			throw new IOException("A forced error occurred. No coincident.");

		ClientLog.getInstance().setCurrentFolder(actual);
		// Tell processor what you are about to do.
		processor.log(1, Messages.getInstance().getFormatted("STS_PROCESSING", actual));

		FolderCache lfStatus = new FolderCache(profile.getProfileName(), profile.getServerPath(), name,
				actual, profile.getSelectionFilter());

		// Modes 1 and 2 never use the local cache. Mode 0 decides below from the forced flag and
		// the absence of a single selected entry.
		if (profile.getBackupMode() == 2
				|| profile.getBackupMode() == 1)
			lfStatus.setEnabled(false);

		if (profile.getBackupMode() == 0) {
			boolean useCache = (forceLocalFolderCache && profile.getSingleFile() == null);
			lfStatus.setEnabled(useCache);
			// An unchanged folder is counted as matching and checked, then skipped without asking
			// the server.
			if (!lfStatus.loadAndValidate()) {
				processor.addProgress(lfStatus.getMatchedFileCount(), true);
				// Update the appropriate client UI counters
				int numFiles = lfStatus.getMatchedFileCount();
				ClientLog.getInstance().addCachedFiles(numFiles);
				ClientLog.getInstance().addCheckedFiles(numFiles);
				ClientLog.getInstance().folderSkipped();
				Logger2.log(10000, "CacheStatus",
						"Skipping   " + actual + ". Local file list has not changed.");
				return;
			} else
				Logger2.log(10000, "CacheStatus",
						"Processing " + actual + ". Local file list has changed.");
		}

		else if (processor.getServerVersion() > 661
				&& profile.getBackupMode() == 1 && profile.isDeleteOrphans()) {
			// Ask the server whether files that were removed from the client have to be
			// deleted
			boolean fileDeleted = false;

			ErrorResponse ferror = null;

			DeletedFilesRequest deletedReq = new DeletedFilesRequest(profile.getJobNumber());
			deletedReq.setClientVersion(BuildInfo.getInstance().getVersion());
			deletedReq.setProgressViewer(progressViewer);
			deletedReq.setUserName(profile.getUid());
			deletedReq.setPassword(profile.getPassword());
			deletedReq.setProfileName(profile.getProfileName());
			deletedReq.setSelectionFilter(profile.getSelectionFilter() == null ? "" : profile.getSelectionFilter());
			deletedReq.setRelativePath(relativeFolderPath(name, profile.getLocalFolder().getAbsolutePath()));
			deletedReq.setJobNumber(profile.getJobNumber());
			deletedReq.setServerPath(profile.getServerPath());
			deletedReq.setStartingFolder(profile.getStartingFolder().getAbsolutePath());
			// add time and date
			File file = new File(name);
			// A missing folder sends -1 as its modification time.
			if (file.exists())
				deletedReq.setLastModified(file.lastModified());
			else
				deletedReq.setLastModified(-1L);

			// Now communicate with the server

			HttpURLConnection cnn = null;
			HttpClient client = new HttpClient();
			cnn = client.openConnection(profile.getServerUrl(), 1, 60000);
			OutputStream os = cnn.getOutputStream();
			deletedReq.writeTo(os);

			InputStream is = cnn.getInputStream();
			ServerResponse deletedResponseHandler = ServerResponse.read(is, null);

			os.close();
			is.close();

			if (deletedResponseHandler == null) {
				Logger2.log(40000, this, "Invalid protocol number. Server response is null.", new Throwable());
			} else if (deletedResponseHandler.getType() == 1) { // error happened. Log and move on
				ferror = (ErrorResponse) deletedResponseHandler;

				processor.log(3, ferror.getMessage());

				// if this is a fatal error, we should indicate that
				if (ferror.getSeverity() == 3) {
					processor.reportError(ferror.getMessage());
					aborted = false;
				}

				Logger2.log(40000, this, "Server returned an error. " + ferror.getMessage());
			} else if (deletedResponseHandler.getType() == 28) {
				DeletedFilesResponse fileDeletedH = (DeletedFilesResponse) deletedResponseHandler;

				if (fileDeletedH.hasDeletions()) {
					FileFilter filter = FileUtils.createAgeFilter(fileDeletedH.getCutoffTime(), -1);

					FileUtils.deleteMatching(new File(name), filter);

					Logger2.log(10000, "ClientThreadManager",
							"Will delete files older than " + FileUtils2.formatDate(fileDeletedH.getCutoffTime())
									+ " from " + name);

					fileDeleted = true;
				}
			}

			// A folder where local files were just deleted is remembered and skipped for this
			// pass. Its files are not requested from the server now.
			if (fileDeleted) {
				// Remember the folder and skip it for now
				recentlyDeletedFolderFromClient.add(name);
				return;
			} else {
				// The status is replaced by a TwsFolderCache that knows the skipped folders, so
				// later listings can take the deletions into account.
				lfStatus = new TwsFolderCache(profile.getProfileName(), profile.getServerPath(), name,
						actual, profile.getSelectionFilter());
				lfStatus.setEnabled(true);
				lfStatus.purgeDeletedEntries(recentlyDeletedFolderFromClient);

				Logger2.log(10000, "ClientThreadManager",
						"Total deleted files: " + ((TwsFolderCache) lfStatus).getDeletedEntries().size());
			}
		}

		Logger2.log(10000, "ClientThreadManager", "Processing " + actual);

		// Ask the server for the list of files to handle in this folder
		String path;
		String actualBackDir;

		FileListRequest idr = new FileListRequest(profile.getJobNumber());
		if (profile.isDeleteOrphans())
			idr.addFlag(1);
		if (profile.isExtendedListing())
			idr.addFlag(2);

		// Let the request map virtual paths
		if (isNameDefinitelyVirtual && FileUtils2.isAccessible(new File(actual))) {
			idr.setPathMapper(this);
		}

		actualBackDir = profile.getLocalFolder().getAbsolutePath();
		path = relativeFolderPath(name, actualBackDir);

		idr.setLocalFileStatus(lfStatus);
		idr.setProgressViewer(progressViewer);
		idr.setUserName(profile.getUid());
		idr.setPassword(profile.getPassword());
		idr.setProfileName(profile.getProfileName());
		idr.setSelectionFilter(profile.getSelectionFilter() == null ? "" : profile.getSelectionFilter());
		idr.setRelativePath(path);
		idr.setExcludeList(profile.getExcludeList());
		idr.setJobNumber(profile.getJobNumber());
		idr.setServerPath(profile.getServerPath());
		idr.setStartingFolder(profile.getStartingFolder().getAbsolutePath());
		idr.setOptionFlags(profile.getOptionFlags());

		int waitMinutes = ClientConfig.getInstance().getDirListingWaitMinutes();

		HttpURLConnection cnn = null;
		HttpClient client = new HttpClient();
		// The configured wait is in minutes and is converted to milliseconds for the read timeout.
		cnn = client.openConnection(profile.getServerUrl(), 1, waitMinutes * 60000);
		OutputStream os = cnn.getOutputStream();
		idr.writeTo(os);

		InputStream is = null;
		try {
			is = cnn.getInputStream();
		} catch (SocketTimeoutException e) {
			Logger2.log(40000, this,
					"Client is configured to wait for " + waitMinutes
							+ " minutes before timing out while waiting for a directory listing from the server. Consider increasing the value for numMinutesToWaitForDirListing in ClientConfig.xml.");
			throw e;
		}

		ServerResponse handler = ServerResponse.read(is, null);

		os.close();
		is.close();

		// Read after the request was written, since the client file count is filled in while the
		// request is written out.
		int fileCountBeforeBackup = idr.getClientFileCount();

		if (handler == null) {
			Logger2.log(40000, this, "Invalid protocol number. Server response is null.", new Throwable());
		} else if (handler.getType() == 1) {
			ErrorResponse ferror = (ErrorResponse) handler;

			processor.log(3, ferror.getMessage());

			// if this is a fatal error, we should indicate that
			if (ferror.getSeverity() == 3) {
				processor.reportError(ferror.getMessage());
				aborted = false;
			}

			// Nothing has been modified because of this error. Remove the
			// cache.
			lfStatus.deleteCacheFile();

			Logger2.log(40000, this, "Server returned an error. " + ferror.getMessage());
		} else if (handler.getType() == 23) {
			FileListResponse fileListHolder = (FileListResponse) handler;

			List<FileHolder> list = fileListHolder.getFiles();

			int countOfFilesUnBackuped = 0;
			// The server returns fewer entries than the client has files. The difference is
			// counted as files that already match the server.
			if (list.size() < fileCountBeforeBackup) {
				countOfFilesUnBackuped = fileCountBeforeBackup - list.size();

				Logger2.log(10000, "ClientThreadManager",
						"Matching file count: " + countOfFilesUnBackuped);

				// At least these many files were already on the server
				// Report it on processor
				processor.addProgress(countOfFilesUnBackuped, true);
				ClientLog.getInstance().addCheckedFiles(countOfFilesUnBackuped);
			}

			boolean addedRenamedFile = false;
			int totalFilesOnServer = list.size();

			// The error count is reset for each folder. handleItem may still increase it from pool
			// threads until waitForCompletion returns.
			errorCount = 0;

			for (int i = 0; i < list.size(); i++) {
				if (processor.isAborted() || processor.isStopRequested()) {
					// Processing was aborted for this backup / restore / journal
					break;
				}

				String filename;
				if (idr.getRelativePath() != null && idr.getRelativePath().length() > 0)
					filename = idr.getRelativePath() + FileUtils2.SEPARATOR + list.get(i).getName();
				else
					filename = list.get(i).getName();

				// Server-supplied names are resolved against the backup folder. Any entry that
				// escapes it is ignored before it is renamed, created or processed.
				if (!isInsideFolder(profile.getLocalFolder(), new File(profile.getLocalFolder(), filename))) {
					Logger2.log(30000, this, "The server sent an entry outside the backup folder. Ignoring ["
							+ filename + "]");
					continue;
				}

				list.get(i).setFileName(filename);

				// A trailing separator marks a folder entry. Status 5 creates the folder locally
				// and queues it for processing next. Status 4 is processed like a file.
				if (filename.endsWith("/") || filename.endsWith("\\")) {
					FileHolder oneFileH = list.get(i);
					Logger2.log(10000, "ClientThreadManager", oneFileH.toString());
					if (oneFileH.getAction() == 5) {
						File newFolder = new File(profile.getLocalFolder(), filename);

						// Create a directory on the client side, even when
						// there are no files in side it
						if (!newFolder.exists())
							newFolder.mkdirs();

						newFoldersOnServer.push(newFolder.getAbsolutePath());
						incrementFolderCount();
						addedRenamedFile = true; // need to rebuild cache file for such a case
					} else if (oneFileH.getAction() == 4) {
						processOneFile(list.get(i), false);
					}
				} else {
					boolean forceSingleThread = false;

					if (forceSingleThreadThis && list.get(i).getAction() == 2)
						forceSingleThread = true;

					if (list.get(i).getAction() == 6
							|| list.get(i).getAction() == 5)
						addedRenamedFile = true; // need to rebuild cache file for such a case

					// Status 3 entries reduce the expected server total. If none remain, an empty
					// folder can be deleted below.
					if (list.get(i).getAction() == 3)
						totalFilesOnServer = totalFilesOnServer - 1; // one file deleted

					processOneFile(list.get(i), forceSingleThread);
				}
			} // for files end

			// No files left for this folder on the server
			if (totalFilesOnServer == 0 && fileListHolder.getFolderState() == 2
					&& profile.getBackupMode() == 2 && profile.isDeleteOrphans()) {
				FileUtils.deleteFolder(new File(actual));

				Logger2.log(10000, "ClientThreadManager",
						"Deleting " + actual + " from the client machine");
			}

			if (list.size() + countOfFilesUnBackuped < fileCountBeforeBackup) {
				int noOfDeletedFiles = fileCountBeforeBackup - (list.size() + countOfFilesUnBackuped);
				ClientLog.getInstance().addCheckedFiles(noOfDeletedFiles);

				Logger2.log(10000, "ClientThreadManager",
						"New file count on server: " + noOfDeletedFiles);
			}

			if (threadPool != null) {
				// Blocks until every queued file in this folder is handled, so the cache rebuild
				// and the stale check below see final results. The limit is 20 days in
				// milliseconds.
				threadPool.waitForCompletion((long) 1000 * 60 * 60 * 24 * 20); // 20 days
			}

			if (lfStatus.getCacheType() == 2) {
				// addedRenamedFile will be true if files or folders were added or deleted
				if (addedRenamedFile || ((TwsFolderCache) lfStatus).getDeletedEntries().size() > 0) {
					Logger2.log(20000, this, "Rebuilding client cache");
					lfStatus.rebuildCache();
				}
			}

			if (errorCount > 0 && lfStatus.getCacheType() == 1) {
				Logger2.log(10000, "ClientThreadManager", "Total error count: " + errorCount);
			}

			// if the file count on the local disk does not match with
			// the file count on the server, delete the local file
			// cache
			if (lfStatus.getCacheType() == 1
					&& isLocalCacheStale(lfStatus, path)) {
				Logger2.log(10000, "ClientThreadManager", "Removing cache file for " + path
						+ ". Local file count does not match with server.");
				lfStatus.deleteCacheFile();
			}

			if (this.profile.getOptions().isFolderReportEnabled())
				processor.deleteFilesInFolder(actual, profile);
		}

	}

	private synchronized void incrementFolderCount() {
		folderCount++;
	}

	// Tests whether the target resolves to the base folder or a location below it
	private static boolean isInsideFolder(File base, File target) {
		// Both paths are made absolute and normalised before the comparison, so ".." segments are
		// resolved. startsWith compares whole path elements, not characters, so "/a/bc" is not
		// inside "/a/b".
		java.nio.file.Path basePath = base.toPath().toAbsolutePath().normalize();
		java.nio.file.Path targetPath = target.toPath().toAbsolutePath().normalize();
		return targetPath.startsWith(basePath);
	}

	/**
	 * Processes one file. Called either directly or by the thread queue.
	 */
	@Override
	public final void handleItem(QueueItem data) {

		// Work run in a pool thread other than the queue's own thread is counted in the
		// processor's thread count and uncounted at the end.
		if (!data.getThreadName().equals(Thread.currentThread().getName())) {
			// Not handled by the queue's own thread
			Logger2.log(10000, "ClientThreadManager", "Incrementing thread count.");
			processor.incrementThreadCount();
		}

		ThreadDataHolder threadData = (ThreadDataHolder) data;

		int processed = 1;

		try {
			processed = processor.processDataHolder(threadData.getProfile(), threadData.getFileHolder());
		} catch (Exception e) {
			Logger2.log(40000, this, "CTM Error: " + e.getMessage(), e);
			// An exception counts as failure code 3. Any positive result removes the cache entry
			// for that file and adds to errorCount.
			processed = 3;
		}

		if (processed > 0) {
			Logger2.log(10000, "ClientThreadManager", "Backup aborted. Removing cache file");

			// Remove the cache file for this file
			File lastFileHandled = new File(threadData.getProfile().getLocalFolder(),
					threadData.getFileHolder().getName());
			String profileName = threadData.getProfile().getProfileName();
			String dirOnServer = threadData.getProfile().getServerPath();

			FolderCache.deleteCacheFor(lastFileHandled, profileName, dirOnServer);

			// Pool threads count their failures at the same time
			synchronized (this) {
				errorCount++;
			}
		}

		if (!data.getThreadName().equals(Thread.currentThread().getName())) {
			// Not handled by the queue's own thread
			Logger2.log(10000, "ClientThreadManager", "Decrementing thread count.");
			processor.decrementThreadCount();
		}
	}

	/**
	 * Read each folder one by one from the list contained in the tempListFile
	 * member and process it. New folders reported by the server are processed
	 * before the next entry of the list is read.
	 * 
	 * @throws CodedException
	 */
	private void processFileList() throws IOException, CodedException {

		String name = null;
		int folderCountRead = 0;

		// If backup has been aborted at this point, stop.
		if (processor.isAborted()) {
			return;
		}

		LinkedList<String> newFoldersOnServer = new LinkedList<String>();

		// Waits until at least one folder record exists or the listing has finished, so the first
		// read does not hit end-of-file on a file that is still being written.
		waitForFolderCount(0);

		DataInputStream din = new DataInputStream(new FileInputStream(tempListFile));

		// Keep processing each entry until
		// A) The processing has been aborted or stopped
		// B) There are no more records to process
		// C) The next record cannot be read
		boolean isNameVirtual = false;
		Set<String> recentlyDeletedFolderFromClient = new HashSet<String>();
		while (!aborted && !processor.isAborted()) { // read a single entry for processing
			if (processor.isStopRequested()) { // stop process right away
				aborted = true;
				break;
			}

			int fileCount = 0, folderCount = 0, bigFileCount = 0;

			isNameVirtual = false;

			// Read a folder name. If there is none, break from the loop.
			if (newFoldersOnServer.size() > 0)
				name = newFoldersOnServer.pop();
			else {
				try {
					name = din.readUTF();
					fileCount = din.readInt();
					folderCount = din.readInt();
					bigFileCount = din.readInt(); // large files

					isNameVirtual = true;
				} catch (IOException e) {
					Logger2.log(10000, "ClientThreadManager",
							"Unable to read next folder name from " + tempListFile.getAbsolutePath()
									+ ". Total folders read: " + folderCountRead
									+ ". Total folder count: " + this.folderCount + ". ERROR: "
									+ e.getMessage());
					// End of file or a short record ends processing. Because of this, the reader
					// has to wait for the writer through waitForFolderCount instead of relying on
					// a read to block.
					break;
				}
			}

			if (Logger2.isDebugEnabled("ClientThreadManager"))
				Logger2.log(10000, "ClientThreadManager",
						"Processing folder name: " + name + ", File: " + fileCount + ", Folders: " + folderCount);

			folderCountRead++;

			try {
				boolean forceSingleThread = false;

				if (ClientConfig.getInstance().isSingleThreadForLargeFiles() && bigFileCount > 2
						|| this.profile.isSingleThreadForced())
					forceSingleThread = true;

				if (Logger2.isDebugEnabled("ClientThreadManager")) {
					if (forceSingleThread)
						Logger2.log(10000, "ClientThreadManager", "Forcing single thread");
					else
						Logger2.log(10000, "ClientThreadManager", "Will use up to "
								+ ClientConfig.getInstance().getThreadCount()
								+ " threads. Total CPU: " + Runtime.getRuntime().availableProcessors());
				}

				processFolder(name, isNameVirtual, newFoldersOnServer, processor.isLocalCacheForced(),
						recentlyDeletedFolderFromClient, forceSingleThread);
			} catch (IOException ex) {
				BackupRunner.notifyIoError();
				processor.folderFailed(name, this.profile);
				Logger2.log(40000, this, "Unable to backup " + name + ". "
						+ ex.getMessage(), ex);
			} catch (Throwable serr) {
				processor.folderFailed(name, this.profile);
				Logger2.log(40000, this, "Unable to backup " + name + ". "
						+ serr.getMessage(), serr);
			}

			if (aborted) {
				break;
			}

			// All folder records written so far have been read
			if (folderCountRead >= this.folderCount) {
				if (finished) { // all folders have been listed
					break;
				}

				waitForFolderCount(folderCountRead); // wait for additional folders
			}
		} // end of while loop

		din.close();
	}

	/**
	 * Counts the files under a folder and writes a record for the folder and each
	 * of its sub-folders to the output stream.
	 * 
	 * @return The number of files under a folder, excluding folders
	 */
	final int countAndWriteFiles(DataOutputStream dos, File file, boolean first) {
		int totalFiles = 0;

		if (file == null || dos == null)
			return 0;

		String fullFileName = file.getAbsolutePath();

		fullFileName = toActualPath(fullFileName);

		if (first)
			Logger2.log(10000, "ClientThreadManager", "Listing files for: " + file.getAbsolutePath());

		// toActualPath returns null when mapping fails, and such an entry is left out of the
		// listing.
		if (fullFileName == null)
			return 0; // not accepted

		// Skip paths that are in the exclude list
		if (excludeList == null)
			Logger2.log(40000, this, "Exclude list is NULL.");

		if (excludeList != null) {
			if (excludeList.contains(fullFileName))
				return 0; // Exclude list contained the file name, ignore it
		}

		File fileOnDisk = new File(fullFileName);

		// Avoid recursion because of symbolic links and Junction points
		boolean followSymbolicLink = ClientConfig.getInstance().isFollowSymbolicLinks();
		// Links and junctions are skipped unless following them is configured. Following them
		// could list the same tree again or loop.
		if (!followSymbolicLink && (linkChecker.isSymbolicLink(fileOnDisk) || linkChecker.isJunction(fileOnDisk))) {
			Logger2.log(20000, this,
					file.getAbsolutePath()
							+ " is a symbolic link or Junction point. Skipping it.");
			return 0;
		}

		// Apply the user's selection filter
		if (selectionFilter != null && selectionFilter.trim().length() > 0) {
			PatternFilter userSpecifiedAdvancedFilter = new FileFilterBuilder().build(selectionFilter, 2);

			if (!userSpecifiedAdvancedFilter.accept(fileOnDisk, "")) {
				Logger2.log(10000, "ClientThreadManager", "Skipping " + fileOnDisk.getAbsolutePath()
						+ ". Selection filter specified. SelFilter: " + selectionFilter);
				return 0;
			}
		}

		if (processor.isAborted()) {
			return 0; // Processing was aborted for this backup / restore / journal
		}

		// If the file is a folder then process the folder
		if (file.isDirectory() || profile.isVersionFolderSelected()) {
			File dirEntries[] = null;

			// With a version folder every level is listed from the actual folder (the shadow copy),
			// not from the virtual path in file.
			if (this.profile.isVersionFolderSelected()) {
				dirEntries = new File(fullFileName).listFiles();
			} else
				dirEntries = file.listFiles();

			if (dirEntries == null) {
				// An error occurred during the directory listing
				Logger2.log(30000, this, "Unable to fetch files/folders for "
						+ file.getAbsolutePath()
						+ ". This path will be ignored.");
				BackupLogEntry errorHolder = new BackupLogEntry(
						file.getAbsolutePath(), 6, 0L);
				errorHolder.write(profile.getLogWriter(), processor.getTransferStats());
				return 0;
			}

			int fileCount = 0, folderCount = 0, bigFileCount = 0;

			for (int i = 0; i < dirEntries.length; i++) {
				if (dirEntries[i].isDirectory()) {
					folderCount++;

					File tmp = dirEntries[i];

					// Subfolders listed from the actual folder are converted back to virtual paths,
					// so every written record is a virtual path.
					if (profile.isVersionFolderSelected())
						tmp = new File(toVirtualPath(dirEntries[i].getAbsolutePath()));

					totalFiles += countAndWriteFiles(dos, tmp, false);

					ClientLog.getInstance().folderListed();
				} else {
					// Files above 50 MiB (52428800 bytes) count as large. processFileList forces a
					// single thread when a folder has more than two of them and that option is on.
					if (dirEntries[i].length() > 1024 * 1024 * 50) // 50 mb
						bigFileCount++;

					this.fileCount++;
					fileCount++;
					totalFiles++;

					ClientLog.getInstance().fileListed();
				}
			}

			if (Logger2.isDebugEnabled("ClientThreadManager"))
				Logger2.log(10000, "ClientThreadManager", "Writing: " + file.getAbsolutePath() + " - FileC: "
						+ fileCount + ", FolderC: " + folderCount);

			// Record this folder and number of files/directories listing
			writeFolderRecord(dos, file, fileCount, folderCount, bigFileCount);
			return totalFiles;
		} else
			Logger2.log(30000, this, "" + file.getAbsolutePath() + " is NOT a directory.");

		return totalFiles;
	}

	/**
	 * This methods sleeps for a second at a time until the folder count exceeds
	 * the given value, the listing is finished or processing is aborted. The
	 * number of iterations is read from the max.dir.wait.iteration system
	 * property.
	 * 
	 * @param folderCountTarget
	 *            Number of folders the client will wait for
	 */
	private void waitForFolderCount(int folderCountTarget) {
		int waitTime = 0;
		int maxTime = Integer.parseInt(System.getProperty("max.dir.wait.iteration", "1000"));

		// Each pass sleeps about one second. With the default of 1000 passes, the wait is roughly
		// 1000 seconds before giving up.
		for (int i = 0; i < maxTime; i++, waitTime++) {
			if (finished)
				break; // every folder has been listed
			if (this.processor.isAborted())
				break; // Backup or process has completed. Do not go on waiting for the thread
			else if (folderCount > folderCountTarget)
			{
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				Logger2.log(40000, this, ie.getMessage(), ie);
			}
		}
		if (waitTime >= maxTime) {
			Logger2.log(30000, this, "Waited about " + maxTime + " seconds to read folder. Giving up. " +
					"Consider increasing the value of max.dir.wait.iteration parameter to wait longer.");
		}
	}

	/**
	 * Write folder records, optionally recursively, to the data output stream. A
	 * record contains the name of the folder, the number of files, the number of
	 * folders and the number of large files.
	 * 
	 * @param dout
	 * @param selectedFolder
	 * @param recursive
	 * @param level
	 */
	private void writeFolderEntries(DataOutputStream dout,
			File selectedFolder, boolean recursive, int level) throws CodedException {
		Logger2.log(10000, "ClientThreadManager", "Fetching files for "
				+ selectedFolder.getAbsolutePath());

		// create this folder on the client side
		if (!selectedFolder.exists() && (profile.getBackupMode() == 2
						|| profile.getBackupMode() == 1))
			selectedFolder.mkdirs();

		File dirEntries[] = selectedFolder.listFiles();

		if (dirEntries == null) {
			// An error occurred during the directory listing
			throw new CodedException("Unable to fetch files/folders for "
					+ selectedFolder.getAbsolutePath() + ". This path will be ignored.", 100);
		}

		Logger2.log(10000, "ClientThreadManager", "Total files/folders found: "
				+ dirEntries.length);

		int fileCount = 0;
		int folderCount = 0;
		int bigFileCount = 0;

		for (int i = 0; i < dirEntries.length; i++) {
			if (dirEntries[i].isDirectory()) {
				folderCount++;
				if (recursive)
					writeFolderEntries(dout, dirEntries[i], recursive,
							level + 1);
			} else {
				this.fileCount++;
				fileCount++;
				if (dirEntries[i].length() > 52428800L) // 50 mb
					bigFileCount++;
			}
		}

		Logger2.log(10000, "ClientThreadManager", "Total files: " + this.fileCount);
		// Same record layout as countAndWriteFiles. With recursion, child folders are written
		// before their parent.
		writeFolderRecord(dout, selectedFolder, fileCount, folderCount, bigFileCount);
	}

	private void writeFolderRecord(DataOutputStream dout, File file, int fileCount,
			int folderCount, int bigFileCount) {
		try {
			if (Logger2.isDebugEnabled("ClientThreadManager"))
				Logger2.log(10000, "ClientThreadManager", "Writing: " + file.getAbsolutePath() + ", Files: "
						+ fileCount + ", Folders: " + folderCount);

			// Record layout read back by processFileList: UTF absolute path, then file count,
			// folder count and large-file count as ints. Changing the order or types here breaks
			// the reader, which reads the four fields in this sequence.
			dout.writeUTF(file.getAbsolutePath());
			dout.writeInt(fileCount);
			dout.writeInt(folderCount);
			dout.writeInt(bigFileCount);

			// The folder count is raised only after the record has been written, so a reader that
			// sees folderCount at N can read N complete records from the list file.
			incrementFolderCount();

			// Flushing makes the record visible to the reader of the same file, which may be
			// reading while the listing thread is still writing.
			dout.flush();
		} catch (IOException e) {
			Logger2.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * A holder class that holds the profile and the file to process for one
	 * thread.
	 */
	class ThreadDataHolder extends QueueItem {
		private BackupDataHolder profile;
		private FileHolder fileHolder;

		public BackupDataHolder getProfile() {
			return profile;
		}
		public FileHolder getFileHolder() {
			return fileHolder;
		}
		public void setProfile(BackupDataHolder bdDataHolderFor1Thread) {
			this.profile = bdDataHolderFor1Thread;
		}
		public void setFileHolder(FileHolder oneFileHolderS2C) {
			this.fileHolder = oneFileHolderS2C;
		}
	}
}

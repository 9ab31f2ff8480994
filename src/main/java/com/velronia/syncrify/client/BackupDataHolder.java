package com.velronia.syncrify.client;

import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

/**
 * Everything one top-level folder job needs: the server, the credentials, the folders and the
 * run's log. BackupRunner fills it and ClientThreadManager walks the folder with it. The getters
 * return the objects given to the constructor (the folders are compared by reference).
 */
public final class BackupDataHolder {

	/**
	 * Everything given to the constructor is final. Only the selection, threading, checksum and
	 * request fields below can change afterwards.
	 */
	private final int serverVersion;
	private final Profile profile;
	private final int jobNumber;
	private final boolean tryToCompress;
	private final String uid;
	private final String password;
	private final String profileName;
	private final File localFolder;
	private final String remoteServer;
	private final String serverUrl;
	private final String serverPath;
	private final List<String> excludeList;
	private final DataOutputStream logWriter;
	private final String encryptionKey;
	private final String selectionFilter;
	private final File startingFolder;
	private final boolean extendedListing;
	private final boolean deleteOrphans;
	/**
	 * direction and backupMode are stored without range checks, so values outside 0 to 2 pass
	 * through unchanged.
	 */
	private final int direction;
	private final int backupMode;
	private final boolean versionFolderSelected;
	private final BackupOptions options;

	/**
	 * These start at Java defaults: no single file, not recursive, no forced single thread, no
	 * checksum, result 0, no flags and no request info.
	 */
	private File singleFile;
	private boolean recursive;
	private boolean singleThreadForced;
	private String md5;
	private int result;
	private int filterOptions;
	private int optionFlags;
	private String requestInfo;

	/**
	 * @param serverVersion the server's build number
	 * @param profile the profile being run
	 * @param jobNumber the server's job number
	 * @param tryToCompress compress uploads
	 * @param uid user id
	 * @param password password
	 * @param profileName profile name
	 * @param localFolder the folder actually read (the VSS shadow copy when VSS is used)
	 * @param remoteServer plain server URL; callers add /app
	 * @param serverUrl URL of the binary operations (&lt;server&gt;/app?operation=br)
	 * @param serverPath destination path on the server
	 * @param excludeList excluded absolute paths, may be null
	 * @param logWriter the run's log (BackupLogEntry records), may be null
	 * @param encryptionKey encryption password, blank for none
	 * @param selectionFilter selection pattern for FileFilterBuilder, may be null
	 * @param startingFolder the original folder, used for reporting and as the walk's start
	 * @param extendedListing asks the server for the extended folder listing
	 * @param deleteOrphans delete what exists on one side only
	 * @param labelStart start of the folder label; no caller reads it back
	 * @param direction 0 client to server, 1 two-way, 2 server to client
	 * @param backupMode backup type (0 local cache allowed, 2 whole file / server cache)
	 * @param versionFolderSelected the local folder is a shadow copy of a root folder, which is
	 *            listed even though it is not seen as a directory
	 */
	public BackupDataHolder(int serverVersion, Profile profile, int jobNumber, boolean tryToCompress, String uid,
			String password, String profileName, File localFolder, String remoteServer, String serverUrl,
			String serverPath, List<String> excludeList, DataOutputStream logWriter, String encryptionKey,
			String selectionFilter, File startingFolder, boolean extendedListing, boolean deleteOrphans,
			int labelStart, int direction, int backupMode, boolean versionFolderSelected) {
		// profile and startingFolder must not be null, because building the options dereferences
		// both. Every other argument is stored as given, nulls included.
		this.serverVersion = serverVersion;
		this.profile = profile;
		this.jobNumber = jobNumber;
		this.tryToCompress = tryToCompress;
		this.uid = uid;
		this.password = password;
		this.profileName = profileName;
		this.localFolder = localFolder;
		this.remoteServer = remoteServer;
		this.serverUrl = serverUrl;
		this.serverPath = serverPath;
		// Stored by reference, not copied: later changes to the caller's list, or closing its log
		// stream, affect this job.
		this.excludeList = excludeList;
		this.logWriter = logWriter;
		this.encryptionKey = encryptionKey;
		this.selectionFilter = selectionFilter;
		// startingFolder, not localFolder, keys the server cache. For C:\Data read through a
		// shadow copy the key is still C:\Data, so shadow and direct runs share it.
		this.startingFolder = startingFolder;
		this.extendedListing = extendedListing;
		this.deleteOrphans = deleteOrphans;
		this.direction = direction;
		this.backupMode = backupMode;
		this.versionFolderSelected = versionFolderSelected;
		// Files are the same when their modified times differ by up to 4 seconds (as in
		// SyncriBoxApiClient.isFileUpToDate). The server cache is kept per local starting folder.
		this.options = new BackupOptions(startingFolder.getAbsolutePath(), 4000L, profile.isDeleteAfterBackup());
	}

	public int getServerVersion() {
		return serverVersion;
	}

	public Profile getProfile() {
		return profile;
	}

	public int getJobNumber() {
		return jobNumber;
	}

	public boolean isTryToCompress() {
		return tryToCompress;
	}

	public String getUid() {
		return uid;
	}

	public String getPassword() {
		return password;
	}

	public String getProfileName() {
		return profileName;
	}

	/**
	 * @return the folder actually read (the VSS shadow copy when VSS is used)
	 */
	public File getLocalFolder() {
		return localFolder;
	}

	/**
	 * @return the plain server URL
	 */
	public String getRemoteServer() {
		return remoteServer;
	}

	/**
	 * @return the URL of the binary operations
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	public String getServerPath() {
		return serverPath;
	}

	public List<String> getExcludeList() {
		return excludeList;
	}

	public DataOutputStream getLogWriter() {
		return logWriter;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public String getSelectionFilter() {
		return selectionFilter;
	}

	/**
	 * @return the original folder, used for reporting
	 */
	public File getStartingFolder() {
		return startingFolder;
	}

	public boolean isExtendedListing() {
		return extendedListing;
	}

	public boolean isDeleteOrphans() {
		return deleteOrphans;
	}

	public int getDirection() {
		return direction;
	}

	public int getBackupMode() {
		return backupMode;
	}

	public boolean isVersionFolderSelected() {
		return versionFolderSelected;
	}

	public BackupOptions getOptions() {
		// The options, delete after backup included, are fixed at construction, so a later change
		// to the profile does not reach this job.
		return options;
	}

	/**
	 * Limits the job to one entry of the folder.
	 * 
	 * @param selectedPath the selected file or folder, null for the whole folder
	 * @param recursive true to include the selected folder's subfolders
	 */
	public void addSelectedPath(File selectedPath, boolean recursive) {
		// Replaces any earlier selection: a job holds at most one selected entry, and null goes
		// back to the whole folder.
		this.singleFile = selectedPath;
		this.recursive = recursive;
	}

	/**
	 * @return the selected file or folder, null for the whole folder
	 */
	public File getSingleFile() {
		return singleFile;
	}

	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * @param singleThreadForced true to handle the files on one thread
	 */
	public void setSingleThreadForced(boolean singleThreadForced) {
		// Defaults to false, so the job may use several threads until this is set.
		this.singleThreadForced = singleThreadForced;
	}

	public boolean isSingleThreadForced() {
		return singleThreadForced;
	}

	/**
	 * @param checksum checksum of the uploaded copy
	 */
	public void setChecksum(String checksum) {
		// getMd5 returns what is stored here. The value is kept as given, with no check of its
		// format.
		this.md5 = checksum;
	}

	/**
	 * @return the checksum set by setChecksum, null when none was set
	 */
	public String getMd5() {
		return md5;
	}

	/**
	 * @return the job's result, 0 = no error (no caller records another)
	 */
	public int getResult() {
		return result;
	}

	/**
	 * @return option flags of the selection filter, 0 = none (no caller sets any)
	 */
	public int getFilterOptions() {
		return filterOptions;
	}

	/**
	 * @return option flags of the folder list request, 0 = none (no caller sets any)
	 */
	public int getOptionFlags() {
		return optionFlags;
	}

	/**
	 * @return extra information sent with the file count, null = none (no caller sets any)
	 */
	public String getRequestInfo() {
		return requestInfo;
	}
}

package com.velronia.syncrify.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.FileVersion;

/**
 * A local file as the server knows it: the profile and server it is backed up to and, when it lies
 * in one of the profile's top-level folders, that folder's server path, last backup time and the
 * file's path relative to the profile (see SyncriBoxApiClient.createFileInfo).
 */
public final class FileInfo {
	
	/**
	 * Plain holder: the setters store their values as given, with no checks.
	 */
	private String serverName;
	private String profileName;
	private int version;
	private String relativePath;
	private String mountPoint;
	private long lastBackupTime;
	/**
	 * False until setTracked is called.
	 */
	private boolean tracked;
	private String md5;
	
	public FileInfo() {
		super();
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public String getRelativePath() {
		return relativePath;
	}
	
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}
	
	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}
	
	public void setLastBackupTime(long lastBackupTime) {
		this.lastBackupTime = lastBackupTime;
	}
	
	/**
	 * @param tracked true when the file lies in one of the profile's top-level folders
	 */
	public void setTracked(boolean tracked) {
		this.tracked = tracked;
	}
	
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	
	/**
	 * @return the path of the file on the server, below the profile (set with setMd5)
	 */
	public String getPath() {
		return md5;
	}
	
	/**
	 * The server's version history is not part of the operations this client and its server share,
	 * so no older versions are known and restores use the current copy.
	 * 
	 * @return the versions of this file kept on the server
	 */
	public List<FileVersion> getVersions(boolean refresh) throws IOException {
		// Returns a new, empty list on every call, so callers may change it; refresh has no
		// effect.
		return new ArrayList<FileVersion>();
	}
	
	/**
	 * @return the version to restore for the target date, null when none is known
	 */
	public static FileVersion findVersion(long targetDate, List<FileVersion> versions, int timeZoneOffset) {
		// Always null, since getVersions gives no versions to choose from.
		return null;
	}
	
	/**
	 * @return false: the server is not asked to rebuild versions (see getVersions)
	 */
	public boolean rebuildVersion(int versionId) {
		return false;
	}
	
	public void deleteVersion(int versionId) {
	}
}

package com.velronia.syncrify.client;

/**
 * A local file as the server knows it: the profile and server it is backed up to and, when it lies
 * in one of the profile's top-level folders, that folder's server path, last backup time and the
 * file's path relative to the profile (see SyncriBoxApiClient.createFileInfo).
 */
public final class FileInfo {
	
	private String serverName;
	private String profileName;
	private int version;
	private String relativePath;
	private String mountPoint;
	private long lastBackupTime;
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
}

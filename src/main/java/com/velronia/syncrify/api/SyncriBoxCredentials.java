package com.velronia.syncrify.api;

/**
 * The server URL and login a SyncriBox user signs in with.
 */
public final class SyncriBoxCredentials {
	
	private String serverUrl;
	private String uid;
	private String pwd;
	
	public SyncriBoxCredentials() {
		super();
	}
	
	public String getServerUrl() {
		return serverUrl;
	}
	
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	public String getUid() {
		return uid;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getPwd() {
		return pwd;
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	
	/** the special folders to back up as well: 1 standard, 2 drive, 4 desktop, 8 music, 16 pictures */
	private int folderBitmap;
	
	/**
	 * @return true when the server URL, the login and the password are all given
	 */
	public boolean isComplete() {
		// Empty strings count as missing, just like null. The folder bitmap plays no part here.
		return serverUrl != null && !serverUrl.isEmpty() && uid != null && !uid.isEmpty() && pwd != null && !pwd.isEmpty();
	}
	
	/**
	 * Flags add up: 4 + 16 = 20 selects desktop and pictures.
	 */
	public int getFolderBitmap() {
		return folderBitmap;
	}
	
	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, so equals(null) returns false.
		if (!(o instanceof SyncriBoxCredentials))
			return false;
		SyncriBoxCredentials other = (SyncriBoxCredentials) o;
		// Unlike isComplete, equality also compares the folder bitmap.
		return java.util.Objects.equals(serverUrl, other.serverUrl) && java.util.Objects.equals(uid, other.uid)
				&& java.util.Objects.equals(pwd, other.pwd) && folderBitmap == other.folderBitmap;
	}
}

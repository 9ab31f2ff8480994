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
}

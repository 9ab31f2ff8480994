package com.velronia.syncrify.api;

import java.io.File;

/**
 * What {@link SyncrifyAPI#synchronizeFiles} needs to synchronize one file or folder with a server
 * without a stored profile: the server and login, the local starting file, its server path and
 * filter, and the profile options it sets.
 */
public class ParameterHolder {

	/**
	 * No setter checks its argument. Server, login, file and path stay null until they are set.
	 */
	private String serverUrl;
	private String userId;
	private String password;
	private File startingFile;
	private String serverPath;
	/**
	 * Starts empty, meaning all files. Setting null replaces that default.
	 */
	private String selectionFilter = "";
	/**
	 * When never set, the direction is 0 (client to server), and compression and deletion from the
	 * server are off.
	 */
	private int direction;
	private boolean compressionEnabled;
	private boolean deleteFilesFromServer;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public File getStartingFile() {
		return startingFile;
	}

	public void setStartingFile(File startingFile) {
		this.startingFile = startingFile;
	}

	/**
	 * @return the server folder the starting file is backed up to
	 */
	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	/**
	 * @return the include filter of the folder ("" for all files)
	 */
	public String getSelectionFilter() {
		return selectionFilter;
	}

	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}

	/**
	 * @return the direction: 0 client to server, 1 two-way, 2 server to client
	 */
	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public boolean isDeleteFilesFromServer() {
		return deleteFilesFromServer;
	}

	public void setDeleteFilesFromServer(boolean deleteFilesFromServer) {
		this.deleteFilesFromServer = deleteFilesFromServer;
	}
}

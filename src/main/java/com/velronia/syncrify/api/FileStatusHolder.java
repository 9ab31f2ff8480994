/*
 * Compares one local file against the size and modification time recorded for it on the server,
 * and classifies the pair into one of the FS_ status codes. Callers set the server values through
 * setters; a server size of -1, the default, means the server has no copy. getStatus reads the
 * file system afresh on every call, and the plain, HTML and toString forms all build on it.
 * Ordering and equality use only the local file's absolute path.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.client.Messages;

import java.io.File;

import util.FileUtils2;

public class FileStatusHolder implements Comparable<FileStatusHolder> {
	/**
	 * Synchronization Status of File
	 */
	public static final int FS_INVALID = 0;
	public static final int FS_NEW_ON_CLIENT = 1;
	public static final int FS_NOT_FOUND_ON_CLIENT = 2;
	public static final int FS_NEWER_ON_SERVER = 3;
	public static final int FS_NEWER_ON_CLIENT = 4;
	public static final int FS_SIZE_MISMATCHED = 5;
	public static final int FS_FILE_MATCHED = 6;


	/**
	 * The tolerance in milliseconds comes from a system property, default 4000. A value that is
	 * not an int makes parseInt throw when the class initializes.
	 */
	private static long paddingMillis = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));	// 4 seconds buffer
	private File localFile;
	/**
	 * A value of -1 marks the file as absent on the server; getStatus and both remote getters test
	 * for it.
	 */
	private long sizeOnServer = -1;
	private long lastModifiedOnServer;
	@Override
	public int compareTo(FileStatusHolder anotherStatus) {
		// Sorts by absolute path string; a holder without a local file throws NullPointerException
		// here.
		return localFile.getAbsolutePath().compareTo(anotherStatus.localFile.getAbsolutePath());
	}
	
	@Override
	public boolean equals(Object anotherStatus) {
		if (anotherStatus instanceof FileStatusHolder) {
			return localFile.getAbsolutePath().equals(((FileStatusHolder)anotherStatus).localFile.getAbsolutePath());
		}
		
		return false;
	}
	public long getLastModifiedOnServer() {
		return lastModifiedOnServer;
	}
	public File getLocalFile() {
		return localFile;
	}
	public String getLocalFileLMD() {
		if (localFile.exists() == false){
			return "N/A";
		}
		return FileUtils2.formatDate(localFile.lastModified());
	}
	public String getLocalFileSize() {
		if (localFile.exists() == false){
			return "N/A";
		}
		return FileUtils2.formatSize(localFile.length());
	}
	
	/**
	 * The size sentinel, not the date, decides whether server data exists. A date set while size
	 * is still -1 shows as N/A.
	 */
	public String getRemoteFileLMD() {
		if (sizeOnServer == -1) {
			return "N/A";
		}else{
			return FileUtils2.formatDate(lastModifiedOnServer);
		}
	}
	
	public String getRemoteFileSize() {
		if (sizeOnServer == -1) {
			return "N/A";
		}else {
			return FileUtils2.formatSize(sizeOnServer);
		}
	}

	public long getSizeOnServer() {
		return sizeOnServer;
	}

	/**
	 * Checks run in order: no file, file missing locally, no server copy, then date, then size.
	 * With padding 4000, local 10000 and server 13000 differ by 3000, so dates match and only size
	 * is compared. Server 15000 differs by 5000 and gives FS_NEWER_ON_SERVER.
	 */
	public int getStatus() {
		if (localFile == null) {
			return FS_INVALID;	// This is invalid
		}else if (localFile.exists() == false) {
			return FS_NOT_FOUND_ON_CLIENT;
		}else if (sizeOnServer == -1) {
			return FS_NEW_ON_CLIENT;
		}else {
			// The difference must be strictly below the padding; times exactly 4000 apart count as
			// a date mismatch.
			boolean dateCompMatch = Math.abs(localFile.lastModified() - lastModifiedOnServer) < paddingMillis;
			if (dateCompMatch == false) {
				if (localFile.lastModified() < lastModifiedOnServer) {
					return FS_NEWER_ON_SERVER;	// This client file has a newer copy on the server
				}else {
					return FS_NEWER_ON_CLIENT;	// This client file is newer than the server copy
				}
			}else if (localFile.length() != sizeOnServer) {
				return FS_SIZE_MISMATCHED; // This client file size does not match
			}else {
				return FS_FILE_MATCHED; // Date and size match the server copy
			}
		}
	}

	
	
	/**
	 * FS_INVALID and any unknown code fall to the default text.
	 */
	public String getStatusString() {
		int status = getStatus();
		switch (status) {
		case FS_NEW_ON_CLIENT:
			return "File not found on server";
		case FS_NEWER_ON_CLIENT:
			return "Client has a newer copy";
		case FS_NEWER_ON_SERVER:
			return "Server has a newer copy";
		case FS_FILE_MATCHED:
			return "Matched";
		case FS_NOT_FOUND_ON_CLIENT:
			return "File not found on client";
		case FS_SIZE_MISMATCHED:
			return "Size does not match";
		default:
			return "Invalid and/or error";
		}
	}

	
	
	/**
	 * Same mapping as getStatusString, but the text is looked up in Messages by key and wrapped in
	 * a span whose CSS class names the status, with an arrow showing direction.
	 */
	public String getStatusString4Html() {
		int status = getStatus();
		switch (status) {
		case FS_NEW_ON_CLIENT:
			return "<span class='stUpload'>&raquo; " + Messages.getInstance().getString("FDS_NOT_ON_SERVER") + "</span>";
		case FS_NEWER_ON_CLIENT:
			return "<span class='stNewOnClient'>&raquo; " + Messages.getInstance().getString("FDS_CLIENT_HAS_NEW_COPY") + "</span>";
		case FS_NEWER_ON_SERVER:
			return "<span class='stNewOnServer'>&laquo; " + Messages.getInstance().getString("FDS_SERVER_HAS_NEWER_COPY") + "</span>";
		case FS_FILE_MATCHED:
			return "<span class='stMatched'>&nbsp;&nbsp;" + Messages.getInstance().getString("FDS_MATCHED") + "</span>";
		case FS_NOT_FOUND_ON_CLIENT:
			return "<span class='stRestore'>&laquo; " + Messages.getInstance().getString("FDS_NOT_FOUND_ON_CLIENT") + "</span>";
		case FS_SIZE_MISMATCHED:
			return "<span class='stSizeMismatch'>&nbsp;&nbsp;" + Messages.getInstance().getString("FDS_SIZE_NO_MATCH") + "</span>";
		default:
			return "<span class='stError'>&nbsp;&nbsp;" + Messages.getInstance().getString("FDS_INVALID_ERROR") + "</span>";
		}
	}

	public void setLastModifiedOnServer(long lastModifiedOnServer) {
		this.lastModifiedOnServer = lastModifiedOnServer;
	}

	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	public void setSizeOnServer(long sizeOnServer) {
		this.sizeOnServer = sizeOnServer;
	}

	/**
	 * Throws NullPointerException when no local file is set.
	 */
	public String toString() {
		return localFile.getAbsolutePath() + " - " + getStatusString();
	}
}

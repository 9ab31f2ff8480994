package com.velronia.syncrify.client;

import java.io.File;

/**
 * A top-level folder (or file) of a profile: its local path, the server path it is stored under,
 * its selection filter and exclude mask.
 */
public final class FolderEntry {

	/**
	 * Fields start empty rather than null; the three-argument constructor stores its arguments as
	 * given.
	 */
	private String path = "";
	private String serverPath = "";
	private String selectionFilter = "";
	private String excludeMask = "";
	private boolean ignored = false;
	private boolean excludedFromVss = false;
	private long lastBackup = 0L;

	public FolderEntry() {
		super();
	}

	public FolderEntry(String path, String serverPath, String selectionFilter) {
		this.path = path;
		this.serverPath = serverPath;
		this.selectionFilter = selectionFilter;
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getServerPath() {
		return serverPath;
	}

	public final void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public final String getSelectionFilter() {
		return selectionFilter;
	}

	public final void setIncludeFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}

	public final void setExcludeMask(String excludeMask) {
		this.excludeMask = excludeMask;
	}

	/**
	 * True for an entry that belongs to one run only (e.g. added by a plugin); it is removed from
	 * the profile's folders after the run.
	 */
	public final boolean isIgnored() {
		return ignored;
	}

	public final boolean isExcludedFromVss() {
		return excludedFromVss;
	}

	public final long getLastBackup() {
		return lastBackup;
	}

	/**
	 * True when the local path is a folder, false for a single file (or a missing path).
	 */
	public final boolean isFolder() {
		// Reads the file system on every call, so the answer changes if the path is created or
		// removed.
		return new File(path).isDirectory();
	}

	public final String getDescription() {
		String text = path + " -> " + serverPath;
		// Null is checked because both the constructor and setIncludeFilter accept null.
		if (selectionFilter != null && selectionFilter.length() > 0) {
			text = text + " [" + selectionFilter + "]";
		}
		return text;
	}

	/**
	 * The local file for a path given relative to this top-level folder ("/" separated); an empty
	 * path is the folder itself.
	 */
	public final File resolve(String relativePath) {
		// Null and empty both give the folder itself. Otherwise java.io.File joins the parts with
		// the platform separator and also accepts "/" on Windows.
		if (relativePath == null || relativePath.length() == 0) {
			return new File(path);
		}
		return new File(path, relativePath);
	}

	// The accessors below are used by Profile to read and write the profile file.

	final String getExcludeMask() {
		return excludeMask;
	}

	final void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	final void setExcludedFromVss(boolean excludedFromVss) {
		this.excludedFromVss = excludedFromVss;
	}

	final void setLastBackup(long lastBackup) {
		this.lastBackup = lastBackup;
	}
}

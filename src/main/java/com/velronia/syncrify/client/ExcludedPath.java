package com.velronia.syncrify.client;

/**
 * A file or folder of a profile that is not backed up, with the server path (target name) of the
 * top-level folder it lies in.
 */
public final class ExcludedPath {

	/**
	 * Both start empty rather than null, until a setter stores null.
	 */
	private String path = "";
	private String targetName = "";

	public ExcludedPath() {
		super();
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	/** Read when the profile is written. */
	final String getTargetName() {
		return targetName;
	}
}

package model;

/**
 * One stored version of a file on the server. The server rebuilds an old version as a copy next
 * to the file, named with getVersionPrefix(versionId) before the file name.
 */
public final class FileVersion {

	private final int versionId;

	/**
	 * @param versionId the server's number of this version
	 */
	public FileVersion(int versionId) {
		this.versionId = versionId;
	}

	public int getVersionId() {
		return versionId;
	}

	/**
	 * @return the prefix of the name the server gives a rebuilt copy of the version, e.g. "v3_"
	 *         for version 3, so "a.txt" is rebuilt as "v3_a.txt"
	 */
	public static String getVersionPrefix(int versionId) {
		// Version 3 gives "v3_", and a negative id keeps its sign, so -1 gives "v-1_".
		return "v" + versionId + "_";
	}
}

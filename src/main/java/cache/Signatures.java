package cache;

/**
 * Settings of the cache of block signatures, set once when BackupRunner is loaded.
 */
public final class Signatures {

	/** True when block signatures may be cached. */
	public static boolean enabled = false;

	/** Folder of the cached signatures. */
	public static String directory = null;

	/**
	 * Holds static settings only and is never instantiated.
	 */
	private Signatures() {
	}
}

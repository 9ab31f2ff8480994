package session;

/**
 * Kinds of status console session.
 */
public final class Level2 {

	/** A session on the status server of the client running as a service. */
	public static final int SERVICE = 1;

	/**
	 * Holds constants only and is never instantiated.
	 */
	private Level2() {
	}
}

/*
 * Checked exception with a message and an optional integer error code. The code stays 0 unless the
 * message-and-code constructor sets it.
 */
package app.error;

public final class CodedException extends Exception {
	private int errorCode;
	
	public CodedException(final String msg) {
		super(msg);
	}
	
	public CodedException(final String msg, final int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}
	
	public CodedException(final String msg, final Throwable t) {
		super(msg, t);
	}
	
	public final int getErrorCode() {
		return this.errorCode;
	}
}

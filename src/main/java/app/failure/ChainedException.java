/*
 * Unchecked exception that wraps a cause and hands every printStackTrace overload to a
 * TracePrinter built over this exception. printTrace, from TraceablePrintable, gives the plain
 * inherited trace.
 */
package app.failure;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ChainedException extends RuntimeException implements TraceablePrintable {
	private TracePrinter tracePrinter = new TracePrinter(this);
	/**
	 * The cause is held here rather than passed to Throwable, so getCause must be overridden to
	 * return it.
	 */
	private Throwable cause = null;
	
	public ChainedException(final Throwable cause) {
		this.cause = cause;
	}
	
	@Override
	public Throwable getCause() {
		return this.cause;
	}
	
	@Override
	public String getMessage() {
		// With no message of its own, the message falls back to the cause's toString, or null when
		// there is no cause.
		if (super.getMessage() != null) {
			return super.getMessage();
		}
		if (this.cause != null) {
			return this.cause.toString();
		}
		return null;
	}
	
	@Override
	public void printStackTrace() {
		this.tracePrinter.printStackTrace(System.err);
	}
	
	@Override
	public void printStackTrace(final PrintStream printStream) {
		this.tracePrinter.printStackTrace(printStream);
	}
	
	@Override
	public void printStackTrace(final PrintWriter printWriter) {
		this.tracePrinter.printStackTrace(printWriter);
	}
	
	@Override
	public final void printTrace(final PrintWriter printWriter) {
		super.printStackTrace(printWriter);
	}
}

package app.failure;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Prints the stack trace of a TraceablePrintable, whose own trace printing already follows its cause.
 */
public final class TracePrinter {
	private final TraceablePrintable printable;
	
	public TracePrinter(final TraceablePrintable printable) {
		this.printable = printable;
	}
	
	public void printStackTrace(final PrintStream printStream) {
		// The writer is flushed but not closed, so the caller's stream stays open and gets all the
		// output.
		final PrintWriter printWriter = new PrintWriter(printStream);
		printStackTrace(printWriter);
		printWriter.flush();
	}
	
	public void printStackTrace(final PrintWriter printWriter) {
		this.printable.printTrace(printWriter);
	}
}

/*
 * Lets a throwable print its own plain trace to a writer and expose its cause.
 */
package app.failure;

import java.io.PrintWriter;

public interface TraceablePrintable {
	void printTrace(final PrintWriter printWriter);
	
	Throwable getCause();
}

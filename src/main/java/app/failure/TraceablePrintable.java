package app.failure;

import java.io.PrintWriter;

public interface TraceablePrintable {
	void printTrace(final PrintWriter p0);
	
	Throwable getCause();
}

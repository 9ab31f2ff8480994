package protocol;

import java.io.DataInputStream;

import app.error.CodedException;

/**
 * Reply 1: an error. Severity 3 is fatal for the job, 2 concerns only the current file; a message
 * starting with "PleaseRetry" asks the client to send again.
 */
public class ErrorResponse extends ServerResponse {
	
	private String message;
	private int severity;
	
	ErrorResponse() {
	}
	
	@Override
	void readBody(DataInputStream input) throws CodedException {
		// Null when the server sent no message, so test for null before looking for "PleaseRetry".
		message = getField("message");
		// A missing field reads as 0, which is neither of the severities 2 or 3.
		severity = getIntField("severity");
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getSeverity() {
		return severity;
	}
}

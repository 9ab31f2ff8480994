package protocol;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import app.error.CodedException;

/**
 * Reply 14 to a restore PatchRequest: status 1 nothing to do, 2 a delta follows (payload, in
 * ChecksumUtils.writeDeltaStream form, kept in a temp file), 3 unchanged; and the last change to
 * give the restored file.
 */
public class PatchResponse extends ServerResponse {
	
	private int status;
	private long lastModified;
	private File tempFile;
	private long dataSize;
	
	PatchResponse() {
	}
	
	@Override
	void readBody(DataInputStream input) throws IOException, CodedException {
		status = getIntField("status");
		lastModified = getLongField("modified");
		// The whole rest of the body is stored before the status is looked at.
		tempFile = copyToTempFile(input);
		// Read before the delete below, so dataSize still reports the bytes received.
		dataSize = tempFile.length();
		// An empty payload leaves no file behind: getTempFile gives null and dataSize is 0.
		if (dataSize == 0) {
			tempFile.delete();
			tempFile = null;
		}
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * @return the delta received, null when the reply had none; the caller deletes it
	 */
	public File getTempFile() {
		return tempFile;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	/**
	 * @return the number of delta bytes received
	 */
	public long getDataSize() {
		return dataSize;
	}
}

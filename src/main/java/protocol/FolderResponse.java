package protocol;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import app.error.CodedException;

/**
 * Reply 10 to a FileListRequest: the entries to handle, "count" writeUTF strings (each a FileHolder
 * line) as payload, kept in a temp file for the caller to read and delete.
 */
public class FolderResponse extends ServerResponse {
	
	private int pathCount;
	private File tempFile;
	
	FolderResponse() {
	}
	
	@Override
	void readBody(DataInputStream input) throws IOException, CodedException {
		// A missing count reads as 0.
		pathCount = getIntField("count");
		// The payload is not parsed here. The file holds the raw writeUTF strings, and pathCount
		// says how many to read.
		tempFile = copyToTempFile(input);
	}
	
	public File getTempFile() {
		return tempFile;
	}
	
	public int getPathCount() {
		return pathCount;
	}
}

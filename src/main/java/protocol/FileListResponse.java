package protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.error.CodedException;

/**
 * Reply 23 to a FileListRequest: "count" writeUTF strings (each a FileHolder line) as payload, and
 * the state of the folder on the server (2 = no longer there).
 */
public class FileListResponse extends ServerResponse {
	
	private final List<FileHolder> files = new ArrayList<FileHolder>();
	private int folderState;
	
	FileListResponse() {
	}
	
	@Override
	void readBody(DataInputStream input) throws IOException, CodedException {
		// A missing field reads as 0.
		folderState = getIntField("folderState");
		int count = getIntField("count");
		// A missing count reads as 0, and the payload is then not read; a negative count reads no
		// entries.
		for (int i = 0; i < count; i++) {
			String line = input.readUTF();
			FileHolder holder = new FileHolder();
			// One bad line fails the whole reply; no entry is skipped.
			if (!holder.parse(line))
				throw new CodedException("Invalid file entry in the server reply: " + line);
			files.add(holder);
		}
	}
	
	public List<FileHolder> getFiles() {
		return files;
	}
	
	public int getFolderState() {
		return folderState;
	}
}

package protocol;

import java.io.DataInputStream;

import app.error.CodedException;

/**
 * Reply 28 to a DeletedFilesRequest: whether local files must be deleted, and the time before
 * which they count as deleted.
 */
public class DeletedFilesResponse extends ServerResponse {
	
	private boolean deletions;
	private long cutoffTime;
	
	DeletedFilesResponse() {
	}
	
	@Override
	void readBody(DataInputStream input) throws CodedException {
		// Only the exact text "true" counts; a missing field or any other value means no
		// deletions.
		deletions = "true".equals(getField("deletions"));
		// 0 when the field is missing.
		cutoffTime = getLongField("cutoff");
	}
	
	public boolean hasDeletions() {
		return deletions;
	}
	
	public long getCutoffTime() {
		return cutoffTime;
	}
}

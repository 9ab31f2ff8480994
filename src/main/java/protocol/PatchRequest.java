package protocol;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import rsync.BlockChecksum;
import rsync.ChecksumUtils;

/**
 * Patch exchange for a file the server already has. The caller writes the payload after writeTo:
 * a delta in ChecksumUtils.writeDeltaStream form (upload of changes), the appended bytes
 * (setPatchSize), or the block checksums of the local copy with writeBlocks (restore, setPaths and
 * setBlockSize; reply 14 PatchResponse).
 */
public class PatchRequest extends RequestHeader {
	
	public static final int REQUEST_CODE = 6;
	
	public PatchRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setBlockSize(int blockSize) {
		setField("blockSize", blockSize);
	}
	
	public void setChecksum(String checksum) {
		setField("checksum", checksum);
	}
	
	/**
	 * Number of appended bytes that follow the fields.
	 */
	public void setPatchSize(long patchSize) {
		// Must equal the number of bytes the caller writes after writeTo.
		setField("patchSize", patchSize);
	}
	
	/**
	 * Writes the block checksums of the file (ChecksumUtils.writeChecksums form) after the fields.
	 * 
	 * @return the checksums written, for applying the server's delta later
	 */
	public BlockChecksum[] writeBlocks(OutputStream output, File file, ChecksumUtils checksumUtils, int blockSize) throws IOException {
		// Written straight after the frame, so writeTo must have run on the same stream first.
		BlockChecksum[] blocks = checksumUtils.writeChecksums(output, file, blockSize);
		// Flushed so no checksum bytes stay buffered while the caller waits for the reply.
		output.flush();
		return blocks;
	}
}

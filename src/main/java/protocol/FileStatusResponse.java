package protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import app.error.CodedException;
import rsync.BlockChecksum;
import rsync.ChecksumUtils;

/**
 * Reply 3 (match) and 21 (status) about the server copy of a file: status 1 same, 2 absent, 3
 * changed; its length (-1 with modified -1 when absent), last change, MD5 signature, and for a
 * changed file the block size and the block checksums (payload, ChecksumUtils.writeChecksums form).
 */
public class FileStatusResponse extends ServerResponse {
	
	private int status;
	private long size;
	private long modified;
	private String signature;
	private int blockSize;
	private BlockChecksum[] blocks;
	
	FileStatusResponse() {
	}
	
	@Override
	void readBody(DataInputStream input) throws IOException, CodedException {
		status = getIntField("status");
		size = getLongField("size");
		modified = getLongField("modified");
		signature = getField("signature");
		// 0 when the field is missing, as for a file that is not changed.
		blockSize = getIntField("blockSize");
		// Reads to the end of the body; the checksums are the only payload.
		byte[] payload = input.readAllBytes();
		// An empty payload, as for the same or an absent copy, leaves blocks null.
		if (payload.length > 0)
			blocks = new ChecksumUtils().readChecksums(new ByteArrayInputStream(payload));
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * @return the length of the server copy, which is also where appended bytes start
	 */
	public long getSize() {
		return size;
	}
	
	public long getModified() {
		return modified;
	}
	
	public String getSignature() {
		return signature;
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	
	/**
	 * @return the block checksums, null when none were sent or they could not be read
	 */
	public BlockChecksum[] getBlocks() {
		return blocks;
	}
}

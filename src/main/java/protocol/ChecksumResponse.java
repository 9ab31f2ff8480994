package protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import app.error.CodedException;
import rsync.BlockChecksum;
import rsync.ChecksumUtils;

/**
 * Reply 19: the block checksums of the server copy of a file (payload, ChecksumUtils.writeChecksums
 * form) with their block size, the copy's length and last change.
 */
public class ChecksumResponse extends ServerResponse {
	
	private int blockSize;
	private long serverSize;
	private long modified;
	private BlockChecksum[] blocks;
	
	ChecksumResponse() {
	}
	
	@Override
	void readBody(DataInputStream input) throws IOException, CodedException {
		// These come from the fields already read; the payload follows them.
		blockSize = getIntField("blockSize");
		serverSize = getLongField("size");
		modified = getLongField("modified");
		// Reads the rest of the stream into memory before parsing, so the whole checksum list is
		// held at once.
		blocks = new ChecksumUtils().readChecksums(new ByteArrayInputStream(input.readAllBytes()));
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	
	/**
	 * @return the block checksums, null when they could not be read
	 */
	public BlockChecksum[] getBlocks() {
		return blocks;
	}
	
	public long getServerSize() {
		return serverSize;
	}
	
	public long getModified() {
		return modified;
	}
}

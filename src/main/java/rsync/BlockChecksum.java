package rsync;

/**
 * Weak (Adler-32) and strong (MD5) checksum of one block of a file, as written by
 * ChecksumUtils.writeChecksums and read back by ChecksumUtils.readChecksums.
 */
public final class BlockChecksum {
	
	/**
	 * Adler-32 value with the second sum in the high 16 bits.
	 */
	public int adler32;
	
	// Filled with System.arraycopy, so it is allocated here.
	public byte[] md5 = new byte[16];
}

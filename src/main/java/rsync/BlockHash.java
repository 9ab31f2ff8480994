package rsync;

/**
 * One block of the server's file, looked up by its Adler-32 value while the client's file is
 * matched. Before a match the holder is in its reset state (see ChecksumUtils.resetHolders):
 * not matched, no client position (-1), no length (0 = empty slot), client block index -2.
 */
public final class BlockHash implements Comparable<BlockHash> {
	
	/**
	 * Sort key of compareTo; isExactMatch compares it with clientBlockIndex.
	 */
	public int serverBlockIndex;
	
	public byte[] md5Digest;
	
	// True only when the block matched with no non-matching bytes in front of it.
	public boolean matched = false;
	
	// Offset of the matched block in the client's file, -1 = not found.
	public long clientFilePosition = -1;
	
	// Length of the matched data, 0 = the slot is still empty.
	public int blockLength = 0;
	
	// Non-matching client bytes that precede the matched block.
	public long danglingBytes = 0;
	
	public int clientBlockIndex = -2;
	
	/**
	 * @return true when the block was found with nothing in front of it at the same block
	 * index on the client as on the server
	 */
	public boolean isExactMatch() {
		return matched && danglingBytes == 0 && clientBlockIndex == serverBlockIndex;
	}
	
	/**
	 * Orders holders by server block index only; two holders with the same index compare equal.
	 */
	@Override
	public int compareTo(BlockHash other) {
		return Integer.compare(serverBlockIndex, other.serverBlockIndex);
	}

	/**
	 * @return true when a block of the client file matched this server block
	 */
	public boolean isMatched() {
		return matched;
	}

	/**
	 * @return true when this server block was found at a position of the client file
	 */
	public boolean isFound() {
		// Can be true while matched is false, when non-matching bytes precede the block.
		return clientFilePosition >= 0;
	}
}

package rsync;

/**
 * Receives the progress of ChecksumUtils.findMatches.
 */
public interface StatusViewer {
	/**
	 * FileSplitter passes its part count and the part just written, counted from 1.
	 */
	void updateProgress(int totalBlocks, int currentBlock);
}

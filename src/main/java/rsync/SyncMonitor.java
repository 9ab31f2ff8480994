/*
 * Keeps the progress of one file's block matching for display. The matcher calls the setters while
 * it runs, and toString, called from another thread, reads the volatile fields into a four-line
 * report separated by CRLF. Unset fields are zero or null, which the report shows as "(none)", no
 * percentage or 0 s.
 */
package rsync;

import java.io.File;

/**
 * Progress of one file being block-matched. ChecksumUtils.findMatches fills it in; the status
 * console prints toString() while the matching runs, so the fields are volatile.
 */
public final class SyncMonitor {
	
	private volatile long startTime = 0;
	
	private volatile File file = null;
	
	private volatile int blockSize = 0;
	
	private volatile int totalBlocksOnServer = 0;
	
	private volatile long danglingBytes = 0;
	
	private volatile int matchedCount = 0;
	
	private volatile long bytesRead = 0;
	
	public SyncMonitor() {
		
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	
	public void setTotalBlocksOnServer(int totalBlocksOnServer) {
		this.totalBlocksOnServer = totalBlocksOnServer;
	}
	
	public void setDanglingBytes(long danglingBytes) {
		this.danglingBytes = danglingBytes;
	}
	
	public void setMatchedCount(int matchedCount) {
		this.matchedCount = matchedCount;
	}
	
	public void setBytesRead(long bytesRead) {
		this.bytesRead = bytesRead;
	}
	
	@Override
	public String toString() {
		// Each volatile field used more than once is read once into a local, so a setter running
		// between the check and the use cannot change the value.
		File theFile = file;
		long fileLength = theFile == null ? 0 : theFile.length();
		long read = bytesRead;
		long started = startTime;
		
		// With 512 of 2048 bytes read the percentage is 512 * 100 / 2048 = 25; a length of 0 (no
		// file, or an empty or missing one) leaves it out, which avoids dividing by zero.
		return "File: " + (theFile == null ? "(none)" : theFile.getAbsolutePath()) + "\r\n" +
			"Block size: " + blockSize + ", blocks on server: " + totalBlocksOnServer + 
			", matched blocks: " + matchedCount + "\r\n" +
			"Bytes read: " + read + " of " + fileLength + 
			(fileLength > 0 ? " (" + (read * 100 / fileLength) + "%)" : "") + 
			", non-matching bytes in a row: " + danglingBytes + "\r\n" +
			"Running for: " + (started == 0 ? 0 : (System.currentTimeMillis() - started) / 1000) + " s";
	}
}

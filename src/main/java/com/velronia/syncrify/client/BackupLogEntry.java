package com.velronia.syncrify.client;

import java.io.DataOutputStream;
import java.io.IOException;

import logging.Logger2;
import util.FileUtils2;

/**
 * One entry of a run's log: a file path or a message, a status and a byte count. Statuses: 1
 * uploaded in full, 2 unchanged, 3 patched, 4 deleted, 5 restored, 6 error, 7 warning, 8 copied
 * locally.
 * <p>
 * The log file is a sequence of records, one per entry, written with a DataOutputStream:
 * {@code writeUTF(text)}, {@code writeInt(status)}, {@code writeLong(byteCount)}; it ends at the end
 * of the file. A DataInputStream reads a record back with readUTF, readInt and readLong.
 */
public final class BackupLogEntry {

	private String fileName;
	private int status;
	private long byteCount;

	public BackupLogEntry() {
		super();
	}

	/**
	 * @param fileName path of the file, or a message
	 * @param status status code
	 * @param byteCount bytes transferred
	 */
	public BackupLogEntry(String fileName, int status, long byteCount) {
		this.fileName = fileName;
		this.status = status;
		this.byteCount = byteCount;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getByteCount() {
		return byteCount;
	}

	public void setByteCount(long byteCount) {
		this.byteCount = byteCount;
	}

	/**
	 * Appends this entry to the log and counts an error (status 6) in the stats. Several worker
	 * threads share one log, so a record is written whole while holding the stream. A failed write
	 * is logged and the run goes on.
	 * 
	 * @param log the run's log; null writes no record (the entry is only logged at debug level)
	 * @param stats the run's counters, may be null
	 */
	public void write(DataOutputStream log, TransferStats stats) {
		if (stats != null && status == 6) {
			// The stats object is its own lock, so any other code updating errorCount must lock it
			// too.
			synchronized (stats) {
				stats.errorCount++;
			}
		}
		if (log == null) {
			Logger2.log(10000, this, toString());
			return;
		}
		try {
			// The three writes share one lock so that records from concurrent workers never
			// interleave. Readers depend on the exact order text, int, long.
			synchronized (log) {
				// Text over 65535 encoded bytes throws UTFDataFormatException before anything is
				// written, so no partial record is left, and the entry is logged below.
				log.writeUTF(fileName);
				log.writeInt(status);
				log.writeLong(byteCount);
			}
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to write to the backup log: " + toString() + ". " + e.getMessage());
		}
	}

	/**
	 * @return the entry as one line: status word, the path or message and, when bytes moved, the
	 *         size
	 */
	@Override
	public String toString() {
		String text;
		switch (status) {
		case 1:
			text = "Uploaded";
			break;
		case 2:
			text = "Unchanged";
			break;
		case 3:
			text = "Patched";
			break;
		case 4:
			text = "Deleted";
			break;
		case 5:
			text = "Restored";
			break;
		case 6:
			text = "Error";
			break;
		case 7:
			text = "Warning";
			break;
		case 8:
			text = "Copied";
			break;
		default:
			text = "Status " + status;
		}
		text += ": " + fileName;
		// Entries with zero bytes, such as unchanged files or messages, show no size.
		if (byteCount > 0)
			text += " (" + FileUtils2.formatSize(byteCount) + ")";
		return text;
	}
}

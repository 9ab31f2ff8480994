package com.velronia.syncrify.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import logging.Logger2;
import util.FileUtils2;

/**
 * Builds the report of a profile run from the run's log file (the BackupLogEntry records:
 * writeUTF text, writeInt status, writeLong bytes, up to the end of the file) and keeps the
 * reports of a profile in its saved log, {@code <name>.log} beside {@code <name>.profile} in the
 * data folder.
 */
public final class BackupLogBuilder {

	private static final String LOG_SUFFIX = ".log";

	private static final String CRLF = "\r\n";

	// Entry statuses (BackupLogEntry)
	private static final int STATUS_ERROR = 6;
	private static final int STATUS_WARNING = 7;

	public BackupLogBuilder() {
		super();
	}

	/**
	 * Builds the report: start, end and time taken, the result, a note when the server reported
	 * the client as not registered (licence type 0), counts of the entries by status and the bytes
	 * sent, then the entries.
	 * 
	 * @param status the run's result; negative when it failed
	 * @param logFile the run's log file; null or missing gives a report without entries
	 * @param startTime start of the run (ms)
	 * @param endTime end of the run (ms)
	 * @param listErrors list the error and warning entries even when logEnabled is off
	 * @param licenseType licence type of the job (0 not registered, -1 unknown)
	 * @param logEnabled list every entry
	 */
	public BackupLogResult buildLog(int status, File logFile, long startTime, long endTime, boolean listErrors, int licenseType, boolean logEnabled) {
		// Counts are indexed by entry status 0 to 8. A status outside that range is read but not
		// counted, though its bytes still add to the total.
		int[] counts = new int[9];
		long bytes = 0L;
		StringBuilder entries = new StringBuilder();

		if (logFile != null && logFile.exists()) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(logFile)))) {
				while (true) {
					String text;
					try {
						// Reaching the end of the file before a record starts is the normal end of
						// the log.
						text = in.readUTF();
					} catch (EOFException e) {
						break;
					}
					// An end of file inside a record escapes as an IOException. The counts read so
					// far are kept, and the report is still built.
					int entryStatus = in.readInt();
					long byteCount = in.readLong();
					if (entryStatus >= 0 && entryStatus < counts.length) {
						counts[entryStatus]++;
					}
					// Every entry's bytes are summed, so "Data sent" also covers restored and
					// copied bytes.
					bytes += byteCount;
					if (logEnabled || (listErrors && (entryStatus == STATUS_ERROR || entryStatus == STATUS_WARNING))) {
						entries.append(new BackupLogEntry(text, entryStatus, byteCount)).append(CRLF);
					}
				}
			} catch (IOException e) {
				Logger2.log(30000, this, "Unable to read the whole backup log " + logFile.getAbsolutePath() + ". " + e.getMessage());
			}
		}

		boolean errorOccurred = counts[STATUS_ERROR] > 0;
		String result;
		// A negative status reports Failed even with no error entries. Otherwise one status-6
		// entry means "with errors"; warnings never change the result.
		if (status < 0) {
			result = "Failed";
		} else if (errorOccurred) {
			result = "Completed with errors";
		} else {
			result = "Completed successfully";
		}

		StringBuilder text = new StringBuilder();
		text.append("Started:     ").append(FileUtils2.formatDate(startTime)).append(CRLF);
		text.append("Finished:    ").append(FileUtils2.formatDate(endTime)).append(CRLF);
		text.append("Time taken:  ").append(FileUtils2.formatDuration(endTime - startTime)).append(CRLF);
		text.append("Result:      ").append(result).append(CRLF);
		if (licenseType == 0) {
			text.append(Messages.getInstance().getString(Messages.getErrorKey(2))).append(CRLF);
		}
		text.append("Files:       ").append(counts[1]).append(" uploaded, ").append(counts[3]).append(" patched, ").append(counts[2]).append(" unchanged, ")
				.append(counts[4]).append(" deleted, ").append(counts[5]).append(" restored, ").append(counts[8]).append(" copied, ")
				.append(counts[STATUS_ERROR]).append(" errors, ").append(counts[STATUS_WARNING]).append(" warnings").append(CRLF);
		text.append("Data sent:   ").append(FileUtils2.formatSize(bytes)).append(CRLF);
		if (entries.length() > 0) {
			text.append(CRLF).append(entries);
		}
		return new BackupLogResult(text.toString(), errorOccurred);
	}

	/**
	 * Fills a custom report subject: {0} becomes the profile name and {1} the server URL (the
	 * placeholders of the built-in subjects).
	 */
	public String fillReportSubject(String template, String profileName, String serverUrl) {
		// Every occurrence of each placeholder is replaced. A null name or URL throws.
		return template.replace("{0}", profileName).replace("{1}", serverUrl);
	}

	/**
	 * Appends the text to the profile's saved log ({@code <name>.log} in the data folder); a
	 * failure is logged.
	 * 
	 * @param profileName the profile name, with or without Profile.FILE_SUFFIX
	 */
	public static void saveLog(String profileName, StringBuffer log) {
		String name = profileName;
		// With the suffix .profile, both "Office.profile" and "Office" save to Office.log.
		if (name.endsWith(Profile.FILE_SUFFIX)) {
			name = name.substring(0, name.length() - Profile.FILE_SUFFIX.length());
		}
		File logFile = new File(ClientRuntimeManager.getInstance().getConfigFolder(), name + LOG_SUFFIX);
		// Append mode: each report adds to the saved log instead of replacing it.
		try (OutputStream out = new FileOutputStream(logFile, true)) {
			out.write(log.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger2.log(40000, "BackupLogBuilder", "Unable to save the log of " + name + " to " + logFile.getAbsolutePath() + ". " + e.getMessage());
		}
	}
}

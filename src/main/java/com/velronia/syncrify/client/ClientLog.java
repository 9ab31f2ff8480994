package com.velronia.syncrify.client;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;
import util.FileUtils2;

/**
 * Activity log and live counters of the running job, one object per process. While logging is
 * on (setLogging) the lines written to it are kept as the job's activity log, which
 * sendToServer hands to the client's log as one block; outside a job a line goes to the client's
 * log at once. Every counter is also set in ClientState, which the status console reports.
 */
public final class ClientLog {
	
	private static final String TAG = "ActivityLog";
	
	/**
	 * Created with the class, so getInstance never returns null and needs no lock.
	 */
	private static final ClientLog instance = new ClientLog();
	
	/**
	 * Guarded by this object's lock; every method that reads or changes it is synchronized.
	 */
	private final List<String> entries = new ArrayList<String>();
	
	private boolean logging = false;
	/**
	 * Only shown in the header line of sendToServer; it stays 0 until setServerVersion is called.
	 */
	private int serverVersion = 0;
	
	private int totalFolders = 0;
	private int totalFiles = 0;
	private int processingFolderNumber = 0;
	private int processingFileNumber = 0;
	private int cachedFiles = 0;
	private int skippedFolders = 0;
	
	private ClientLog() {
	}
	
	public static ClientLog getInstance() {
		return instance;
	}
	
	/**
	 * Starts (true) or stops (false) the activity log of a job. Starting clears the counters of
	 * the previous job; stopping writes the lines not yet handed over to the client's log.
	 */
	public synchronized void setLogging(boolean logging) {
		ClientState state = ClientState.getInstance();
		// Counters and ClientState progress are cleared before logging is turned on, so the
		// console never shows the previous job's numbers under a new job. The abort request is
		// cleared too, so a stop sent between jobs does not carry over.
		if (logging) {
			entries.clear();
			totalFolders = 0;
			totalFiles = 0;
			processingFolderNumber = 0;
			processingFileNumber = 0;
			cachedFiles = 0;
			skippedFolders = 0;
			state.setTopLevelFolder("");
			state.setTopLevelFolderIndex(0);
			state.setTopLevelFolderTotal(0);
			state.setTotalFolders(0);
			state.setCountingFinished(false);
			state.setProcessingFolderNumber(0);
			state.setProcessingFolder("");
			state.setTotalFiles(0);
			state.setProcessingFileNumber(0);
			state.setProcessingFile("");
			state.setPercentDone(0);
			state.setStatusMessage("");
			state.setAbortRequested(false);
		} else {
			// Lines left in the activity log are flushed at the level write uses outside a job.
			// The counters are kept, so the console still shows the last job's totals.
			for (String entry : entries)
				Logger2.log(20000, TAG, entry);
			entries.clear();
		}
		// Set after the flush. A line written by another thread meanwhile waits for the lock and
		// then goes straight to the client's log.
		this.logging = logging;
		state.setBackupRunning(logging);
	}
	
	/**
	 * Adds a line to the activity log (to the client's log when no job is logging) and shows it
	 * as the status message.
	 */
	public synchronized void write(String line) {
		// Only kept lines get a time prefix; lines sent to the client's log at once are written as
		// given.
		if (logging)
			entries.add(FileUtils2.formatDate(System.currentTimeMillis()) + " " + line);
		else
			Logger2.log(20000, TAG, line);
		// Set even while logging, so the console always shows the latest line.
		ClientState.getInstance().setStatusMessage(line);
	}
	
	/**
	 * @return true when the activity log holds lines not yet handed over
	 */
	public synchronized boolean hasEntries() {
		return !entries.isEmpty();
	}
	
	/**
	 * Records whether the job monitor acknowledged a message about the job.
	 */
	public synchronized void setJobStatus(boolean acknowledged, int jobNumber, String userId) {
		write("The job monitor " + (acknowledged ? "acknowledged" : "did not acknowledge") + " job " + jobNumber + " of " + userId + ".");
	}
	
	/**
	 * Hands the job's activity log to the client's log as one block, headed by the job's counts.
	 * 
	 * @param keep true keeps the lines in the activity log, false clears it
	 */
	public synchronized void sendToServer(boolean keep, int jobNumber, String profileName) {
		// The header is written even when the activity log is empty.
		Logger2.log(20000, TAG, "Activity log of job " + jobNumber + ", profile " + profileName + " (server build " + serverVersion
				+ "): " + processingFolderNumber + " folder(s) processed, " + skippedFolders + " unchanged per the local cache, "
				+ processingFileNumber + " file(s) checked, " + cachedFiles + " of them unchanged per the local cache.");
		for (String entry : entries)
			Logger2.log(20000, TAG, entry);
		// With keep true, the same lines are written again by the next sendToServer or by
		// setLogging(false).
		if (!keep)
			entries.clear();
	}
	
	public synchronized void setServerVersion(int serverVersion) {
		this.serverVersion = serverVersion;
	}
	
	/**
	 * Text of what the job waits for, shown as the status message.
	 */
	public void setStatusText(String text) {
		// Not synchronized: it only writes a volatile field of ClientState.
		ClientState.getInstance().setStatusMessage(text);
	}
	
	/**
	 * Number of top-level folders of the job.
	 */
	public void setFolderCount(int count) {
		ClientState.getInstance().setTopLevelFolderTotal(count);
	}
	
	/**
	 * The top-level folder being backed up, numbered from 1.
	 */
	public void setCurrentFolder(int index, String path) {
		ClientState.getInstance().setTopLevelFolderIndex(index);
		ClientState.getInstance().setTopLevelFolder(path);
	}
	
	/**
	 * The folder being processed.
	 */
	public synchronized void setCurrentFolder(String path) {
		// Numbered from 1, since setLogging(true) sets the count to 0 and the first folder raises
		// it to 1.
		processingFolderNumber++;
		ClientState.getInstance().setProcessingFolderNumber(processingFolderNumber);
		ClientState.getInstance().setProcessingFolder(path);
	}
	
	/**
	 * The file being processed.
	 */
	public synchronized void setCurrentFile(String name) {
		ClientState.getInstance().setProcessingFile(name);
		// Every file named here counts as checked, so a caller must not count it again with
		// addCheckedFiles.
		addCheckedFiles(1);
	}
	
	/**
	 * Clears what was shown for the previous file.
	 */
	public void reset() {
		ClientState.getInstance().setStatusMessage("");
	}
	
	/**
	 * Files found unchanged by the local folder cache.
	 */
	public synchronized void addCachedFiles(int count) {
		// Only reported in the sendToServer header; it is not forwarded to ClientState.
		cachedFiles += count;
	}
	
	/**
	 * Files handled; they count towards the percentage done.
	 */
	public synchronized void addCheckedFiles(int count) {
		processingFileNumber += count;
		ClientState.getInstance().setProcessingFileNumber(processingFileNumber);
		// No percentage while totalFiles is still 0. The long product keeps 100 times a large
		// count from overflowing. The min keeps a count past the listing's total at 100: 150
		// checked of 120 listed gives 100, not 125.
		if (totalFiles > 0)
			ClientState.getInstance().setPercentDone((int) Math.min(100L, processingFileNumber * 100L / totalFiles));
	}
	
	/**
	 * A folder skipped because the local cache says it has not changed.
	 */
	public synchronized void folderSkipped() {
		skippedFolders++;
	}
	
	/**
	 * A folder found by the listing of the job's folders.
	 */
	public synchronized void folderListed() {
		totalFolders++;
		ClientState.getInstance().setTotalFolders(totalFolders);
	}
	
	/**
	 * A file found by the listing of the job's folders.
	 */
	public synchronized void fileListed() {
		// A larger total is the divisor of the next percentage, so the percent done can drop while
		// the listing is still running.
		totalFiles++;
		ClientState.getInstance().setTotalFiles(totalFiles);
	}
	
	/**
	 * @param complete true once the listing has found every folder and file
	 */
	public void setListingComplete(boolean complete) {
		ClientState.getInstance().setCountingFinished(complete);
	}
}

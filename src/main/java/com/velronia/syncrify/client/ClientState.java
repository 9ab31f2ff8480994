package com.velronia.syncrify.client;

/**
 * Run state of this client process, one object per process: when it started, the HTTP
 * requests made, the progress of the running job that the status console shows, and the abort
 * request that BackupRunner polls.
 */
public final class ClientState {
	
	/**
	 * Created with the class, so getInstance never returns null.
	 */
	private static final ClientState instance = new ClientState();
	
	/**
	 * Set once when the class loads, so it is the process's start; reset keeps it.
	 */
	private final long startTime = System.currentTimeMillis();
	
	/**
	 * Volatile so the running job sees a request made on another thread without taking a lock. The
	 * plain getters and setters rely on this.
	 */
	private volatile boolean abortRequested = false;
	/**
	 * Both counts change only in the synchronized methods below; volatile lets the getters read
	 * them without the lock.
	 */
	private volatile int httpRequestCount = 0;
	private volatile int pendingHttpRequestCount = 0;
	
	private volatile boolean backupRunning = false;
	private volatile String topLevelFolder = "";
	private volatile int topLevelFolderIndex = 0;
	private volatile int topLevelFolderTotal = 0;
	private volatile int totalFolders = 0;
	private volatile boolean countingFinished = false;
	private volatile int processingFolderNumber = 0;
	private volatile String processingFolder = "";
	private volatile int totalFiles = 0;
	private volatile int processingFileNumber = 0;
	private volatile String processingFile = "";
	private volatile int percentDone = 0;
	private volatile int workerThreadCount = 0;
	private volatile String statusMessage = "";
	
	private ClientState() {
	}
	
	public static ClientState getInstance() {
		return instance;
	}
	
	/**
	 * Clears the abort request and the progress of the job; the start time and the HTTP counts
	 * belong to the process and stay.
	 */
	public synchronized void reset() {
		// workerThreadCount is cleared only here; ClientLog.setLogging leaves it.
		abortRequested = false;
		backupRunning = false;
		topLevelFolder = "";
		topLevelFolderIndex = 0;
		topLevelFolderTotal = 0;
		totalFolders = 0;
		countingFinished = false;
		processingFolderNumber = 0;
		processingFolder = "";
		totalFiles = 0;
		processingFileNumber = 0;
		processingFile = "";
		percentDone = 0;
		workerThreadCount = 0;
		statusMessage = "";
	}
	
	/**
	 * A stop request ends the running job the way an abort does.
	 */
	public void requestStop() {
		// Sets the same flag as an abort, so the job cannot tell a stop from an abort.
		abortRequested = true;
	}
	
	public boolean isAbortRequested() {
		return abortRequested;
	}
	
	public void setAbortRequested(boolean abortRequested) {
		this.abortRequested = abortRequested;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public int getHttpRequestCount() {
		return httpRequestCount;
	}
	
	public int getPendingHttpRequestCount() {
		return pendingHttpRequestCount;
	}
	
	/** A request to the server has started; it is pending until httpRequestEnded. */
	public synchronized void httpRequestStarted() {
		// Synchronized because ++ on a volatile is a separate read and write, and two unlocked
		// threads could lose a count.
		pendingHttpRequestCount++;
	}
	
	/** A request to the server has ended, answered or not. */
	public synchronized void httpRequestEnded() {
		// Each call must pair with one httpRequestStarted, or the pending count drifts below 0.
		// The total counts only ended requests.
		pendingHttpRequestCount--;
		httpRequestCount++;
	}
	
	public boolean isBackupRunning() {
		return backupRunning;
	}
	
	public String getTopLevelFolder() {
		return topLevelFolder;
	}
	
	public int getTopLevelFolderIndex() {
		return topLevelFolderIndex;
	}
	
	public int getTopLevelFolderTotal() {
		return topLevelFolderTotal;
	}
	
	public int getTotalFolders() {
		return totalFolders;
	}
	
	public boolean isCountingFinished() {
		return countingFinished;
	}
	
	public int getProcessingFolderNumber() {
		return processingFolderNumber;
	}
	
	public String getProcessingFolder() {
		return processingFolder;
	}
	
	public int getTotalFiles() {
		return totalFiles;
	}
	
	public int getProcessingFileNumber() {
		return processingFileNumber;
	}
	
	public String getProcessingFile() {
		return processingFile;
	}
	
	public int getPercentDone() {
		return percentDone;
	}
	
	public int getWorkerThreadCount() {
		return workerThreadCount;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	// Setters of the job's progress; ClientLog forwards its counters through them.
	
	public void setBackupRunning(boolean backupRunning) {
		this.backupRunning = backupRunning;
	}
	
	public void setTopLevelFolder(String topLevelFolder) {
		this.topLevelFolder = topLevelFolder;
	}
	
	public void setTopLevelFolderIndex(int topLevelFolderIndex) {
		this.topLevelFolderIndex = topLevelFolderIndex;
	}
	
	public void setTopLevelFolderTotal(int topLevelFolderTotal) {
		this.topLevelFolderTotal = topLevelFolderTotal;
	}
	
	public void setTotalFolders(int totalFolders) {
		this.totalFolders = totalFolders;
	}
	
	public void setCountingFinished(boolean countingFinished) {
		this.countingFinished = countingFinished;
	}
	
	public void setProcessingFolderNumber(int processingFolderNumber) {
		this.processingFolderNumber = processingFolderNumber;
	}
	
	public void setProcessingFolder(String processingFolder) {
		this.processingFolder = processingFolder;
	}
	
	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}
	
	public void setProcessingFileNumber(int processingFileNumber) {
		this.processingFileNumber = processingFileNumber;
	}
	
	public void setProcessingFile(String processingFile) {
		this.processingFile = processingFile;
	}
	
	public void setPercentDone(int percentDone) {
		this.percentDone = percentDone;
	}
	
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}

package protocol;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.listener.StringHandler;
import com.velronia.syncrify.client.BackupLogEntry;
import com.velronia.syncrify.client.FolderCache;
import com.velronia.syncrify.client.PathMapper;
import logging.Logger2;

/**
 * Sends the list of one local folder so the server can say what to do with each entry (reply 23
 * FileListResponse, or 10 FolderResponse). The payload is the folder listing, one record per
 * entry up to the end of the body: writeUTF name (folders end with '/'), writeLong length (0 for
 * folders), writeLong last modified. Entries on the exclude list are left out. Without a relative
 * path (the job's whole list) the sub folders' entries are listed too, named by their path below
 * the starting folder.
 */
public class FileListRequest extends Request {
	
	public static final int REQUEST_CODE = 9;
	
	private int flags;
	private StringHandler progressViewer;
	private String relativePath;
	private String startingFolder;
	private List<String> excludeList;
	private int clientFileCount;
	private PathMapper pathMapper;
	private FolderCache localFileStatus;
	private final List<BackupLogEntry> entries = new ArrayList<BackupLogEntry>();
	
	public FileListRequest(int jobNumber) {
		// Always sent with sync token 0.
		super(jobNumber, 0L);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	/**
	 * Adds a flag to the bit set sent as "flags" (the callers use 1 and 2).
	 */
	public void addFlag(int flag) {
		// Bits add up and the field is sent again with all of them: addFlag(1) then addFlag(2)
		// sends "3".
		flags |= flag;
		setField("flags", flags);
	}
	
	/**
	 * Told how many files were listed in which folder.
	 */
	public void setProgressViewer(StringHandler progressViewer) {
		this.progressViewer = progressViewer;
	}
	
	public void setServerPath(String serverPath) {
		setField("serverPath", serverPath);
	}
	
	public void setUserName(String user) {
		setField("user", user);
	}
	
	public void setPassword(String password) {
		setField("password", password);
	}
	
	public void setProfileName(String profileName) {
		setField("profile", profileName);
	}
	
	public void setSelectionFilter(String selectionFilter) {
		setField("selectionFilter", selectionFilter);
	}
	
	/**
	 * The selection filter together with its option flags.
	 */
	public void setFilter(String selectionFilter, int optionFlags) {
		setSelectionFilter(selectionFilter);
		setOptionFlags(optionFlags);
	}
	
	/**
	 * Absolute paths left out of the listing; also sent as the fields exclude.0, exclude.1, ...
	 */
	public void setExcludeList(List<String> excludeList) {
		this.excludeList = excludeList;
		if (excludeList != null) {
			// Field indices start at 0 and follow the list order.
			for (int i = 0; i < excludeList.size(); i++)
				setField("exclude." + i, excludeList.get(i));
		}
	}
	
	public void setJobNumber(int jobNumber) {
		this.jobNumber = jobNumber;
	}
	
	/**
	 * Folder below the starting folder, '/' separators; empty for the starting folder itself.
	 */
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
		setField("relativePath", relativePath);
	}
	
	public String getRelativePath() {
		return relativePath;
	}
	
	public void setStartingFolder(String startingFolder) {
		this.startingFolder = startingFolder;
		setField("startingFolder", startingFolder);
	}
	
	public void setOptionFlags(int optionFlags) {
		setField("optionFlags", optionFlags);
	}
	
	/**
	 * Maps the listed folder, given as a virtual (version) path, to the folder actually read.
	 */
	public void setPathMapper(PathMapper pathMapper) {
		this.pathMapper = pathMapper;
	}
	
	/**
	 * Each file listed is added to this folder cache.
	 */
	public void setLocalFileStatus(FolderCache localFileStatus) {
		this.localFileStatus = localFileStatus;
	}
	
	/**
	 * @return the backup log entries collected while the list was written (folders that could not be read)
	 */
	public List<BackupLogEntry> getEntries() {
		return entries;
	}
	
	/**
	 * @return the number of files (not folders) in the listing last written
	 */
	public int getClientFileCount() {
		return clientFileCount;
	}
	
	@Override
	void writePayload(DataOutputStream output) throws IOException {
		// Reset first, so the count describes this listing even when nothing is written. A null
		// starting folder gives an empty payload and a count of 0.
		clientFileCount = 0;
		if (startingFolder == null)
			return;
		// A null path and an empty path both list the starting folder, but only null lists it
		// recursively.
		File folder = (relativePath == null || relativePath.length() == 0) ? new File(startingFolder) : new File(startingFolder, relativePath);
		if (pathMapper != null)
			folder = new File(pathMapper.toActualPath(folder.getAbsolutePath()));
		// An empty prefix keeps top-level names bare; sub folder entries come out as "a/b/c.txt".
		writeEntries(output, folder, "", relativePath == null);
		if (progressViewer != null)
			progressViewer.handleString(clientFileCount + " files listed in " + folder.getAbsolutePath());
	}
	
	/**
	 * Lists the folder's entries, their names after the prefix; with recursive also the entries of
	 * each sub folder, named by their path below the listed folder.
	 */
	private void writeEntries(DataOutputStream output, File folder, String prefix, boolean recursive) throws IOException {
		File[] children = folder.listFiles();
		// listFiles gives null when the folder cannot be read. The folder is logged and recorded
		// as a log entry, and the rest of the listing goes on.
		if (children == null) {
			Logger2.log(30000, this, "Unable to list " + folder.getAbsolutePath() + ". Its entries are left out.");
			entries.add(new BackupLogEntry(folder.getAbsolutePath(), 6, 0L));
			return;
		}
		// Sorting by File order gives the same entry order for the same folder contents.
		Arrays.sort(children);
		for (File entry : children) {
			// Matches the exact absolute path string. An excluded folder is skipped before
			// recursion, so its whole subtree is left out.
			if (excludeList != null && excludeList.contains(entry.getAbsolutePath()))
				continue;
			boolean isFolder = entry.isDirectory();
			// writeUTF takes at most 65535 encoded bytes; a longer name throws and ends the write.
			output.writeUTF(prefix + (isFolder ? entry.getName() + "/" : entry.getName()));
			// Folders always send 0, whatever File.length reports for them.
			output.writeLong(isFolder ? 0L : entry.length());
			output.writeLong(entry.lastModified());
			if (!isFolder)
				clientFileCount++;
			if (localFileStatus != null)
				localFileStatus.addToCache(entry);
			// Recursion follows the folder depth; each level adds its name and '/' to the prefix.
			if (isFolder && recursive)
				writeEntries(output, entry, prefix + entry.getName() + "/", true);
		}
	}
}

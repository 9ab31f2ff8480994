package protocol;

import java.io.DataOutputStream;
import java.io.IOException;

import app.listener.StringHandler;

/**
 * Asks whether files of a folder were deleted on the server side since the folder's last change
 * (reply 28 DeletedFilesResponse). No payload.
 */
public class DeletedFilesRequest extends Request {
	
	public static final int REQUEST_CODE = 10;
	
	private StringHandler progressViewer;
	private String relativePath;
	
	public DeletedFilesRequest(int jobNumber) {
		// Always sent with sync token 0.
		super(jobNumber, 0L);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setClientVersion(String version) {
		setField("clientVersion", version);
	}
	
	/**
	 * Told which folder is asked about when the request is written.
	 */
	public void setProgressViewer(StringHandler progressViewer) {
		this.progressViewer = progressViewer;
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
	 * Folder below the backup folder, '/' separators; empty for the backup folder itself.
	 */
	public void setRelativePath(String relativePath) {
		// Kept for the progress text and also sent as a field; null removes the field, and the
		// text then shows "/".
		this.relativePath = relativePath;
		setField("relativePath", relativePath);
	}
	
	public void setJobNumber(int jobNumber) {
		// Changes the job number written into the frame by the next writeTo.
		this.jobNumber = jobNumber;
	}
	
	public void setServerPath(String serverPath) {
		setField("serverPath", serverPath);
	}
	
	public void setStartingFolder(String startingFolder) {
		setField("startingFolder", startingFolder);
	}
	
	/**
	 * Last change of the local folder, -1 when it does not exist.
	 */
	public void setLastModified(long lastModified) {
		setField("modified", lastModified);
	}
	
	@Override
	void writePayload(DataOutputStream output) throws IOException {
		// Nothing is written after the fields. This only reports progress, so the text appears
		// when writeTo runs and not when the path is set.
		if (progressViewer != null)
			progressViewer.handleString("Checking deleted files in /" + (relativePath == null ? "" : relativePath));
	}
}

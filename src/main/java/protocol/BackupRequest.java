package protocol;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import util.FileUtils2;

/**
 * Backup of one file. Without an attachment it asks the server to match the file described by
 * setPaths (reply 3 FileStatusResponse, or 16 while the server works); with an attachment the
 * file's bytes follow the fields and the server stores them.
 */
public class BackupRequest extends RequestHeader {
	
	public static final int REQUEST_CODE = 2;
	
	private File attachment;
	
	public BackupRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	/**
	 * The file is stored under its name in serverPath.
	 */
	public void setFile(File file, String serverPath) {
		// path carries only the file name; the folder goes in serverPath.
		setField("serverPath", serverPath);
		setField("path", file.getName());
		// Milliseconds since the epoch; 0 when the file is missing or unreadable.
		setField("modified", file.lastModified());
	}
	
	public void setAttachment(File attachment) {
		this.attachment = attachment;
		setField("attachmentSize", attachment == null ? null : attachment.length());
	}
	
	public long getSyncToken() {
		// syncToken comes from the request header the constructor filled.
		return syncToken;
	}
	
	@Override
	void writePayload(DataOutputStream output) throws IOException {
		// Without an attachment, no bytes follow the fields.
		if (attachment != null)
			FileUtils2.copyFile(attachment, output);
	}
}

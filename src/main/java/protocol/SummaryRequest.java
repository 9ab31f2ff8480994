/*
 * Builds the job summary request, code 14: each setter stores one named field through the
 * inherited setField, and writePayload then writes the attachment's bytes after the fields.
 */
package protocol;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import util.FileUtils2;

/**
 * Summary of a finished job; the zipped job log follows the fields.
 */
public class SummaryRequest extends Request {
	
	public static final int REQUEST_CODE = 14;
	
	private File attachment;
	
	public SummaryRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setJobStartTime(long startTime) {
		setField("jobStart", startTime);
	}
	
	public void setProfileName(String profileName) {
		setField("profile", profileName);
	}
	
	public void setLoginEmail(String user) {
		setField("user", user);
	}
	
	public void setFileCount(int fileCount) {
		setField("files", fileCount);
	}
	
	public void setByteCount(long byteCount) {
		setField("bytes", byteCount);
	}
	
	public void setAttachment(File attachment) {
		this.attachment = attachment;
		// The size is the file's length at the time of this call; a null attachment clears the
		// file and passes null as the size.
		setField("attachmentSize", attachment == null ? null : attachment.length());
	}
	
	public void setClientVersion(String version) {
		setField("clientVersion", version);
	}
	
	@Override
	void writePayload(DataOutputStream output) throws IOException {
		// Without an attachment nothing is written after the fields.
		if (attachment != null)
			FileUtils2.copyFile(attachment, output);
	}
}

package protocol;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import util.FileUtils2;

/**
 * Counts of a finished job and the delay until the next scheduled run; the zipped job log, when
 * given, follows the fields.
 */
public class ScheduleSummaryRequest extends Request {
	
	public static final int REQUEST_CODE = 15;
	
	private File attachment;
	
	public ScheduleSummaryRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setByteCount(long byteCount) {
		setField("bytes", byteCount);
	}
	
	public void setFileCount(int fileCount) {
		setField("files", fileCount);
	}
	
	public void setErrorCount(int errorCount) {
		setField("errors", errorCount);
	}
	
	public void setAttachment(File attachment) {
		this.attachment = attachment;
		// The length is read now, so the file must not change before writeTo. A null attachment
		// removes the field and the payload together.
		setField("attachmentSize", attachment == null ? null : attachment.length());
	}
	
	public void setClientVersion(String version) {
		setField("clientVersion", version);
	}
	
	/**
	 * Milliseconds until the next run, -1 when not known.
	 */
	public void setNextRun(long delay) {
		// Milliseconds; -1 when the next run is not known.
		setField("nextRun", delay);
	}
	
	@Override
	void writePayload(DataOutputStream output) throws IOException {
		if (attachment != null)
			FileUtils2.copyFile(attachment, output);
	}
}

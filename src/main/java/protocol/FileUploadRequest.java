package protocol;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import util.FileUtils2;

/**
 * Upload of a whole file in one request, for the file the server answered "absent" to (the sync
 * token names it). The file's bytes follow the fields.
 */
public class FileUploadRequest extends Request {
	
	public static final int REQUEST_CODE = 4;
	
	private File file;
	
	public FileUploadRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setFileLength(long length) {
		// Must describe the same file as setFile, since the bytes sent are whatever the file holds
		// at writeTo.
		setField("size", length);
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	@Override
	void writePayload(DataOutputStream output) throws IOException {
		// Copies the file as it is when writeTo runs; setFile must be called before.
		FileUtils2.copyFile(file, output);
	}
}

package protocol;

/**
 * Tells the server how many files the client holds for the job. No payload.
 */
public class FileCountRequest extends Request {
	
	public static final int REQUEST_CODE = 11;
	
	public FileCountRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setTotalFiles(int totalFiles) {
		// Sent as decimal text among the fields; writeTo adds no payload.
		setField("totalFiles", totalFiles);
	}
	
	public void setRequestInfo(String requestInfo) {
		setField("requestInfo", requestInfo);
	}
}

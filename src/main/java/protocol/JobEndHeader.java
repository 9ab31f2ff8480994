package protocol;

/**
 * Ends a job on the server. No payload; any reply is accepted.
 */
public class JobEndHeader extends Request {
	
	public static final int REQUEST_CODE = 12;
	
	public JobEndHeader(int jobNumber) {
		// Always sent with sync token 0.
		super(jobNumber, 0L);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setTotalBytes(long totalBytes) {
		setField("bytes", totalBytes);
	}
	
	public void setUserEmail(String user) {
		// Sent in the "user" field, the same name the other requests use for the login.
		setField("user", user);
	}
	
	public void setProfileName(String profileName) {
		setField("profile", profileName);
	}
	
	/**
	 * 1 backup, 2 restore.
	 */
	public void setJobType(int jobType) {
		setField("jobType", jobType);
	}
}

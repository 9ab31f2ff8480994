package protocol;

/**
 * Starts a backup or restore job. The server answers 5 (TextResponse, the job settings; the job
 * number in the reply frame), 16 when it is busy with the same profile, or 1. No payload.
 */
public class BackupRequestHeader extends Request {
	
	public static final int REQUEST_CODE = 1;
	
	private int options;
	
	public BackupRequestHeader() {
		// Job number and token start at 0; the server gives the job number in its reply.
		super(0, 0L);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setTimeZoneOffset(int timeZoneOffset) {
		setField("tz", timeZoneOffset);
	}
	
	public void setUserEmail(String user) {
		setField("user", user);
	}
	
	public void setPassword(String password) {
		setField("password", password);
	}
	
	/**
	 * Sets option bit n (0 encryption, 1 backup type 2, 2 backup type 3, 3 restore, 4 direction 0,
	 * 5 direction 1, 6 delete on server, 7 selection, 8 single folder).
	 */
	public void setOption(int bit) {
		// Bits only accumulate and are never cleared. For example, setOption(3) then setOption(5)
		// gives 8 | 32 = 40. Java uses only the low 5 bits of the shift, so bit 32 sets bit 0.
		options |= 1 << bit;
		// The whole mask is sent again on each call, so the field holds every bit set so far.
		setField("options", options);
	}
	
	public int getOptions() {
		return options;
	}
	
	public void setEncryptionKeyHash(int hash) {
		setField("encHash", hash);
	}
	
	public void setProfileName(String profileName) {
		setField("profile", profileName);
	}
	
	public void setTotalTopLevelFolders(int count) {
		setField("folders", count);
	}
	
	public void setNumVersionsToKeep(int count) {
		setField("versions", count);
	}
	
	public void setClientBuild(int build) {
		setField("clientBuild", build);
	}
}

package protocol;

import java.io.File;
import java.io.IOException;

import util.FileUtils;

/**
 * Request about one file on the server: the login, the profile and the file's paths. Sent on its
 * own it asks for the status of the server copy (reply 21, FileStatusResponse); it is also the base
 * of PatchRequest and BackupRequest.
 */
public class RequestHeader extends Request {
	
	public static final int REQUEST_CODE = 3;
	
	public RequestHeader(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setPassword(String password) {
		setField("password", password);
	}
	
	public void setProfile(String profileName) {
		setField("profile", profileName);
	}
	
	public void setUid(String uid) {
		setField("user", uid);
	}
	
	public void setJobNumber(int jobNumber) {
		// Changes the job number written into the frame by the next writeTo.
		this.jobNumber = jobNumber;
	}
	
	/**
	 * Names the file on the server and describes the bytes that are sent for it.
	 * 
	 * @param serverPath - folder on the server
	 * @param topFolder - local folder the path on the server starts from
	 * @param fileOnClient - local file; its path below topFolder names the file on the server
	 * @param actualFile - the bytes for that file (an encrypted copy, a part, or the file itself)
	 * @param withSignature - also send the MD5 of actualFile
	 */
	public void setPaths(String serverPath, File topFolder, File fileOnClient, File actualFile, boolean withSignature) throws IOException {
		setField("serverPath", serverPath);
		// The path comes from fileOnClient, while size, modified and signature below come from
		// actualFile.
		setField("path", relativePath(topFolder, fileOnClient));
		setField("size", actualFile.length());
		setField("modified", actualFile.lastModified());
		// Computing the signature reads the whole file. Null removes the field, so a later call
		// without a signature drops an earlier one.
		setField("signature", withSignature ? FileUtils.computeSignature(actualFile, actualFile.length()) : null);
	}
}

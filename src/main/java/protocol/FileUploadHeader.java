package protocol;

import java.io.File;

/**
 * Asks the server for the block checksums of its copy of a file (reply 19 ChecksumResponse), so
 * the client can match the local file against it. No payload.
 */
public class FileUploadHeader extends Request {
	
	public static final int REQUEST_CODE = 5;
	
	public FileUploadHeader(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setProfile(String profileName) {
		setField("profile", profileName);
	}
	
	public void setUid(String uid) {
		setField("user", uid);
	}
	
	public void setPassword(String password) {
		setField("password", password);
	}
	
	public void setLastModified(long lastModified) {
		setField("modified", lastModified);
	}
	
	/**
	 * @param serverPath - folder on the server
	 * @param topFolder - local folder the path on the server starts from
	 * @param fileOnClient - local file; its path below topFolder names the file on the server
	 * @param uploadFrom - the bytes matched for that file (an encrypted copy or the file itself)
	 */
	public void setPaths(String serverPath, File topFolder, File fileOnClient, File uploadFrom) {
		setField("serverPath", serverPath);
		// The path comes from fileOnClient, so the name on the server stays the same when an
		// encrypted copy is matched.
		setField("path", relativePath(topFolder, fileOnClient));
		// The size is that of uploadFrom, not of fileOnClient. The last change is not sent here;
		// setLastModified sends it.
		setField("size", uploadFrom.length());
	}
}

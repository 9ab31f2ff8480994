package protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
		setField("path", relativePath(topFolder, fileOnClient));
		setField("size", actualFile.length());
		setField("modified", actualFile.lastModified());
		setField("signature", withSignature ? md5Hex(actualFile) : null);
	}
	
	private static String md5Hex(File file) throws IOException {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("MD5 is not available", e);
		}
		InputStream input = new FileInputStream(file);
		try {
			byte[] buffer = new byte[65536];
			int count;
			while ((count = input.read(buffer)) != -1)
				md5.update(buffer, 0, count);
		} finally {
			input.close();
		}
		StringBuilder hex = new StringBuilder(32);
		for (byte b : md5.digest())
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}

package util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers: checksums and file operations of the backup engine.
 */
public final class FileUtils {
	
	/**
	 * @return the 16-byte MD5 digest of the bytes
	 */
	public static byte[] computeMd5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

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
	
	/**
	 * Deletes the folder with everything in it.
	 */
	public static void deleteFolder(java.io.File folder) {
		java.io.File[] entries = folder.listFiles();
		if (entries != null) {
			for (java.io.File entry : entries) {
				if (entry.isDirectory())
					deleteFolder(entry);
				else
					entry.delete();
			}
		}
		folder.delete();
	}
	
	/**
	 * @return the MD5 of the file's content in lower-case hex
	 * @throws app.error.CodedException when the file cannot be read
	 */
	public static String computeMd5(java.io.File file) throws app.error.CodedException {
		try (java.io.InputStream in = new java.io.FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[0x10000];
			int read;
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
			return java.util.HexFormat.of().formatHex(digest.digest());
		} catch (java.io.IOException e) {
			throw new app.error.CodedException("Unable to compute the MD5 of " + file.getAbsolutePath() + ". " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

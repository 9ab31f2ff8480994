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
			// Every Java platform must provide MD5, so this is not expected.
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
		// Runs after the entries are removed, because a folder is deleted only when empty.
		folder.delete();
	}
	
	/**
	 * @return the MD5 of the file's content in lower-case hex
	 * @throws app.error.CodedException when the file cannot be read
	 */
	public static String computeMd5(java.io.File file) throws app.error.CodedException {
		try {
			// Long.MAX_VALUE reads the whole file.
			return digest(file, "MD5", Long.MAX_VALUE);
		} catch (java.io.IOException e) {
			throw new app.error.CodedException("Unable to compute the MD5 of " + file.getAbsolutePath() + ". " + e.getMessage(), e);
		}
	}
	
	/** Start of a file encrypted by cipher. */
	private static final byte[] CIPHER_MAGIC = { 'S', 'Y', 'E', '1' };
	
	/**
	 * The check is the first 8 bytes of the HMAC of a fixed text.
	 */
	private static final int KEY_CHECK_LENGTH = 8;
	
	/**
	 * One AES block; the IV is the first 16 bytes of the content's HMAC.
	 */
	private static final int IV_LENGTH = 16;
	
	/** Key material derived per password (AES key and MAC key), kept for the next files. */
	private static final java.util.Map<String, byte[]> derivedKeys = new java.util.LinkedHashMap<String, byte[]>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;
		
		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<String, byte[]> eldest) {
			// With access order (the true above), this keeps the 8 most recently used passwords.
			// get reorders the map, so every access holds its lock.
			return size() > 8;
		}
	};
	
	/**
	 * Encrypts or decrypts a file with AES-256 (CBC, PKCS5 padding) under a key derived from the
	 * password (PBKDF2 with HMAC-SHA256). The encryption is deterministic, so that the same
	 * content under the same password gives the same bytes (the server compares and patches the
	 * encrypted copies): the IV is the start of an HMAC-SHA256 of the content. The encrypted file
	 * is "SYE1", 8 bytes that check the password, the IV, then the encrypted content; decrypting
	 * checks the HMAC of the result against the IV.
	 * 
	 * @param encrypt true encrypts source into target, false decrypts it
	 * @throws CodedException code 2 when decrypting with a wrong password; code 0 when the
	 *         source is not a file encrypted this way
	 * @throws java.io.IOException when a file cannot be read or written, or the decrypted content
	 *         is damaged
	 */
	public void cipher(java.io.File source, java.io.File target, String password, boolean encrypt) throws java.io.IOException, app.error.CodedException {
		// 64 derived bytes: 0..31 are the AES key, 32..63 the MAC key.
		byte[] keys = deriveKeys(password);
		javax.crypto.spec.SecretKeySpec aesKey = new javax.crypto.spec.SecretKeySpec(keys, 0, 32, "AES");
		javax.crypto.Mac mac = newMac(keys);
		// doFinal resets the Mac, so the same instance then hashes the content.
		byte[] keyCheck = java.util.Arrays.copyOf(mac.doFinal("key check".getBytes(java.nio.charset.StandardCharsets.UTF_8)), KEY_CHECK_LENGTH);
		byte[] buffer = new byte[0x10000];
		int read;
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (encrypt) {
				try (java.io.InputStream in = new java.io.FileInputStream(source)) {
					// First pass: the HMAC of the content gives the IV. The source must not change
					// before the second pass, or decrypting reports the content as damaged.
					while ((read = in.read(buffer)) != -1)
						mac.update(buffer, 0, read);
				}
				byte[] iv = java.util.Arrays.copyOf(mac.doFinal(), IV_LENGTH);
				cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, aesKey, new javax.crypto.spec.IvParameterSpec(iv));
				try (java.io.InputStream in = new java.io.FileInputStream(source);
						java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(target))) {
					// Header of 4 + 8 + 16 = 28 bytes. PKCS5 adds 1 to 16 bytes, so 100 bytes of
					// content give 112 encrypted bytes and a 140-byte file; empty content gives 16
					// and 44.
					out.write(CIPHER_MAGIC);
					out.write(keyCheck);
					out.write(iv);
					while ((read = in.read(buffer)) != -1)
						out.write(cipher.update(buffer, 0, read));
					out.write(cipher.doFinal());
				}
				return;
			}
			try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(source)))) {
				byte[] magic = new byte[CIPHER_MAGIC.length];
				byte[] storedCheck = new byte[KEY_CHECK_LENGTH];
				byte[] iv = new byte[IV_LENGTH];
				try {
					in.readFully(magic);
					in.readFully(storedCheck);
					in.readFully(iv);
				} catch (java.io.EOFException e) {
					// Fewer than 28 bytes cannot hold the header.
					throw new app.error.CodedException(source.getAbsolutePath() + " is not an encrypted file.");
				}
				if (!java.util.Arrays.equals(magic, CIPHER_MAGIC))
					throw new app.error.CodedException(source.getAbsolutePath() + " is not an encrypted file.");
				// Checked before target is opened, so a wrong password leaves the target
				// untouched; isEqual compares in constant time.
				if (!java.security.MessageDigest.isEqual(storedCheck, keyCheck))
					throw new app.error.CodedException("The password does not decrypt " + source.getAbsolutePath() + ".", 2);
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, aesKey, new javax.crypto.spec.IvParameterSpec(iv));
				try (java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(target))) {
					while ((read = in.read(buffer)) != -1) {
						byte[] plain = cipher.update(buffer, 0, read);
						mac.update(plain);
						out.write(plain);
					}
					// doFinal checks the padding; a failure here becomes an IOException and the
					// target keeps the bytes written so far.
					byte[] plain = cipher.doFinal();
					mac.update(plain);
					out.write(plain);
				}
				// Checked after target is closed, so damaged content is already written when this
				// throws.
				if (!java.security.MessageDigest.isEqual(java.util.Arrays.copyOf(mac.doFinal(), IV_LENGTH), iv))
					throw new java.io.IOException("The decrypted content of " + source.getAbsolutePath() + " is damaged.");
			}
		} catch (java.security.GeneralSecurityException e) {
			throw new java.io.IOException("Unable to " + (encrypt ? "encrypt " : "decrypt ") + source.getAbsolutePath() + ". " + e.getMessage(), e);
		}
	}
	
	private static byte[] deriveKeys(String password) {
		synchronized (derivedKeys) {
			byte[] keys = derivedKeys.get(password);
			if (keys == null) {
				try {
					// The salt is fixed, so one password always gives the same keys, which the
					// deterministic encryption needs. 65536 iterations, 512 bits = 64 bytes.
					javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(password.toCharArray(),
							"SyncrifyClientCipher".getBytes(java.nio.charset.StandardCharsets.UTF_8), 65536, 512);
					keys = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
				} catch (java.security.GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
				derivedKeys.put(password, keys);
			}
			return keys;
		}
	}
	
	private static javax.crypto.Mac newMac(byte[] keys) {
		try {
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
			mac.init(new javax.crypto.spec.SecretKeySpec(keys, 32, 32, "HmacSHA256"));
			return mac;
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * @return the SHA-1 of the file's content in lower-case hex
	 */
	public static String checksum(java.io.File file) throws java.io.IOException {
		return digest(file, "SHA-1", Long.MAX_VALUE);
	}
	
	/**
	 * @return the MD5 of the first length bytes of the file in lower-case hex
	 */
	public static String computeSignature(java.io.File file, long length) throws java.io.IOException {
		return digest(file, "MD5", length);
	}
	
	private static String digest(java.io.File file, String algorithm, long length) throws java.io.IOException {
		try (java.io.InputStream in = new java.io.FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] buffer = new byte[0x10000];
			long left = length;
			int read;
			// Stops at length bytes or at end of file; a shorter file is hashed whole.
			while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
				digest.update(buffer, 0, read);
				left -= read;
			}
			// Lower-case hex: 32 characters for MD5, 40 for SHA-1.
			return java.util.HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * @param recursive true counts the files of the sub folders too
	 * @param filter files (and, when recursive, folders) to count; null for all
	 * @return the number of files in the folder
	 */
	public static long countFiles(java.io.File folder, boolean recursive, java.io.FileFilter filter) {
		// The filter also decides which folders are entered; createAgeFilter rejects folders, so
		// with it nothing below the folder is counted. null from listFiles means not a folder or
		// unreadable.
		java.io.File[] entries = folder.listFiles(filter);
		if (entries == null)
			return 0;
		long count = 0;
		for (java.io.File entry : entries) {
			if (entry.isDirectory()) {
				if (recursive)
					count += countFiles(entry, true, filter);
			} else {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * @param direction negative: files last modified before the time; otherwise files last
	 *        modified at or after it
	 * @return a filter that accepts files (not folders) by their modified time
	 */
	public static java.io.FileFilter createAgeFilter(final long time, final int direction) {
		// direction 0 counts as at or after.
		return file -> file.isFile() && (direction < 0 ? file.lastModified() < time : file.lastModified() >= time);
	}
	
	/**
	 * Deletes the entries of the folder (not of its sub folders) that the filter accepts.
	 */
	public static void deleteMatching(java.io.File folder, java.io.FileFilter filter) {
		java.io.File[] entries = folder.listFiles(filter);
		if (entries == null)
			return;
		for (java.io.File entry : entries) {
			// A folder accepted by the filter is deleted only when empty.
			if (!entry.delete())
				logging.Logger2.log(30000, "FileUtils", "Unable to delete " + entry.getAbsolutePath());
		}
	}
	
	/**
	 * Writes the file's bytes to the stream and flushes it (the stream stays open).
	 */
	public static void writeFileTo(java.io.File file, java.io.OutputStream out) throws java.io.IOException {
		// Files.copy does not close the stream.
		java.nio.file.Files.copy(file.toPath(), out);
		out.flush();
	}
}

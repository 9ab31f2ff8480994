package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Makes the client's temporary files in the temp folder (java.io.tmpdir), one object per
 * process.
 */
public final class TempFiles {
	
	private static final TempFiles instance = new TempFiles();
	
	private TempFiles() {
	}
	
	public static TempFiles getInstance() {
		return instance;
	}
	
	/**
	 * @return a new empty file whose name starts with the prefix and ends with ".tmp"
	 */
	public File createTempFile(String prefix) throws IOException {
		return createTempFile(prefix, false, null);
	}
	
	/**
	 * @param deleteOnExit true deletes the file when the process ends, if it is still there
	 * @param suffix end of the name; null for ".tmp"
	 * @return a new empty file whose name starts with the prefix
	 */
	public File createTempFile(String prefix, boolean deleteOnExit, String suffix) throws IOException {
		// The file is created at once under a unique name, so two calls never return the same
		// file.
		File file = Files.createTempFile(prefix, suffix).toFile();
		if (deleteOnExit)
			file.deleteOnExit();
		return file;
	}
}

package platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import util.OsUtils;

/**
 * Sets Windows file attributes (DOS system and hidden). Elsewhere the calls do nothing.
 */
public final class FileAttributes {

	/**
	 * Package-private; instances come from ByteEncoder.getFileAttributes.
	 */
	FileAttributes() {
		super();
	}

	/**
	 * Marks the file or folder as a system one (Windows then honours a folder's desktop.ini).
	 */
	public void markAsSystem(File file) throws IOException {
		setDosAttribute(file, "dos:system");
	}

	public void hide(File file) throws IOException {
		setDosAttribute(file, "dos:hidden");
	}

	private static void setDosAttribute(File file, String attribute) throws IOException {
		// Elsewhere the file is not touched. On Windows, a file system without the dos view
		// throws.
		if (OsUtils.isWindows()) {
			Files.setAttribute(file.toPath(), attribute, Boolean.TRUE);
		}
	}
}

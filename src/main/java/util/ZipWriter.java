package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files into a new zip file.
 */
public final class ZipWriter {
	
	private final ZipOutputStream zip;
	private final boolean flat;
	private boolean compression = true;
	
	/**
	 * Creates the zip file (replacing an existing file).
	 * 
	 * @param flat true names each entry by the file's name alone, false by its path (without
	 *        the root)
	 */
	public ZipWriter(String zipPath, boolean flat) throws IOException {
		// The file is created here. Until close is called it has no central directory and cannot
		// be read as a zip.
		this.zip = new ZipOutputStream(new FileOutputStream(zipPath));
		this.flat = flat;
	}
	
	/**
	 * @param compression false stores the files that follow uncompressed
	 */
	public void setCompression(boolean compression) {
		this.compression = compression;
	}
	
	public void addFile(String path) throws IOException {
		File file = new File(path).getAbsoluteFile();
		String name;
		if (flat) {
			name = file.getName();
		} else {
			java.nio.file.Path filePath = file.toPath();
			// The path is absolute, so on Windows "C:\a\b.txt" gives "a\b.txt".
			name = filePath.getRoot() == null ? filePath.toString() : filePath.getRoot().relativize(filePath).toString();
			// Zip entry names always use '/'.
			name = name.replace(File.separatorChar, '/');
		}
		// A name used twice, as two equal file names in flat mode, makes putNextEntry throw
		// ZipException.
		ZipEntry entry = new ZipEntry(name);
		// Zip times are stored with two-second resolution.
		entry.setTime(file.lastModified());
		if (!compression) {
			// A stored entry needs its size and CRC before its data
			CRC32 crc = new CRC32();
			byte[] buffer = new byte[65536];
			try (InputStream in = new FileInputStream(file)) {
				int read;
				while ((read = in.read(buffer)) != -1)
					crc.update(buffer, 0, read);
			}
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(file.length());
			// A stored entry's compressed size equals its size.
			entry.setCompressedSize(file.length());
			entry.setCrc(crc.getValue());
		}
		zip.putNextEntry(entry);
		try (InputStream in = new FileInputStream(file)) {
			in.transferTo(zip);
		}
		zip.closeEntry();
	}
	
	public void close() throws IOException {
		zip.close();
	}
}

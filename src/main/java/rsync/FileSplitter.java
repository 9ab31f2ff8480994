package rsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits a large file into parts of a fixed size, written into an output folder (the temp
 * folder unless set). Part i of n of "name" for job j is called
 * "j_name&lt;suffix&gt;_&lt;i&gt;of&lt;n&gt;", numbered from 1, the way the server names its
 * own parts of the file (without the job number).
 */
public final class FileSplitter {
	
	private final StatusViewer viewer;
	
	private String outputFolder = System.getProperty("java.io.tmpdir");
	
	/**
	 * @param viewer told (parts, part done) after each part; may be null
	 */
	public FileSplitter(StatusViewer viewer) {
		this.viewer = viewer;
	}
	
	/**
	 * @return the number of parts of the given size a file of the given length makes
	 */
	public static int partCount(long fileLength, long partSize) {
		// Rounds up and needs partSize > 0, since 0 throws ArithmeticException. Example: 250 bytes
		// in parts of 100 give 3; an empty file gives 0 parts.
		return (int) ((fileLength + partSize - 1) / partSize);
	}
	
	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}
	
	public String getOutputFolder() {
		return outputFolder;
	}
	
	/**
	 * Deletes the parts of the file (of any job) left in the output folder.
	 */
	public void deleteParts(String path, String suffix) {
		// The job prefix is optional and the name is quoted, so dots in it match only dots.
		// Example: "7_a.log.p_2of3" and "a.log.p_2of3" both match.
		Pattern partName = Pattern.compile("(\\d+_)?" + Pattern.quote(new File(path).getName() + suffix) + "_\\d+of\\d+");
		// listFiles gives null for a missing or unreadable folder.
		File[] entries = new File(outputFolder).listFiles((dir, name) -> partName.matcher(name).matches());
		if (entries != null) {
			for (File entry : entries)
				entry.delete();
		}
	}
	
	/**
	 * Writes the parts of the file into the output folder.
	 * 
	 * @param partSize bytes per part; the last part holds the rest
	 * @param onlyPart number (from 1) of the one part to write, or -1 for every part
	 * @return the parts written, in order
	 */
	public List<File> split(String path, long partSize, String suffix, int jobNumber, int onlyPart) throws IOException {
		File source = new File(path);
		int parts = partCount(source.length(), partSize);
		List<File> written = new ArrayList<File>();
		byte[] buffer = new byte[65536];
		try (InputStream in = new FileInputStream(source)) {
			for (int part = 1; part <= parts; part++) {
				// Size of this part, from the length at the start. Example: 250 bytes in parts of
				// 100 give 100, 100, 50.
				long remaining = Math.min(partSize, source.length() - (part - 1) * partSize);
				if (onlyPart != -1 && part != onlyPart) {
					// skipNBytes throws EOFException when the file has become shorter.
					in.skipNBytes(remaining);
					continue;
				}
				File partFile = new File(outputFolder, jobNumber + "_" + source.getName() + suffix + "_" + part + "of" + parts);
				try (OutputStream out = new FileOutputStream(partFile)) {
					while (remaining > 0) {
						int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
						if (read < 0)
							throw new IOException(path + " became shorter while it was split.");
						out.write(buffer, 0, read);
						remaining -= read;
					}
				}
				written.add(partFile);
				if (viewer != null)
					viewer.updateProgress(parts, part);
			}
		}
		return written;
	}
}

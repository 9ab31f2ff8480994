package util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text and file helpers shared by the client's parts.
 */
public final class FileUtils2 {
	
	private FileUtils2() {
	}
	
	public static String formatDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
	
	/**
	 * @return the size in bytes, KB, MB or GB, e.g. "1.5 MB"
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024)
			return bytes + " bytes";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.##").format(value) + " " + units[unit];
	}
	
	public static String padRight(String text, int width, char padding) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < width)
			sb.append(padding);
		return sb.toString();
	}
	
	public static String padLeft(String text, int width, char padding) {
		StringBuilder sb = new StringBuilder();
		for (int i = text.length(); i < width; i++)
			sb.append(padding);
		return sb.append(text).toString();
	}
	
	/**
	 * @return the XML text without anything (such as a byte order mark or blank lines) before its first tag
	 */
	public static String prepareXml(String xml) {
		if (xml == null)
			return null;
		int start = xml.indexOf('<');
		return start > 0 ? xml.substring(start) : xml;
	}
	
	public static final String SEPARATOR = java.io.File.separator;
	
	public static final String NEWLINE = System.lineSeparator();
	
	/**
	 * Sleeps for the given milliseconds; an interruption only ends the pause early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * @return the id of this process as text
	 */
	public static String getProcessId() {
		return String.valueOf(ProcessHandle.current().pid());
	}
	
	/**
	 * Copies the entries of source that pass the filter (null: all) into target, creating the
	 * folders it needs. An existing target file is replaced only when overwrite is set. Sub
	 * folders are copied down to depth levels below source (1: only the entries of source).
	 * File times are kept.
	 */
	public static void copyFolder(java.io.File source, java.io.File target, java.io.FileFilter filter, boolean overwrite, int depth) throws java.io.IOException {
		java.io.File[] entries = source.listFiles(filter);
		if (entries == null || depth < 1)
			return;
		target.mkdirs();
		for (java.io.File entry : entries) {
			java.io.File copy = new java.io.File(target, entry.getName());
			if (entry.isDirectory()) {
				copyFolder(entry, copy, filter, overwrite, depth - 1);
			} else if (overwrite || !copy.exists()) {
				java.nio.file.Files.copy(entry.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
						java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}
	
	/**
	 * Name of a folder's cache file in the central cache folder. The new style is the MD5 of the
	 * folder's absolute path in hex; the old style is the path itself with every character other
	 * than a letter, digit, '.' or '-' turned into '_'. The suffix is appended to both.
	 */
	public static String getCacheFileName(java.io.File folder, boolean newStyle, String suffix) {
		String path = folder.getAbsolutePath();
		if (newStyle)
			return java.util.HexFormat.of().formatHex(FileUtils.computeMd5(path.getBytes(java.nio.charset.StandardCharsets.UTF_8))) + suffix;
		return path.replaceAll("[^A-Za-z0-9.\\-]", "_") + suffix;
	}
	
	/**
	 * Writes the text to the file in the given encoding, replacing its content; a failure is
	 * logged.
	 */
	public static void writeText(java.io.File file, String text, String encoding) {
		try {
			java.nio.file.Files.write(file.toPath(), text.getBytes(encoding));
		} catch (java.io.IOException e) {
			logging.Logger2.log(40000, "FileUtils2", "Unable to write " + file.getAbsolutePath() + ". " + e.getMessage());
		}
	}
	
	/**
	 * @return the number in the text (blanks around it ignored)
	 */
	public static long parseValue(String text) {
		return Long.parseLong(text.trim());
	}
	
	/**
	 * @return true when the text is not empty and has only digits
	 */
	public static boolean isNumeric(String text) {
		if (text == null || text.length() == 0)
			return false;
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i)))
				return false;
		}
		return true;
	}
	
	public static byte[] readBytes(java.io.File file) throws java.io.IOException {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}
	
	/**
	 * Copies the stream into the file (replacing its content) and closes the stream.
	 * 
	 * @return true when all was written; a failure is logged
	 */
	public static boolean writeStream(java.io.File file, java.io.InputStream in) {
		try (java.io.InputStream source = in) {
			java.nio.file.Files.copy(source, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (java.io.IOException e) {
			logging.Logger2.log(40000, "FileUtils2", "Unable to write " + file.getAbsolutePath() + ". " + e.getMessage());
			return false;
		}
	}
}

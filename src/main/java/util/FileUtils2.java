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
	
	/**
	 * A new formatter is made on each call because SimpleDateFormat is not thread-safe. It formats
	 * in the JVM's default time zone.
	 */
	public static String formatDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
	
	/**
	 * @return the size in bytes, KB, MB or GB, e.g. "1.5 MB"
	 */
	public static String formatSize(long bytes) {
		// Anything below 1024, negative values included, is printed as plain bytes. For example,
		// 1536 gives "1.5 KB" and 1572864 gives "1.5 MB".
		if (bytes < 1024)
			return bytes + " bytes";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes / 1024.0;
		int unit = 0;
		// The loop stops at TB, so larger sizes stay in TB (for example "2048 TB") and the index
		// never passes the array's end.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// "0.##" keeps at most two decimals and drops trailing zeros, so 1024 gives "1 KB". The
		// decimal sign follows the default locale.
		return new DecimalFormat("0.##").format(value) + " " + units[unit];
	}
	
	/**
	 * Text already at or beyond the width comes back unchanged, never cut.
	 */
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
		// When '<' is at the start or missing (-1), the text is returned as it is.
		return start > 0 ? xml.substring(start) : xml;
	}
	
	public static final String SEPARATOR = java.io.File.separator;
	
	public static final String NEWLINE = System.lineSeparator();
	
	/**
	 * Sleeps for the given milliseconds; an interruption only ends the pause early.
	 */
	public static void sleep(long millis) {
		try {
			// Thread.sleep clears the interrupt status when it throws, and it is not set again
			// here.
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
		// listFiles gives null when source is no readable folder. Then nothing is copied and
		// target is not created.
		java.io.File[] entries = source.listFiles(filter);
		if (entries == null || depth < 1)
			return;
		// The target is created even when no entry passes the filter.
		target.mkdirs();
		for (java.io.File entry : entries) {
			java.io.File copy = new java.io.File(target, entry.getName());
			if (entry.isDirectory()) {
				// The filter also applies to sub folders, so a rejected folder is skipped with all
				// it holds. A call with depth 0 returns before mkdirs, so folders below the depth
				// are not created at all.
				copyFolder(entry, copy, filter, overwrite, depth - 1);
			} else if (overwrite || !copy.exists()) {
				// REPLACE_EXISTING is needed because overwrite has already decided. Without it,
				// Files.copy throws when the copy exists. COPY_ATTRIBUTES keeps the file times.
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
		// Different paths can share a name: "C:\a b" and "C:/a_b" both become "C__a_b".
		return path.replaceAll("[^A-Za-z0-9.\\-]", "_") + suffix;
	}
	
	/**
	 * Writes the text to the file in the given encoding, replacing its content; a failure is
	 * logged.
	 */
	public static void writeText(java.io.File file, String text, String encoding) {
		try {
			// An unknown encoding name throws UnsupportedEncodingException, an IOException, so it
			// is logged like a write failure.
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
		// Character.isDigit also accepts digits of other scripts. True does not mean parseValue
		// succeeds: twenty digits overflow a long.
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
		// The try takes over the caller's stream, so it is closed on failure too.
		try (java.io.InputStream source = in) {
			java.nio.file.Files.copy(source, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (java.io.IOException e) {
			logging.Logger2.log(40000, "FileUtils2", "Unable to write " + file.getAbsolutePath() + ". " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * @return a stream of the text's UTF-8 bytes
	 */
	public static java.io.InputStream toStream(String text) {
		return new java.io.ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
	
	/**
	 * Writes the bytes to the file, replacing its content.
	 */
	public static void writeBytes(java.io.File file, byte[] bytes) throws java.io.IOException {
		java.nio.file.Files.write(file.toPath(), bytes);
	}
	
	/**
	 * Writes the text to the file in UTF-8, replacing its content.
	 */
	public static void writeText(java.io.File file, String text) throws java.io.IOException {
		writeBytes(file, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
	
	/**
	 * Copies the file, replacing the target and creating its folder when missing.
	 */
	public static void copyFile(java.io.File source, java.io.File target) throws java.io.IOException {
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * Adds each line of the file, trimmed, to the set.
	 * 
	 * @return true when the file was read; a failure is logged
	 */
	public static boolean readLines(java.util.Set<String> lines, java.io.File file) {
		try {
			// readAllLines reads the whole file before the loop, so on failure, including bytes
			// that are not valid UTF-8, the set is unchanged. The set keeps one copy of repeated
			// lines, and all blank lines become a single "".
			for (String line : java.nio.file.Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8))
				lines.add(line.trim());
			return true;
		} catch (java.io.IOException e) {
			logging.Logger2.log(40000, "FileUtils2", "Unable to read " + file.getAbsolutePath() + ". " + e.getMessage());
			return false;
		}
	}
	
	/** @return the JVM's free memory, e.g. "12.5 MB" */
	public static String freeMemory() {
		return formatSize(Runtime.getRuntime().freeMemory());
	}
	
	/** @return the memory the JVM has allocated, e.g. "64 MB" */
	public static String allocatedMemory() {
		return formatSize(Runtime.getRuntime().totalMemory());
	}
	
	/** @return the most memory the JVM will try to use */
	public static String maxMemory() {
		return formatSize(Runtime.getRuntime().maxMemory());
	}
	
	/**
	 * @return the items' texts with the separator between them
	 */
	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				sb.append(separator);
			// A null item is written as "null". An empty array gives "".
			sb.append(items[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Returns its argument unchanged: the encoding of the texts the callers pass is not known
	 * here, so nothing is decoded.
	 */
	public static String decode(String text) {
		return text;
	}
	
	/**
	 * Copies the first length bytes of the file (all of it for a negative length), replacing the
	 * target.
	 */
	public static void copyFile(java.io.File source, java.io.File target, long length) throws java.io.IOException {
		// The target is opened, and emptied, before anything is read.
		try (java.io.InputStream in = new java.io.FileInputStream(source);
				java.io.OutputStream out = new java.io.FileOutputStream(target)) {
			if (length < 0)
				in.transferTo(out);
			else
				out.write(in.readNBytes((int) Math.min(length, Integer.MAX_VALUE)));
		}
	}
	
	/**
	 * Writes the whole file to the stream (which stays open).
	 */
	public static void copyFile(java.io.File source, java.io.OutputStream out) throws java.io.IOException {
		// Files.copy(Path, OutputStream) does not close the stream.
		java.nio.file.Files.copy(source.toPath(), out);
	}
	
	/**
	 * @return the elapsed time as text, e.g. "850 ms", "12 s", "3 min 4 s", "2 h 5 min 0 s"
	 */
	public static String formatDuration(long millis) {
		// For example, 3725000 ms is 3725 s and 62 min, giving "1 h 2 min 5 s". Hours are never
		// turned into days.
		if (millis < 1000)
			return millis + " ms";
		long seconds = millis / 1000;
		if (seconds < 60)
			return seconds + " s";
		long minutes = seconds / 60;
		if (minutes < 60)
			return minutes + " min " + seconds % 60 + " s";
		return minutes / 60 + " h " + minutes % 60 + " min " + seconds % 60 + " s";
	}
	
	/**
	 * @return true when the file is the root of a file system (it has no parent)
	 */
	public static boolean isRoot(java.io.File file) {
		// The absolute form is needed: a relative name such as "a" has no parent but is no root.
		return file != null && file.getAbsoluteFile().getParentFile() == null;
	}
	
	/**
	 * @return the file's content read as UTF-8
	 */
	public static String readFile(java.io.File file) throws java.io.IOException {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
	}
	
	/**
	 * Replaces every occurrence of the text find (taken literally).
	 * 
	 * @param ignoreCase true finds the text in any case
	 */
	public static String replaceAll(String text, String find, String replacement, boolean ignoreCase) {
		if (!ignoreCase)
			return text.replace(find, replacement);
		// quote makes regex signs in find literal, and quoteReplacement does the same for '$' and
		// '\' in the replacement. Without UNICODE_CASE only ASCII letters match in any case.
		return java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(find), java.util.regex.Pattern.CASE_INSENSITIVE)
				.matcher(text).replaceAll(java.util.regex.Matcher.quoteReplacement(replacement));
	}
	
	/**
	 * Replaces every occurrence of the text find (taken literally, case counts).
	 */
	public static String replace(String text, String find, String replacement) {
		return text.replace(find, replacement);
	}
	
	/**
	 * @return true when the client logs at debug level (the root logger writes level 10000)
	 */
	public static boolean isDebugMode() {
		return logging.Logger2.isDebugEnabled(null);
	}
	
	/**
	 * @return true when the file or folder exists and can be read
	 */
	public static boolean isAccessible(java.io.File file) {
		return file.exists() && file.canRead();
	}
	
	/**
	 * Prints the prompt (with the default in brackets when there is one) and reads one line from
	 * standard input. The input is read byte by byte, so nothing after the line is consumed.
	 * 
	 * @return the line without its line end; the default when the line is empty or input has ended
	 */
	public static String readInput(String prompt, String defaultValue) {
		// defaultValue must not be null.
		System.out.print(defaultValue.length() > 0 ? prompt + "[" + defaultValue + "] " : prompt);
		System.out.flush();
		java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
		try {
			int b;
			// The line end's bytes are not kept. Bytes are gathered first and decoded together, so
			// multi-byte characters stay whole.
			while ((b = System.in.read()) != -1 && b != '\n') {
				if (b != '\r')
					line.write(b);
			}
		} catch (java.io.IOException e) {
			// On a read failure the bytes read so far are still used.
			logging.Logger2.log(30000, "FileUtils2", "Unable to read input. " + e.getMessage());
		}
		// ByteArrayOutputStream.toString() decodes with the platform's default charset.
		String answer = line.toString().trim();
		return answer.length() > 0 ? answer : defaultValue;
	}
	
	/**
	 * @return the text followed by count copies of the character
	 */
	public static String repeatChar(String text, int count, char c) {
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < count; i++)
			sb.append(c);
		return sb.toString();
	}
}

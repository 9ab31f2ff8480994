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
}

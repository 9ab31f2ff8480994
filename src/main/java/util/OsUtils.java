package util;

/**
 * Operating system checks based on the os.name system property.
 */
public final class OsUtils {
	
	private OsUtils() {
	}
	
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
	
	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}

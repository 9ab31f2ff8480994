package util;

/**
 * Operating system checks based on the os.name system property.
 */
public final class OsUtils {
	
	private OsUtils() {
	}
	
	public static boolean isWindows() {
		// The "" default keeps a missing property from causing a NullPointerException.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
	
	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
	
	private static volatile boolean shutdown = false;
	
	static {
		// Shutdown hooks run together in no set order, so another hook may still see false.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdown = true, "OsUtilsShutdownFlag"));
	}
	
	/**
	 * @return true once the process has begun to shut down
	 */
	public static boolean isShutdown() {
		return shutdown;
	}
}

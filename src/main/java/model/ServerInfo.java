package model;

/**
 * What the server says about itself (operation=version&amp;st=info): its build number, whether it
 * allows deletion and uninstall, its time and time-zone offset.
 */
public final class ServerInfo {

	private int buildNumber;
	private boolean deleteAllowed;
	private boolean uninstallAllowed;
	/**
	 * Starts at 0; the markers -4 and -3 only ever come through setServerTime.
	 */
	private long serverTime;
	private int timeZoneOffset;
	/**
	 * Nothing here sets backupRunning or compatibleBuild, so they keep false and 0.
	 */
	private boolean backupRunning;
	private int compatibleBuild;

	/**
	 * Every field stays zero or false until the setters fill it from the reply.
	 */
	public ServerInfo() {
		super();
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public void setDeleteAllowed(boolean deleteAllowed) {
		this.deleteAllowed = deleteAllowed;
	}

	public void setUninstallAllowed(boolean uninstallAllowed) {
		this.uninstallAllowed = uninstallAllowed;
	}

	/**
	 * @return the server's time in milliseconds; -4 not sent, -3 not readable
	 */
	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	/**
	 * @return true when the server reports a backup already running (the reply does not carry it)
	 */
	public boolean isBackupRunning() {
		return backupRunning;
	}

	/**
	 * @return the oldest client build the server works with, 0 = not known (the reply does not
	 *         carry it)
	 */
	public int getCompatibleBuild() {
		return compatibleBuild;
	}
}

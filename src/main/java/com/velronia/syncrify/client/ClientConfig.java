package com.velronia.syncrify.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import logging.Logger2;

/**
 * The client's settings, one object per process. They are kept as java.util.Properties XML in
 * ClientConfig.xml in the config folder (ClientRuntimeManager.getConfigFolder()); a missing file
 * or key gives the default value, and save() writes the values back.
 */
public final class ClientConfig {
	
	/** Values of a profile's e-mail flag; 0 sends the report always. */
	public static final int EMAIL_ON_SUCCESS = 1;
	public static final int EMAIL_ON_FAILURE = 2;
	
	/** Hours to wait for the server to finish a job before giving up. */
	public static int maxWaitHours = 2;
	
	private static final String FILE_NAME = "ClientConfig.xml";
	
	private static ClientConfig instance = null;
	
	private final Properties values = new Properties();
	
	/**
	 * Synchronized so that concurrent first calls load ClientConfig.xml once and share one
	 * Properties object.
	 */
	public static synchronized ClientConfig getInstance() {
		if (instance == null) {
			instance = new ClientConfig();
		}
		return instance;
	}
	
	private ClientConfig() {
		File file = getFile();
		// With no file yet, every getter returns its default until values are set and saved.
		if (!file.exists()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			values.loadFromXML(in);
		} catch (IOException e) {
			// An unreadable file is logged and the client goes on instead of stopping.
			Logger2.log(30000, this, "Unable to read " + file.getAbsolutePath() + ", using default settings. " + e.getMessage());
		}
	}
	
	private static File getFile() {
		return new File(ClientRuntimeManager.getInstance().getConfigFolder(), FILE_NAME);
	}
	
	/**
	 * Writes all values to ClientConfig.xml; a failure is logged.
	 */
	public synchronized void save() {
		File file = getFile();
		// Rewrites the whole file, so loaded values that were never changed are written back as
		// they were.
		try (OutputStream out = new FileOutputStream(file)) {
			values.storeToXML(out, "Syncrify client settings");
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to save " + file.getAbsolutePath() + ". " + e.getMessage());
		}
	}
	
	private String getText(String key, String defaultValue) {
		// Values are trimmed, so " 5 " reads as 5 and a host name of only spaces counts as unset.
		return values.getProperty(key, defaultValue).trim();
	}
	
	private boolean getFlag(String key, boolean defaultValue) {
		// Any text but "true", in any case, reads as false, even when the default is true.
		return Boolean.parseBoolean(getText(key, String.valueOf(defaultValue)));
	}
	
	private long getNumber(String key, long defaultValue) {
		String text = getText(key, String.valueOf(defaultValue));
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			Logger2.log(30000, this, "Invalid value " + text + " for " + key + " in " + FILE_NAME + ", using " + defaultValue);
			// Nothing is cached, so a malformed number is logged again on every read.
			return defaultValue;
		}
	}
	
	/** Milliseconds to wait before a retry; 0 or less does not wait. */
	public int getSleepTimeBeforeRetry() {
		return (int) getNumber("sleepTimeBeforeRetry", 10000);
	}
	
	public void setAutoUpdate(boolean autoUpdate) {
		// Changes memory only; save() must follow for the value to reach the file.
		values.setProperty("autoUpdate", String.valueOf(autoUpdate));
	}
	
	/** The configured host name, else the name of the local host. */
	public String getHostName() {
		String name = getText("hostName", "");
		if (name.length() > 0) {
			return name;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// A local host name that cannot be resolved gives "localhost" instead of an error.
			return "localhost";
		}
	}
	
	/** The id the server gave this client at registration; empty until then. */
	public String getClientId() {
		return getText("clientId", "");
	}
	
	public void setClientId(String clientId) {
		values.setProperty("clientId", clientId);
	}
	
	public String getNetworkInterface() {
		return getText("networkInterface", "");
	}
	
	public boolean isProfileSyncEnabled() {
		return getFlag("profileSyncEnabled", false);
	}
	
	public boolean isClientToServerOnly() {
		return getFlag("clientToServerOnly", false);
	}
	
	public boolean isLockFilesBeforeBackup() {
		return getFlag("lockFilesBeforeBackup", false);
	}
	
	/** 0 or less sends uploads with a fixed length. */
	public long getStreamingLimit() {
		return getNumber("streamingLimit", 0);
	}
	
	public String getExcludePattern() {
		return getText("excludePattern", "");
	}
	
	/** Worker threads for a backup; below 2 runs single threaded. */
	public int getThreadCount() {
		// The cast keeps the low 32 bits, so a stored 4294967297 becomes 1 thread.
		return (int) getNumber("threadCount", 2);
	}
	
	public int getDirListingWaitMinutes() {
		return (int) getNumber("numMinutesToWaitForDirListing", 30);
	}
	
	public boolean isSingleThreadForLargeFiles() {
		return getFlag("singleThreadForLargeFiles", true);
	}
	
	public boolean isFollowSymbolicLinks() {
		return getFlag("followSymbolicLinks", false);
	}
	
	/** True keeps a folder's cache file in the folder itself instead of the central cache folder. */
	public boolean isStoreInFolder() {
		return getFlag("storeInFolder", false);
	}
	
	/** Root of the central cache folders; blank means the config folder. */
	public String getCacheRootFolder() {
		return getText("cacheRootFolder", "");
	}
	
	public int getCacheExpiryDays() {
		return (int) getNumber("cacheExpiryDays", 7);
	}
	
	public boolean isLogEnabled() {
		return getFlag("logEnabled", true);
	}
	
	/** Custom report subjects; empty uses the built-in subject. */
	public String getFailureEmailSubject() {
		return getText("failureEmailSubject", "");
	}
	
	public String getSuccessEmailSubject() {
		return getText("successEmailSubject", "");
	}
	
	public String getSuccessWithErrorsEmailSubject() {
		return getText("successWithErrorsEmailSubject", "");
	}
	
	/** UDP port of the job monitor (default 5802); 0 or less turns it off. */
	public int getJobMonitoringPort() {
		return (int) getNumber("jobMonitoringPort", 5802);
	}
	
	/** TCP port of the status console (default 5801); 0 or less turns it off. */
	public int getStatusServerPort() {
		return (int) getNumber("statusServerPort", 5801);
	}
}

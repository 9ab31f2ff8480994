package com.velronia.syncrify.client;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import com.velronia.syncrify.api.FileStatusHolder;

import app.error.CodedException;
import logging.Logger2;
import plugins.Plugin;
import util.FileUtils2;

/**
 * A backup profile: account, servers, top-level folders, excludes, options and schedule. A named
 * profile is stored as {@code <data folder>/<name>.profile}, a text of {@code key=value} lines
 * (java.util.Properties syntax, folders and excludes as indexed keys); the same text is uploaded
 * to the server and parsed back. A profile made with a null name is ad hoc and never stored.
 */
public final class Profile {

	public static final String FILE_SUFFIX = ".profile";

	/** Name of the folder under user.home that holds the client's data. */
	public static String dataFolderName = "SyncrifyData";

	public static final Integer TYPE_BACKUP = Integer.valueOf(1);

	public static final int STATE_IDLE = 0;

	/** State while a lock taken through ProfileLocker is held. */
	static final int STATE_RUNNING = 1;

	/** Schedule type: on the chosen week days at hour:minute. */
	private static final Integer WEEKLY = Integer.valueOf(1);

	/** Schedule type: once, at a set time. */
	public static final Integer ONE_TIME = Integer.valueOf(2);

	/**
	 * The index matches Calendar.DAY_OF_WEEK - 1 (Sunday is 1) and scheduleDays.
	 */
	private static final String[] DAY_NAMES = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	// A profile text must hold this key
	private static final String KEY_NAME = "profile.name";

	private String profileName;
	private int profileType = TYPE_BACKUP.intValue();
	private String userId = "";
	private String password = "";
	private List<String> serverUrls = new ArrayList<String>();
	private String encryptionKey = "";
	private boolean hideEncryptionPassword = false;
	private boolean compressionEnabled = true;
	private int direction = 0;
	private boolean deleteFromServer = false;
	private boolean deleteAfterBackup = false;
	private boolean deleteOption = false;
	private boolean useVss = false;
	private boolean backupLocked = false;
	private boolean useLocalCache = false;
	private int numVersionsToKeep = 0;
	private int backupType = 1;
	private int deltaThreshold = 0;
	private int overwriteSetting = 0;
	private boolean checksumRequired = false;
	private boolean reportProgress = false;
	private boolean matchingRequired = false;
	private int matchingLevel = 0;
	private boolean sendEmail = false;
	private String emailRecipient = "";
	private int emailOption = 0;
	private boolean syncriBoxProfile = false;
	private String osUserName = "";
	private boolean autoStart = false;
	private String clientName = "";
	private boolean interactive = true;
	private int revision = 0;
	private boolean scheduled = false;
	private int scheduleType = WEEKLY.intValue();
	/**
	 * Indexed like DAY_NAMES: 0 is Sunday, 6 is Saturday.
	 */
	private boolean[] scheduleDays = new boolean[7];
	private int scheduleHour = 0;
	private int scheduleMinute = 0;
	private long oneTimeRun = 0L;
	private long lastRunTime = 0L;
	private List<FolderEntry> includedFolders = new ArrayList<FolderEntry>();
	private List<ExcludedPath> excludedPaths = new ArrayList<ExcludedPath>();
	private List<Plugin> plugins = new ArrayList<Plugin>();

	// Not stored
	private boolean readable = true;
	private boolean saved = true;
	private int state = STATE_IDLE;

	/**
	 * Loads the stored profile of that name when its file exists; otherwise (or for a null name)
	 * the profile starts with default values.
	 */
	public Profile(String name) {
		this.profileName = name;
		// A null name is never looked up, so it never reaches getProfileFile here.
		if (name != null && getProfileFile().exists()) {
			try {
				// The file is read as UTF-8, as save writes it. A text parse rejects leaves
				// readable false.
				readable = parse(new String(Files.readAllBytes(getProfileFile().toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				readable = false;
			}
			if (!readable) {
				Logger2.log(40000, this, "Unable to read profile " + getProfileFile().getAbsolutePath());
			}
			// The requested name wins over the file's profile.name line, which parse may have set
			// to another name or to null.
			this.profileName = name;
		}
	}

	/**
	 * Loads the stored profile; with create set, a missing profile is written at once.
	 */
	public static Profile open(String name, boolean create) {
		Profile profile = new Profile(name);
		// Only a named profile is written; save just logs for a null name.
		if (create && !profile.exists()) {
			profile.save(false);
		}
		return profile;
	}

	public static boolean exists(String name) {
		return new File(ClientRuntimeManager.getInstance().getConfigFolder(), name + FILE_SUFFIX).exists();
	}

	public final boolean exists() {
		return profileName != null && getProfileFile().exists();
	}

	/**
	 * A profile is valid when its file could be read and it names the profile, a server and a user.
	 */
	public final boolean isValid() {
		// getServerUrl is "" when no server is set, so a profile without servers is invalid.
		return readable && profileName != null && profileName.length() > 0 && getServerUrl().length() > 0 && userId.length() > 0;
	}

	public final File getProfileFile() {
		return new File(ClientRuntimeManager.getInstance().getConfigFolder(), getFileName());
	}

	public final String getFileName() {
		return profileName + FILE_SUFFIX;
	}

	/**
	 * Writes the profile file (an ad-hoc profile is not stored). Every caller passes false; the flag
	 * changes nothing.
	 */
	public final void save(boolean flag) {
		if (profileName == null) {
			Logger2.log(10000, this, "An ad-hoc profile is not stored.");
			return;
		}
		// revision goes up before writing so the stored text holds the new count. It goes back
		// down when the write fails so memory matches the file.
		revision++;
		try {
			saveToFile(getProfileFile().getAbsolutePath());
			// saved stays as it was after a failed write, so a profile marked changed is tried
			// again by refresh.
			saved = true;
		} catch (IOException e) {
			revision--;
			Logger2.log(40000, this, "Unable to save profile " + getProfileFile().getAbsolutePath() + ". " + e.getMessage());
		}
	}

	public final void saveToFile(String path) throws IOException {
		Files.write(new File(path).toPath(), getProfileData().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * false marks the profile as changed; refresh() then writes it.
	 */
	public final void setSaved(boolean saved) {
		this.saved = saved;
	}

	/**
	 * Writes the profile if it was marked as changed.
	 */
	public final void refresh() {
		if (!saved) {
			save(false);
		}
	}

	/**
	 * The profile text, as stored in the profile file.
	 */
	public final String getProfileData() {
		StringBuilder sb = new StringBuilder();
		sb.append("# Backup profile").append(FileUtils2.NEWLINE);
		// A null name is written as "", which parse reads back as null (ad hoc).
		line(sb, KEY_NAME, profileName == null ? "" : profileName);
		line(sb, "profile.type", profileType);
		line(sb, "user.id", userId);
		line(sb, "password", password);
		// The primary server goes under server.url and the others under server.url.1, .2 ... with
		// no gaps. parse stops at the first missing index.
		for (int i = 0; i < serverUrls.size(); i++) {
			line(sb, i == 0 ? "server.url" : "server.url." + i, serverUrls.get(i));
		}
		line(sb, "encryption.key", encryptionKey);
		line(sb, "hide.encryption.key", hideEncryptionPassword);
		line(sb, "compression", compressionEnabled);
		line(sb, "direction", direction);
		line(sb, "delete.from.server", deleteFromServer);
		line(sb, "delete.after.backup", deleteAfterBackup);
		line(sb, "delete.option", deleteOption);
		line(sb, "use.vss", useVss);
		line(sb, "backup.locked.files", backupLocked);
		line(sb, "use.local.cache", useLocalCache);
		line(sb, "versions.to.keep", numVersionsToKeep);
		line(sb, "backup.type", backupType);
		line(sb, "delta.threshold", deltaThreshold);
		line(sb, "overwrite", overwriteSetting);
		line(sb, "checksum.required", checksumRequired);
		line(sb, "report.progress", reportProgress);
		line(sb, "matching.required", matchingRequired);
		line(sb, "matching.level", matchingLevel);
		line(sb, "send.email", sendEmail);
		line(sb, "email.recipient", emailRecipient);
		line(sb, "email.option", emailOption);
		line(sb, "syncribox", syncriBoxProfile);
		line(sb, "os.user.name", osUserName);
		line(sb, "auto.start", autoStart);
		line(sb, "client.name", clientName);
		line(sb, "interactive", interactive);
		line(sb, "revision", revision);
		line(sb, "schedule.enabled", scheduled);
		line(sb, "schedule.type", scheduleType);
		// Example: Monday, Wednesday and Friday checked give "MON,WED,FRI". No day checked gives
		// an empty value.
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if (scheduleDays[i]) {
				days.append(days.length() > 0 ? "," : "").append(DAY_NAMES[i]);
			}
		}
		line(sb, "schedule.days", days);
		line(sb, "schedule.hour", scheduleHour);
		line(sb, "schedule.minute", scheduleMinute);
		line(sb, "schedule.once", oneTimeRun);
		line(sb, "last.run", lastRunTime);
		// Indices run from 0 without gaps. parse stops at the first missing folder.N.path, as it
		// does for exclude.N.path and plugin.N.name.
		for (int i = 0; i < includedFolders.size(); i++) {
			FolderEntry fe = includedFolders.get(i);
			line(sb, "folder." + i + ".path", fe.getPath());
			line(sb, "folder." + i + ".server.path", fe.getServerPath());
			line(sb, "folder." + i + ".selection.filter", fe.getSelectionFilter());
			line(sb, "folder." + i + ".exclude.mask", fe.getExcludeMask());
			line(sb, "folder." + i + ".ignored", fe.isIgnored());
			line(sb, "folder." + i + ".vss.excluded", fe.isExcludedFromVss());
			line(sb, "folder." + i + ".last.backup", fe.getLastBackup());
		}
		for (int i = 0; i < excludedPaths.size(); i++) {
			line(sb, "exclude." + i + ".path", excludedPaths.get(i).getPath());
			line(sb, "exclude." + i + ".target", excludedPaths.get(i).getTargetName());
		}
		for (int i = 0; i < plugins.size(); i++) {
			Plugin plugin = plugins.get(i);
			line(sb, "plugin." + i + ".name", plugin.getName());
			line(sb, "plugin." + i + ".folder", plugin.getFolder().getPath());
			line(sb, "plugin." + i + ".setup", plugin.getSetUpCommand());
			line(sb, "plugin." + i + ".teardown", plugin.getTearDownCommand());
			line(sb, "plugin." + i + ".enabled", plugin.isEnabled());
		}
		return sb.toString();
	}

	/**
	 * Replaces this profile's values with those of a profile text. Keys that are missing take
	 * their default values. Returns false when the text is not a profile (no profile.name line) or
	 * holds a bad value.
	 */
	public final boolean parse(String text) {
		Properties p = new Properties();
		try {
			p.load(new StringReader(text));
			// profile.name must be present but may be empty.
			if (p.getProperty(KEY_NAME) == null) {
				Logger2.log(30000, this, "Not a profile text: the " + KEY_NAME + " line is missing.");
				return false;
			}
			String name = p.getProperty(KEY_NAME);
			profileName = name.length() == 0 ? null : name;
			profileType = number(p, "profile.type", TYPE_BACKUP.intValue());
			userId = p.getProperty("user.id", "");
			password = p.getProperty("password", "");
			// The lists are rebuilt rather than merged, so entries of an earlier load do not
			// survive.
			serverUrls = new ArrayList<String>();
			if (p.getProperty("server.url") != null) {
				serverUrls.add(p.getProperty("server.url"));
			}
			for (int i = 1; p.getProperty("server.url." + i) != null; i++) {
				serverUrls.add(p.getProperty("server.url." + i));
			}
			encryptionKey = p.getProperty("encryption.key", "");
			hideEncryptionPassword = flag(p, "hide.encryption.key", false);
			compressionEnabled = flag(p, "compression", true);
			direction = number(p, "direction", 0);
			deleteFromServer = flag(p, "delete.from.server", false);
			deleteAfterBackup = flag(p, "delete.after.backup", false);
			deleteOption = flag(p, "delete.option", false);
			useVss = flag(p, "use.vss", false);
			backupLocked = flag(p, "backup.locked.files", false);
			useLocalCache = flag(p, "use.local.cache", false);
			numVersionsToKeep = number(p, "versions.to.keep", 0);
			backupType = number(p, "backup.type", 1);
			deltaThreshold = number(p, "delta.threshold", 0);
			overwriteSetting = number(p, "overwrite", 0);
			checksumRequired = flag(p, "checksum.required", false);
			reportProgress = flag(p, "report.progress", false);
			matchingRequired = flag(p, "matching.required", false);
			matchingLevel = number(p, "matching.level", 0);
			sendEmail = flag(p, "send.email", false);
			emailRecipient = p.getProperty("email.recipient", "");
			emailOption = number(p, "email.option", 0);
			syncriBoxProfile = flag(p, "syncribox", false);
			osUserName = p.getProperty("os.user.name", "");
			autoStart = flag(p, "auto.start", false);
			clientName = p.getProperty("client.name", "");
			interactive = flag(p, "interactive", true);
			revision = number(p, "revision", 0);
			scheduled = flag(p, "schedule.enabled", false);
			scheduleType = number(p, "schedule.type", WEEKLY.intValue());
			scheduleDays = new boolean[7];
			// An empty value splits into one empty piece, which is skipped. An unknown day name
			// throws and the text is rejected.
			for (String day : p.getProperty("schedule.days", "").split(",")) {
				if (day.trim().length() > 0) {
					scheduleDays[dayIndex(day.trim())] = true;
				}
			}
			scheduleHour = number(p, "schedule.hour", 0);
			scheduleMinute = number(p, "schedule.minute", 0);
			// A value that is not a long throws NumberFormatException, and parse returns false.
			oneTimeRun = Long.parseLong(p.getProperty("schedule.once", "0").trim());
			lastRunTime = Long.parseLong(p.getProperty("last.run", "0").trim());
			includedFolders = new ArrayList<FolderEntry>();
			for (int i = 0; p.getProperty("folder." + i + ".path") != null; i++) {
				String key = "folder." + i + ".";
				FolderEntry fe = new FolderEntry(p.getProperty(key + "path"), p.getProperty(key + "server.path", ""), p.getProperty(key + "selection.filter", ""));
				fe.setExcludeMask(p.getProperty(key + "exclude.mask", ""));
				fe.setIgnored(flag(p, key + "ignored", false));
				fe.setExcludedFromVss(flag(p, key + "vss.excluded", false));
				fe.setLastBackup(Long.parseLong(p.getProperty(key + "last.backup", "0").trim()));
				includedFolders.add(fe);
			}
			excludedPaths = new ArrayList<ExcludedPath>();
			for (int i = 0; p.getProperty("exclude." + i + ".path") != null; i++) {
				ExcludedPath ep = new ExcludedPath();
				ep.setPath(p.getProperty("exclude." + i + ".path"));
				ep.setTargetName(p.getProperty("exclude." + i + ".target", ""));
				excludedPaths.add(ep);
			}
			plugins = new ArrayList<Plugin>();
			for (int i = 0; p.getProperty("plugin." + i + ".name") != null; i++) {
				String key = "plugin." + i + ".";
				// A missing folder becomes "." and a missing enabled flag becomes true.
				plugins.add(new Plugin(p.getProperty(key + "name"), new File(p.getProperty(key + "folder", ".")), p.getProperty(key + "setup", ""),
						p.getProperty(key + "teardown", ""), flag(p, key + "enabled", true)));
			}
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException includes NumberFormatException
			Logger2.log(30000, this, "Invalid profile text. " + e.getMessage());
			return false;
		}
		return true;
	}

	private static void line(StringBuilder sb, String key, Object value) {
		String text = String.valueOf(value);
		sb.append(key).append('=');
		// Escapes as java.util.Properties reads them back
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case ' ':
				// Properties drops the leading blanks of a value, so only a first space is
				// escaped. Later spaces are kept as written.
				sb.append(i == 0 ? "\\ " : " ");
				break;
			default:
				sb.append(c);
			}
		}
		sb.append(FileUtils2.NEWLINE);
	}

	private static boolean flag(Properties p, String key, boolean defaultValue) {
		String value = p.getProperty(key);
		// Anything but "true", in any case, reads as false; this never throws.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	private static int number(Properties p, String key, int defaultValue) {
		String value = p.getProperty(key);
		// A value that is not an int throws NumberFormatException, which parse turns into false.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	private static int dayIndex(String day) {
		for (int i = 0; i < DAY_NAMES.length; i++) {
			// Case is ignored, so "mon" and "Mon" both match.
			if (DAY_NAMES[i].equalsIgnoreCase(day)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Unknown week day: " + day);
	}

	// ---------------------------------------------------------------------------------------------
	// Locking
	// ---------------------------------------------------------------------------------------------

	/**
	 * Locks the profile for this run (see ProfileLocker); false when it is already locked.
	 */
	public final boolean lock(boolean selectedFolderRun) {
		// A negative result from ProfileLocker means the lock was not taken.
		return ProfileLocker.getInstance().lock(this, selectedFolderRun) >= 0;
	}

	public final boolean unlock() {
		return ProfileLocker.getInstance().unlock(this);
	}

	/**
	 * Touches the lock file this profile holds, so it is not taken for a stale lock.
	 */
	public final void updateLock() {
		// Only the object that holds the lock touches the lock file.
		if (state == STATE_RUNNING) {
			ProfileLocker.getLockFile(this).setLastModified(System.currentTimeMillis());
		}
	}

	/**
	 * STATE_IDLE unless this profile object holds its lock.
	 */
	public final int getState() {
		return state;
	}

	final void setState(int state) {
		this.state = state;
	}

	// ---------------------------------------------------------------------------------------------
	// Servers and account
	// ---------------------------------------------------------------------------------------------

	/**
	 * The primary server URL ("" when none is set).
	 */
	public final String getServerUrl() {
		return serverUrls.isEmpty() ? "" : serverUrls.get(0);
	}

	/**
	 * URL of server i (0 = primary, further servers from server.url.1, ...); -1 or an index without
	 * a server gives the primary server.
	 */
	public final String getServerUrl(int i) {
		// -1, as NullBackupListener gives, and any index past the list fall back to the primary
		// server.
		if (i >= 0 && i < serverUrls.size()) {
			return serverUrls.get(i);
		}
		return getServerUrl();
	}

	/**
	 * Sets the primary server URL.
	 */
	public final void setServerUrl(String url) {
		// Further servers are kept; only index 0 changes.
		if (serverUrls.isEmpty()) {
			serverUrls.add(url);
		} else {
			serverUrls.set(0, url);
		}
	}

	/**
	 * Host name of the primary server ("" when the URL has none).
	 */
	public final String getServerName() {
		try {
			// A URL without a host, or one that cannot be parsed, gives "".
			String host = new URI(getServerUrl()).getHost();
			return host == null ? "" : host;
		} catch (URISyntaxException e) {
			return "";
		}
	}

	/**
	 * No connection outlives its request: HttpClient opens one per request, so nothing to that
	 * server is left open to close.
	 */
	public static void closeConnections(String serverUrl) {
		Logger2.log(10000, "Profile", "No open connections to close for " + serverUrl);
	}

	public final String getProfileName() {
		return profileName;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getEncryptionKey() {
		return encryptionKey;
	}

	public final void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public final boolean isHideEncryptionPassword() {
		return hideEncryptionPassword;
	}

	/**
	 * Offset of the client's time zone from UTC at this moment, in ms.
	 */
	public final int getTimeZoneOffset() {
		// Includes any daylight saving in force now. Example: UTC+2 gives 7,200,000.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	/**
	 * The number of times the profile was saved, or the given value for a profile never saved.
	 */
	public final int getRevision(int valueIfNeverSaved) {
		// Since save raises revision before its first write, 0 means never saved.
		return revision > 0 ? revision : valueIfNeverSaved;
	}

	public final Integer getProfileType() {
		return Integer.valueOf(profileType);
	}

	public final void setProfileType(int profileType) {
		this.profileType = profileType;
	}

	public final void setSyncriBoxProfile(boolean syncriBoxProfile) {
		this.syncriBoxProfile = syncriBoxProfile;
	}

	public final void setOsUserName(String osUserName) {
		this.osUserName = osUserName;
	}

	public final void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public final void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public final void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	// ---------------------------------------------------------------------------------------------
	// Engine options
	// ---------------------------------------------------------------------------------------------

	public final boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public final void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	/**
	 * 0 client to server, 1 two-way, 2 server to client.
	 */
	public final int getDirection() {
		return direction;
	}

	public final void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * Two-way sync is direction 1.
	 */
	public final boolean isTwoWaySync() {
		return direction == 1;
	}

	/**
	 * 1 turns two-way sync on; 0 turns it off (back to client to server) when it was on.
	 */
	public final void setTwoWaySync(int twoWay) {
		// Any value other than 1 turns two-way off. Direction 2 is left as it is.
		if (twoWay == 1) {
			direction = 1;
		} else if (direction == 1) {
			direction = 0;
		}
	}

	public final boolean isDeleteFromServer() {
		return deleteFromServer;
	}

	public final void setDeleteFromServer(boolean deleteFromServer) {
		this.deleteFromServer = deleteFromServer;
	}

	public final boolean isDeleteAfterBackup() {
		return deleteAfterBackup;
	}

	public final void setDeleteAfterBackup(boolean deleteAfterBackup) {
		this.deleteAfterBackup = deleteAfterBackup;
	}

	/**
	 * Deleting local files after backup needs the file EnableDeleteAfterBackup.txt in the data
	 * folder.
	 */
	public final boolean isDeleteAfterBackupAllowed() {
		// Only the file's presence counts; its content is not read.
		return new File(ClientRuntimeManager.getInstance().getConfigFolder(), "EnableDeleteAfterBackup.txt").exists();
	}

	/**
	 * Two-way sync: delete a local file that another machine deleted.
	 */
	public final boolean isDeleteOption() {
		return deleteOption;
	}

	public final boolean isUseVss() {
		return useVss;
	}

	public final void setUseVss(boolean useVss) {
		this.useVss = useVss;
	}

	public final void setBackupLocked(boolean backupLocked) {
		this.backupLocked = backupLocked;
	}

	public final boolean isUseLocalCache() {
		return useLocalCache;
	}

	public final int getNumVersionsToKeep() {
		return numVersionsToKeep;
	}

	public final void setVersionsToKeep(int numVersionsToKeep) {
		this.numVersionsToKeep = numVersionsToKeep;
	}

	/**
	 * Backup type 1, 2 or 3.
	 */
	public final int getBackupType() {
		return backupType;
	}

	public final void setDeltaThreshold(int deltaThreshold) {
		this.deltaThreshold = deltaThreshold;
	}

	/**
	 * How a restore treats an existing local file (passed to FileEntry.shouldOverwrite).
	 */
	public final int getOverwriteSetting() {
		return overwriteSetting;
	}

	public final boolean isChecksumRequired() {
		return checksumRequired;
	}

	public final boolean isReportProgress() {
		return reportProgress;
	}

	public final boolean isMatchingRequired() {
		return matchingRequired;
	}

	public final int getMatchingLevel() {
		return matchingLevel;
	}

	// ---------------------------------------------------------------------------------------------
	// E-mail
	// ---------------------------------------------------------------------------------------------

	public final boolean isSendEmail() {
		return sendEmail;
	}

	public final void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public final String getEmailRecipient() {
		return emailRecipient;
	}

	public final void setEmailRecipient(String emailRecipient) {
		this.emailRecipient = emailRecipient;
	}

	/**
	 * 0 = always, or ClientConfig.EMAIL_ON_SUCCESS / EMAIL_ON_FAILURE.
	 */
	public final int getEmailOption() {
		return emailOption;
	}

	// ---------------------------------------------------------------------------------------------
	// Schedule
	// ---------------------------------------------------------------------------------------------

	public final boolean isScheduled() {
		return scheduled;
	}

	public final void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	/**
	 * 1 weekly (week days at hour:minute) or ONE_TIME.
	 */
	public final Integer getScheduleType() {
		return Integer.valueOf(scheduleType);
	}

	public final void setScheduleType(int scheduleType) {
		this.scheduleType = scheduleType;
	}

	public final void setLastRunTime(long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	/**
	 * Milliseconds from now until the next scheduled run (local time), or -1 when none is due: the
	 * profile is not scheduled, a weekly schedule has no day, or the one-time run has already run.
	 * An overdue one-time run gives a negative delay.
	 */
	public final long getNextRunDelay(long now) {
		if (!scheduled) {
			return -1L;
		}
		if (scheduleType == ONE_TIME.intValue()) {
			// A one-time run counts as done once lastRunTime reaches its time.
			if (oneTimeRun <= 0 || lastRunTime >= oneTimeRun) {
				return -1L;
			}
			// The result is negative when the time has passed and the run has not happened.
			return oneTimeRun - now;
		}
		if (scheduleType != WEEKLY.intValue()) {
			return -1L;
		}
		// Uses the default time zone, so hour:minute is local wall-clock time.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, scheduleHour);
		cal.set(Calendar.MINUTE, scheduleMinute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Today and the next seven days: a time already passed today comes again in a week
		for (int i = 0; i <= 7; i++) {
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so -1 gives the DAY_NAMES index. Example: now
			// is Monday 10:00 and only Monday 09:00 is set. Today is past, so the result is next
			// Monday, 167 h = 601,200,000 ms.
			if (scheduleDays[cal.get(Calendar.DAY_OF_WEEK) - 1] && cal.getTimeInMillis() > now) {
				return cal.getTimeInMillis() - now;
			}
			// Adding a day keeps hour:minute, also across a daylight-saving change.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return -1L;
	}

	// ---------------------------------------------------------------------------------------------
	// Folders and excludes
	// ---------------------------------------------------------------------------------------------

	/**
	 * The top-level folders (live list: changes are stored by the next save).
	 */
	public final List<FolderEntry> getIncludedFolders() {
		return includedFolders;
	}

	public final void setIncludedFolders(List<FolderEntry> includedFolders) {
		this.includedFolders = includedFolders;
	}

	/**
	 * The top-level folder list, from which the entries flagged ignored (those added for one run)
	 * are removed after a run.
	 */
	public final List<FolderEntry> getIgnoredEntries() {
		// This is the same live list as getIncludedFolders, so removing from it removes folders
		// from the profile.
		return includedFolders;
	}

	/**
	 * Adds a top-level folder with a generated server path, unless the profile already has it.
	 */
	public final void addTopLevelFolder(File folder) {
		for (FolderEntry fe : includedFolders) {
			// Exact string comparison of absolute paths, with no case folding or canonical form.
			if (fe.getPath().equals(folder.getAbsolutePath())) {
				return;
			}
		}
		// The server path is checked against the current entries, so it is unique among them.
		includedFolders.add(new FolderEntry(folder.getAbsolutePath(), generateServerPath(folder, includedFolders), ""));
	}

	/**
	 * The top-level folder whose local path is, or contains, the given absolute path; null if none.
	 */
	public final FolderEntry findTopLevelFolder(String absolutePath) {
		for (FolderEntry fe : includedFolders) {
			String top = fe.getPath();
			// The added separator keeps /data/ab from matching the folder /data/a. A root that
			// already ends in one, such as /, does not get a second. The first match in list order
			// wins, even when a later folder is deeper.
			if (absolutePath.equals(top) || absolutePath.startsWith(top.endsWith(File.separator) ? top : top + File.separator)) {
				return fe;
			}
		}
		return null;
	}

	/**
	 * The top-level folder stored under that server path; null if none.
	 */
	public final FolderEntry findFolderByServerPath(String serverPath) {
		for (FolderEntry fe : includedFolders) {
			if (serverPath.equals(fe.getServerPath())) {
				return fe;
			}
		}
		return null;
	}

	/**
	 * The first top-level folder's path ("" when there is none).
	 */
	public final String getRootPath() {
		return includedFolders.isEmpty() ? "" : includedFolders.get(0).getPath();
	}

	/**
	 * The first top-level folder (null when there is none).
	 */
	public final File getTopFolder() {
		return includedFolders.isEmpty() ? null : new File(includedFolders.get(0).getPath());
	}

	public final List<ExcludedPath> getExcludedPaths() {
		return excludedPaths;
	}

	public final void setExcludedPaths(List<ExcludedPath> excludedPaths) {
		this.excludedPaths = excludedPaths;
	}

	/**
	 * The excluded paths that lie in the given top-level folder.
	 */
	public final List<String> getExcludedPaths(FolderEntry folder) {
		List<String> result = new ArrayList<String>();
		String top = folder.getPath();
		String prefix = top.endsWith(File.separator) ? top : top + File.separator;
		for (ExcludedPath ep : excludedPaths) {
			// Same prefix rule as findTopLevelFolder: the folder itself or a path below it.
			if (ep.getPath().equals(top) || ep.getPath().startsWith(prefix)) {
				result.add(ep.getPath());
			}
		}
		return result;
	}

	/**
	 * The paths of all excluded files and folders.
	 */
	public final Collection<String> getExcludedFolders() {
		// A set, so duplicates collapse and order is lost.
		Set<String> result = new HashSet<String>();
		for (ExcludedPath ep : excludedPaths) {
			result.add(ep.getPath());
		}
		return result;
	}

	/**
	 * A server path for a new top-level folder: the folder's name (letters and digits of the path
	 * for a root), with _2, _3 ... added when an entry already uses it.
	 */
	public static String generateServerPath(File folder, List<FolderEntry> entries) {
		String base = folder.getName();
		if (base.length() == 0) {
			// A root has no name: C:\ gives "C", while / leaves nothing and becomes "root".
			base = folder.getAbsolutePath().replaceAll("[^A-Za-z0-9]", "");
		}
		if (base.length() == 0) {
			base = "root";
		}
		String candidate = base;
		// Example: with base Docs, and Docs and docs_2 taken, the result is Docs_3 because the
		// check ignores case.
		for (int n = 2; isServerPathUsed(candidate, entries); n++) {
			candidate = base + "_" + n;
		}
		return candidate;
	}

	private static boolean isServerPathUsed(String serverPath, List<FolderEntry> entries) {
		for (FolderEntry fe : entries) {
			if (serverPath.equalsIgnoreCase(fe.getServerPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The server-side path of a file: the server path of its top-level folder followed by the
	 * file's path inside that folder, "/" separated (the server path alone for the folder itself).
	 */
	public static String buildRelativePath(String topLevelFolder, String serverPath, File file) {
		String filePath = file.getAbsolutePath();
		// Example: top /home/u/Docs, server path Docs and file /home/u/Docs/a/b.txt give
		// Docs/a/b.txt. A file outside the top folder keeps only its name.
		String inside = filePath.startsWith(topLevelFolder) ? filePath.substring(topLevelFolder.length()) : file.getName();
		inside = inside.replace(File.separatorChar, '/');
		while (inside.startsWith("/")) {
			inside = inside.substring(1);
		}
		// A null server path leaves only the path inside the folder.
		String base = serverPath == null ? "" : serverPath.replace('\\', '/');
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		if (inside.length() == 0) {
			return base;
		}
		return base.length() == 0 ? inside : base + "/" + inside;
	}

	// ---------------------------------------------------------------------------------------------
	// Comparison with the server
	// ---------------------------------------------------------------------------------------------

	/**
	 * Compares the files of a local folder with the server's listing of the same folder and gives
	 * each file's status (sorted by path). serverTopLevelFolder is the server path of the top-level
	 * folder; serverIndex picks the server (see getServerUrl(int)).
	 */
	public final List<FileStatusHolder> compareWithServer(String serverTopLevelFolder, File localStartingFolder, boolean recursive, int serverIndex) throws CodedException, IOException {
		FolderEntry top = findFolderByServerPath(serverTopLevelFolder);
		// When no top-level folder has that server path, the local starting folder serves as the
		// top.
		String topLevelPath = (top != null) ? top.getPath() : localStartingFolder.getAbsolutePath();
		List<FileStatusHolder> result = new ArrayList<FileStatusHolder>();
		compareFolder(getServerUrl(serverIndex), topLevelPath, serverTopLevelFolder, localStartingFolder, recursive, result);
		// Sorted by FileStatusHolder's own ordering.
		Collections.sort(result);
		return result;
	}

	private void compareFolder(String url, String topLevelPath, String serverPath, File folder, boolean recursive, List<FileStatusHolder> result) throws CodedException, IOException {
		// One server request per folder; recursion sends another request for each subfolder.
		String listing = new SyncriBoxApiClient().fetchFileList(url, profileName, userId, password, encryptionKey, buildRelativePath(topLevelPath, serverPath, folder), false, true);
		// The server reports a failure as text starting with ERROR.
		if (listing.startsWith("ERROR")) {
			throw new CodedException(listing);
		}
		Set<String> onServer = new HashSet<String>();
		LineNumberReader reader = new LineNumberReader(new StringReader(listing));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			FileEntry entry = new FileEntry(line);
			// Names are compared exactly, case included, against the local names below.
			onServer.add(entry.getName());
			File localFile = new File(folder, entry.getName());
			if (entry.isDirectory()) {
				if (recursive) {
					// topLevelPath and serverPath stay the same, so the subfolder's server path is
					// built from its local path.
					compareFolder(url, topLevelPath, serverPath, localFile, true, result);
				}
			} else {
				FileStatusHolder holder = new FileStatusHolder();
				holder.setLocalFile(localFile);
				holder.setSizeOnServer(entry.getSize());
				holder.setLastModifiedOnServer(entry.getLastModified());
				result.add(holder);
			}
		}
		// listFiles gives null when the folder is missing or unreadable. Then only the server's
		// files are listed.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				// Local entries the server lacks are new on the client. Without recursive, only
				// plain files of this folder count.
				if (!onServer.contains(child.getName()) && (recursive || child.isFile())) {
					addNewOnClient(child, result);
				}
			}
		}
	}

	// A file the server does not have (a folder: all files in it)
	private static void addNewOnClient(File file, List<FileStatusHolder> result) {
		if (file.isDirectory()) {
			// An unreadable folder adds nothing.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addNewOnClient(child, result);
				}
			}
		} else {
			FileStatusHolder holder = new FileStatusHolder();
			holder.setLocalFile(file);
			result.add(holder);
		}
	}

	/**
	 * @return the plugins that run before and after this profile's folders (plugin.N keys of the profile file)
	 */
	public final List<Plugin> getPlugins() {
		return plugins;
	}
}

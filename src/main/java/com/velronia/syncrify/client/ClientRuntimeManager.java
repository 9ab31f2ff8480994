package com.velronia.syncrify.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import logging.Logger2;
import util.FileHelper;
import util.FileUtils2;
import util.OsUtils;

public final class ClientRuntimeManager {

	static {
		// These values are looked up but not kept
		System.getProperty("control.panel.service.name", "BMService");
		System.getProperty("control.panel.service.desc", "Backup Monitor Service");
		System.getProperty("control.panel.service.exe", "BMService.exe");
	}

	public static final String clientJarName = System.getProperty("syncrify.client.jar.name", "clientRT.jar"), 
			clientTemplateName = System.getProperty("syncrify.client.jar.tmpl", "clientRT.tmpl");

	static {
		System.getProperty("loader.jar.name", "Loader.jar");
	}
	
	private static ClientRuntimeManager self = null;

	/**
	 * The first call runs the constructor, which loads client.properties into the system
	 * properties, so later property lookups such as syncrify.custom.home see the file's values.
	 */
	public static ClientRuntimeManager getInstance() {
		if (self == null) {
			self = new ClientRuntimeManager();
		}
		return self;
	}

	List<File> pidFiles = new ArrayList<File>();
	private boolean		pidMonitorStarted = false;

	private ClientRuntimeManager() {

		// Load client properties file into system properties
		try {
			File f = null;
			if ((f = new File("client.properties")).exists() == false) {
				return; // Configuration file does not exist
			}

			FileInputStream fis = null;
			fis = new FileInputStream(f);
			// Values from the file are merged over the existing system properties; keys already
			// set are replaced.
			try {
				System.getProperties().load(fis);
			} finally {
				fis.close();
			}

		} catch (FileNotFoundException e) {
			System.err.println("Error: client.properties file could not be opened for reading. " + e.getMessage());
		} catch (IOException e) {
			System.err.println("Error occurred while loading values from client.properties file.");
		}
	}

	/**
	 * Writes this process id into the lock file, replacing any content, and returns false if an
	 * existing file cannot be taken over or the write fails.
	 */
	public final boolean acquirePidFile(String fileName) {
		File lockFile = null;
		FileOutputStream fos = null;
		FileHelper fu = null;

		// Create a lock file in the config folder
		lockFile = new File(getConfigFolder(), fileName);

		if (lockFile.exists()) {
			// An existing file is only taken over when the helper allows it
			fu = new FileHelper();
			if (fu.canTakeOver(lockFile) == false) {
				return false;
			}
		}

		try {
			fos = new FileOutputStream(lockFile);
			try {
				fos.write(FileUtils2.getProcessId().getBytes());
				fos.flush();
			} finally {
				fos.close();
			}

			fu = new FileHelper();
			fu.applyPermissions(lockFile.toPath());

			// Set delete-on-exit method
			lockFile.deleteOnExit();
			return true;

		} catch (Exception e) {
			Logger2.log(40000, this, "Unable to lock " + lockFile.getAbsolutePath() + ". Error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Succeeds only when the file is missing or stale. It then appends this process id, adds the
	 * file to the list the monitor keeps touching, and returns true even if the append failed.
	 */
	public final boolean registerPidFile(String fileName) {
		File lockFile;

		lockFile = new File(getConfigFolder(), fileName);
		// A file touched within the last minute is taken to belong to a running process.
		if (isPidStale(lockFile) == false) {
			return false;
		}

		try {
			String line = FileUtils2.getProcessId() + FileUtils2.NEWLINE;
			FileOutputStream fos = new FileOutputStream(lockFile, true);
			try {
				fos.write(line.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}

		} catch (Exception e) {
			Logger2.log(40000, this, "Unable to lock " + fileName + " file. " + e.getMessage());
		}

		// Set delete-on-exit method
		lockFile.deleteOnExit();

		pidFiles.add(lockFile);

		// If not already started launch the thread to update these files every 30 seconds.
		if (!pidMonitorStarted) {
			pidMonitorStarted = true;
			PidMonitor pm = new PidMonitor(this);
			Thread th = new Thread(pm);
			th.start();
		}
		return true;
	}

	public final void shareDataOnMac() {

		// Sanitization
		if (!OsUtils.isMac()) {
			String myOsName = System.getProperty("os.name").toLowerCase();
			Logger2.log(30000, this, "Trying to set shared path in a non-Windows OS. OS name = " + myOsName);
			return;
		}

		String sharedPath = "/Users/Shared";
		File userHomeFolder = new File(getUserHomeFolder());
		File sharedRootDataFolder = new File(sharedPath + FileUtils2.SEPARATOR + "SyncrifyData");

		if (!sharedRootDataFolder.exists()) {
			sharedRootDataFolder.mkdirs();
		}

		// Setting permissions allowing users to add files and folders in this
		// folder.
		sharedRootDataFolder.setReadable(true, false);
		sharedRootDataFolder.setWritable(true, false);

		if (!userHomeFolder.exists()) {
			Logger2.log(20000, this, "Data folder not found in user's home directory.");
		}
		try {
			// The copy runs even when the home data folder is missing; only a log entry marks that
			// case.
			FileUtils2.copyFolder(userHomeFolder, sharedRootDataFolder, null, true, 3);
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to copy files from user's home directory to shared. " + e.getMessage());
		}
	}

	public final void shareDataOnWindows() {

		// Sanitization
		String myOsName = System.getProperty("os.name").toLowerCase();
		if (myOsName.indexOf("windows") == -1) {
			Logger2.log(30000, this, "Trying to set shared path in a non-Windows OS. OS name = " + myOsName);
			return;
		}

		String sharedPath = System.getenv("ALLUSERSPROFILE");  // This is only available on Windows
		if (sharedPath == null || sharedPath.trim().length() == 0) { // Possibly the OS type is not Windows based.
			Logger2.log(30000, this, "Unable to fetch the path for All User profile");
			return;

		}

		File userHomeFolder = new File(getUserHomeFolder());
		File sharedRootDataFolder = new File(sharedPath + FileUtils2.SEPARATOR + "SyncrifyData");
		if (sharedRootDataFolder.exists() == false) {
			sharedRootDataFolder.mkdirs();
		}

		if (!userHomeFolder.exists()) {
			Logger2.log(20000, this, "Data folder not found in user's home directory.");
		}
		try {
			FileUtils2.copyFolder(userHomeFolder, sharedRootDataFolder, null, true, 3);
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to copy files from user's home directory to shared. " + e.getMessage());
		}
	}

	public final File getClientJarFile() {
		File f = new File(getConfigFolder(), "reqLibs");	
		f = new File(f, clientJarName);
		return f;
	}

	/**
	 * Resolution order: the syncrify.custom.home property, then the Windows or Mac shared
	 * SyncrifyData folder, then the user's data folder. The returned path always ends with a file
	 * separator.
	 */
	public final String getConfigFolder() {
		String customHome = System.getProperty("syncrify.custom.home", "");
		String userHome = "";

		File dataHomeLocation;

		// For Windows machine, set location in to the AllUsers profile
		if ((customHome == null || customHome.length() == 0) && OsUtils.isWindows()) {
			// The shared folder is used when it already exists or when the user data folder does
			// not exist yet. An existing user folder takes precedence over a shared folder that is
			// still missing.
			customHome = getWindowsSharedPath(false);
			if (!(dataHomeLocation= new File(customHome)).exists()) {
				File userHomeLocation;
				if (!(userHomeLocation = new File(getUserHomeFolder())).exists()) {
					dataHomeLocation.mkdirs(); // Neither shared data, nor user home exists. User's user folder not yet initialized
				} else {
					customHome = null; // If user's user folder exists, we will no longer need the customHome directory
				}
			} 
		}

		if ((customHome == null || customHome.length() == 0) && OsUtils.isMac()) {
			customHome = getMacSharedPath(false);
			if (!(dataHomeLocation= new File(customHome)).exists()) {
				File userHomeFolder;
				if (!(userHomeFolder = new File(getUserHomeFolder())).exists()) {
					dataHomeLocation.mkdirs(); // Neither shared data, nor user home exists. User's user folder not yet initialized
				} else {
					customHome = null; // If user's user folder exists, we will no longer need the customHome directory
				}
			} 
		}

		if (customHome == null || customHome.length() == 0) { // If not already been set
			customHome = getUserHomeFolder(); // Need data to the user's home folder
			userHome = customHome;
		}

		String configFolderName = customHome + FileUtils2.SEPARATOR;
		// If the user folder was chosen but is missing, the shared folder is created and returned
		// instead on Windows and Mac.
		if ((dataHomeLocation = new File(configFolderName)).exists() == false) {
			if (OsUtils.isWindows() && customHome.equals(userHome)) {
				// For Windows machine, set location in to the AllUsers profile
				dataHomeLocation = new File(getWindowsSharedPath(false));
			}
			if (OsUtils.isMac() && customHome.equals(userHome)) {
				dataHomeLocation = new File(getMacSharedPath(false));
			}
			dataHomeLocation.mkdirs(); // Create the config folder
			configFolderName = dataHomeLocation.getAbsolutePath() + FileUtils2.SEPARATOR;
		}

		return configFolderName;
	}

	/**
	 * With checkIfExists false the path is returned whether or not the folder exists; with true a
	 * missing folder gives null.
	 */
	public static String getMacSharedPath(boolean checkIfExists) {
		String sharedPath = "/Users/Shared";
		File f = null;
		if ((f = new File(sharedPath + FileUtils2.SEPARATOR + "SyncrifyData")).exists() == false && checkIfExists) {
			return null;
		}
		return f.getAbsolutePath();
	}

	/**
	 * Returns null when ALLUSERSPROFILE is unset or blank, whatever checkIfExists is.
	 */
	public final String getWindowsSharedPath(boolean checkIfExists) {
		String sharedPath;
		sharedPath = System.getenv("ALLUSERSPROFILE");  // This is only available on Windows
		if (sharedPath == null || sharedPath.trim().length() == 0) { // Possibly the OS type is not Windows based.
			Logger2.log(30000, this, "Unable to get Shared Path on Windows OS");
			return null;
		}

		File f = null;
		if ((f = new File(sharedPath + FileUtils2.SEPARATOR + "SyncrifyData")).exists() == false && checkIfExists) {
			return null;
		}
		return f.getAbsolutePath();
	}

	/**
	 * Lookup order: the custom.jvm.path property, then a bundled jre under the working directory,
	 * then java.home/bin/java on non-Windows, then a bare executable name resolved through PATH.
	 */
	public final String getJvmPath() {
		String jvmPath;
		if ((jvmPath = System.getProperty("custom.jvm.path")) == null) {
			if (OsUtils.isWindows()) {
				if (new File("jre/bin/java.exe").exists()) {
					jvmPath = "jre/bin/java.exe";
				} else {
					jvmPath = "java.exe";
				}
			} else {
				if (new File("jre/bin/java").exists()) {
					jvmPath = "jre/bin/java";

				} else {
					File f = null;
					if ((f = new File(System.getProperty("java.home", ""), "bin/java")).exists()) {
						jvmPath = f.getAbsolutePath();
					} else {
						jvmPath = "java";
					}
				}
				Logger2.log(20000, this, "JVM path: " + jvmPath);
			}
		} else {
			Logger2.log(20000, this, "Fetched JVM path from properties. ");
		}
		return jvmPath;
	}

	/**
	 * Builds the path from user.home and Profile.dataFolderName. If user.home is unset, the result
	 * starts with a separator.
	 */
	private static String getUserHomeFolder() {
		return System.getProperty("user.home", "") + FileUtils2.SEPARATOR + Profile.dataFolderName;
	}

	public final File getStrictSslFile() {
		File strictSslFile = null;
		strictSslFile = new File(getConfigFolder(), "strictSSL.dat");
		return strictSslFile;
	}

	/**
	 * True when a custom home is set, or when the platform's shared SyncrifyData folder already
	 * exists.
	 */
	public final boolean isCustomHomeConfigured() {
		if (System.getProperty("syncrify.custom.home", "").length() > 0) {
			return true;
		}
		if (OsUtils.isWindows()) {
			if (getWindowsSharedPath(true) != null) {
				return true;
			}
		} else if(OsUtils.isMac()) {
			if (getMacSharedPath(true) != null) {
				return true;
			}
		} 
		return false;
	}

	private static boolean isPidStale(File f) {

		if (!f.exists()) {
			return true;
		}

		// Stale means untouched for over 60 seconds; a file modified at now minus 61000 ms is
		// stale, one at now minus 30000 ms is not.
		if (f.lastModified() < System.currentTimeMillis() - 1L * 60 * 1000) {
			return true;

		} else {
			return false;
		}
	}

	public final boolean isClientPidStale(String fn) {
		return isPidStale(new File(ClientRuntimeManager.getInstance().getConfigFolder(), fn));
	}

	/**
	 * Sets read and write permission for all users, not just the owner; a missing file is left
	 * alone.
	 */
	public static void makeReadWrite(File f) {
		if (f.exists()) {
			f.setReadable(true, false);  //readable for all users
			f.setWritable(true, false); // writable for all users
		}
	}
}

package com.velronia.syncrify.client.syncribox;

import config.Localizer;
import config.ServerConfig;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.ClientRuntimeManager;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.Profile;
import com.velronia.syncrify.client.ProfileLocker;
import com.velronia.syncrify.client.RestartHelper;
import com.velronia.syncrify.client.SyncriBoxApiClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.NodeList;

import logging.Logger2;

import platform.ByteEncoder;

import platform.DirWatcher;
import platform.DirWatcherListener;
import platform.FileAttributes;
import platform.SpecialFolders;

import util.FileLockChecker;
import util.FileUtils2;
import util.OsUtils;
import util.Tokenizer;

import xml.XmlDocument;

/**
 * Manages SyncriBox service on client side:
 * 
 * 1. Allows setting of SyncriBox user name, password and URL
 * 2. Creates profile for SyncriBox and keeps it up to date
 * 3. Starts server and client watchers
 *
 */
public final class SyncriBoxManager implements DirWatcherListener {

	/** Hash table of paths on a disk and WatchedFile */
	private Hashtable<Path, WatchedFile> watchedFiles = new Hashtable<Path, WatchedFile>();

	/** Indicates if to stop the watching or not */
	private boolean stopped = false;

	/** Counts the calls of start(); the watcher threads of an earlier start end */
	private volatile int startCount = 0;

	/** Set to true while a backup runs, so file events are ignored */
	private boolean paused  = false;

	/** Active SyncriBox profile */
	private Profile profile = null;

	/** SyncriBox credentials */
	private SyncriBoxCredentials credentials;

	/** Used to bring backup parameters into Syncrify */
	private BackupWatcher backupWatcher;

	/** ID of the last artifact processed */
	private long lastArtifactId;

	/** Track when a backup was last run */
	private long lastFullBackupTime;

	/**
	 * Constructor
	 */
	public SyncriBoxManager(BackupWatcher backupWatcher){
		this.backupWatcher = backupWatcher;
	}

	/**
	 * Create the SyncriBox profile when none exists
	 * @param syncriBoxCredentials the credentials for SyncriBox
	 */
	private void addProfile(SyncriBoxCredentials syncriBoxCredentials, List<File> topLevelFolders) {

		SyncriBoxApiClient api = new SyncriBoxApiClient();
		ServerConfig serverConfig = api.fetchServerConfig(syncriBoxCredentials);
		if ( serverConfig == null ) {
			Logger2.log(40000, this, "Unable to add profile for SyncriBox. Server configuration parameters is invalid.");
			return;
		}

		// Pass the server configuration to the backup watcher
		if (backupWatcher != null) {
			backupWatcher.setConfig(serverConfig);
		}

		// The profile is named after the user id, which is the name loadProfile later uses to find
		// it.
		Profile profile = Profile.open(syncriBoxCredentials.getUid(), true);
		profile.setServerUrl(syncriBoxCredentials.getServerUrl());
		profile.setUserId(syncriBoxCredentials.getUid());
		profile.setPassword(syncriBoxCredentials.getPwd());
		profile.setProfileType(1);
		profile.setSyncriBoxProfile(true);
		profile.setOsUserName(System.getProperty("user.name"));
		profile.setAutoStart(true);
		profile.setScheduleType(1);
		profile.setEncryptionKey(serverConfig.getEncryptionKey());
		// Include/exclude folders
		if ( topLevelFolders.size() > 0 ) {
			List<FolderEntry> afh = new ArrayList<FolderEntry>();
			for ( File aFile : topLevelFolders) {
				FolderEntry fe = new FolderEntry();
				fe.setServerPath(Profile.generateServerPath(aFile, afh));
				fe.setPath(aFile.getAbsolutePath());
				// The mask entries are separated by "|" and each starts with "^".
				fe.setExcludeMask("^~|^*.tmp|^.DS_Store|^thumbs.db|^desktop.ini|^syncriboxhf.ico"); // always exclude files beginning with ~
				afh.add(fe);
			}
			profile.setIncludedFolders(afh);
		}
		profile.setVersionsToKeep(3);
		// Delta transfer uses a threshold of 10000000 when the server enables it, and 0 otherwise.
		profile.setDeltaThreshold(serverConfig.isDeltaEnabled() == true ? 10000000 : 0);
		profile.save(false);
	}

	/**
	 * Periodically polls the SyncriBox server for files to back up
	 */
	protected final void pollServer(int thisStart) {
		while (true) {
			long start = System.currentTimeMillis();
			FileUtils2.sleep(60000);
			if ( stopped || thisStart != startCount ) return;

			// If the system comes back from being in sleep mode, schedule a full backup
			if ( System.currentTimeMillis() - start > 120000L){
				this.lastFullBackupTime = System.currentTimeMillis() - 86401000L;
				Logger2.log(10000, "SyncriBoxExecutor", "Running a full backup. Looks like machine woke up from sleep");
				runDailyBackupIfDue();
			}

			// The profile locked is the one unlocked at the end of the cycle, even if start() or
			// configure replace it meanwhile
			Profile lockedProfile = profile;
			try {
				int profileNo = ProfileLocker.getInstance().lock(lockedProfile);
				SyncriBoxApiClient api = new SyncriBoxApiClient();

				Logger2.log(10000, "SyncriBoxExecutor", "Fetching artifact");
				String response = api.fetchSyncBoxUpdates(profile.getServerUrl(profileNo), profile.getUserId(), profile.getPassword(), lastArtifactId);
				if (Logger2.isDebugEnabled("SyncriBoxExecutor"))  Logger2.log(10000, "SyncriBoxExecutor", "Artifact: " + response);

				XmlDocument doc = new XmlDocument(FileUtils2.toStream(response));
				int statCode = Integer.parseInt(doc.getValue("/SyncriBox/StatCode"));
				// A stat code of -2 means rejected credentials; it, and any code other than 1,
				// skips the cycle and the loop retries after the next sleep.
				if ( statCode == -2 ) {
					Logger2.log(40000, this, "Authentication failed. Ensure userid/password is correct.");
					continue;
				}

				if ( statCode != 1 ) {
					continue;
				}

				// We are here: all is good
				long fetchedLastId = Long.parseLong(doc.getValue("/SyncriBox/LastId"));
				// A LastId below the local one means the server's counter went back; adopting it
				// keeps later artifacts from being skipped as already seen.
				if ( fetchedLastId >= 0 && fetchedLastId < lastArtifactId ) {
					lastArtifactId = fetchedLastId;
					Logger2.log(20000, this, "Detected a server restart. Resetting last ID.");
				}

				NodeList nl = doc.getNodes("/SyncriBox/SyncriBoxArtfacts/SyncriBoxArtifact");

				// Get all the path to folders that need run backup on. We will use a hashset, to ensure duplicates are removed
				Set<String> hs = new HashSet<String>();
				for ( int i=0; i<nl.getLength(); i++) {
					long theId = Long.parseLong(doc.getChildValue(nl.item(i), "Id"));
					String path = doc.getChildValue(nl.item(i), "ServerPath");
					String deeperFolderName = doc.getChildValue(nl.item(i), "DeeperFolderName");

					// lastArtifactId only grows within a poll and becomes the high-water mark sent
					// with the next fetch.
					if ( theId > lastArtifactId ) {
						lastArtifactId = theId;
					}
					FolderEntry fe = profile.findFolderByServerPath(path);
					// Each entry is encoded as "topLevelPath|targetPath" and split back on "|"
					// below; the set removes duplicates so each target is backed up once per poll.
					String anItem = fe.getPath() + "|" + fe.resolve(deeperFolderName).getAbsolutePath();

					hs.add(anItem);
					Logger2.log(10000, "SyncriBoxExecutor", "Adding: " + anItem + " for backup");
				}

				Iterator<String> iter = hs.iterator();
				while (iter.hasNext()){
					String tempKey = iter.next();
					Tokenizer vTok = new Tokenizer(tempKey, "|");

					Logger2.log(10000, "SyncriBoxExecutor", "Running backup on: " + vTok.getToken(0) +
							", path: " + vTok.getToken(1));

					// runBackup stops the DirWatcher while it runs, so file events caused by the
					// server-driven backup are not queued as client changes.
					runBackup(new File(vTok.getToken(0)), new File(vTok.getToken(1)), false);
				}
			} catch (Exception e) {
				Logger2.log(40000, this, "Unable to fetch SyncriBox artifacts. " + e.getMessage());
			} finally {
				ProfileLocker.getInstance().unlock(lockedProfile);
			}
		}
	}

	/**
	 * @return a description of all watched files
	 */
	public final String describeWatchedFiles() {
		// Iterate over this.watchedFiles and append to this string for each Path
		Enumeration<Path> watchedEnum = watchedFiles.keys();
		StringBuffer sb = new StringBuffer();
		while ( watchedEnum.hasMoreElements()) {
			Path aFile = watchedEnum.nextElement();
			WatchedFile we = watchedFiles.get(aFile);
			sb.append(aFile.toString() + " - " + we.toString()+ FileUtils2.NEWLINE);
		}
		return sb.toString();
	}

	/**
	 * Start SyncriBox service. Looks up the profile for the stored credentials and starts the watchers
	 * @return status of the operation
	 */
	public final int start() {
		// credentials must already be set through configure or setCredentials, or this line throws
		// a NullPointerException.
		profile = loadProfile(credentials.getUid());

		// Setup encryption key
		if ( profile == null ) {
			// Returns 1 when no profile exists for the stored user id; 0 means both watcher
			// threads were started.
			return 1;
		} else if ( !backupWatcher.confirmEncryptionPassword(profile.getEncryptionKey())) {
			Logger2.log(30000, this, "Encryption password does not match with server's key");
		}

		stopped = false;
		final int thisStart = ++startCount;

		try {
			DirWatcher.getInstance().addListener(this);

			List<FolderEntry> afh = profile.getIncludedFolders();
			for ( FolderEntry folderEntry : afh ) {
				File topLevelFolder = new File(folderEntry.getPath());

				// Ensure the real folder exists on the disk
				if ( !topLevelFolder.exists() || !topLevelFolder.isDirectory()) {
					continue;
				}

				try {
					DirWatcher.getInstance().register(topLevelFolder.toPath());
				} catch (Exception e) {
					Logger2.log(40000, this, "Unable to add " + topLevelFolder.getAbsolutePath() + " to watch list. " + e.getMessage());
				}
			}
		} catch (Throwable e) {
			Logger2.log(40000, this, "Unable to start watching folders: " + e.getMessage());
		}

		// Setup a thread that checks the watched files every 10 seconds and runs
		// backup on those that are ready.
		Runnable r = new Runnable(){
			@Override
			public void run() {
				while ( true ) {
					// Wait before checking the watched files
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						break;
					}
					// Both stop() and a cleared profile end the thread; stop() is seen here within
					// one 10000 ms sleep.
					if ( stopped || thisStart != startCount ) {
						break;
					}
					// profile is read on every cycle, so the profile assigned in configure is the
					// one used afterwards.
					if ( profile == null ) {
						break;
					}

					try {
						// Check if daily backup needs to be run
						runDailyBackupIfDue();

						if ( Logger2.isDebugEnabled("SyncriBoxExecutor") && watchedFiles.size() > 0) {
							Logger2.log(10000, "SyncriBoxExecutor", "Printing existing watched files. Total: " +
									watchedFiles.size());

							Enumeration<Path> watchedEnum = watchedFiles.keys();
							while ( watchedEnum.hasMoreElements()) {
								Path path = watchedEnum.nextElement();
								WatchedFile we = watchedFiles.get(path);
								Logger2.log(10000, "SyncriBoxExecutor", "Path: " + path + ", WF: " + we.toString());
							}
						}

						// Run a loop through all the files and see if Syncriboxexecutor should run backup on them
						Enumeration<Path> watchedEnum = watchedFiles.keys();
						List<Path> pathsToRemove = new ArrayList<Path>(); // List of paths that will be removed from the watchedFiles object
						while ( watchedEnum.hasMoreElements()) {
							Path path = watchedEnum.nextElement();
							WatchedFile we = watchedFiles.get(path);

							// A path is acted on only when an event arrived after its last backup
							// and it is still queued; wsRunning and wsCompleted entries are
							// skipped until onFileEvent re-queues them.
							boolean shouldRunBackup = we.lastRunTime < we.lastEventTime && we.state == WatchState.wsQueued;
							if ( shouldRunBackup ) {
								// In case of delete, run only if the file's last modified time is more than a minute old
								shouldRunBackup = false;
								// A deleted path usually no longer exists, so lastModified()
								// returns 0 and the one-minute age test passes at once.
								if ( we.lastEventType == EventType.FILE_DELETED) {
									long ft = path.toFile().lastModified();
									if ( ft < (System.currentTimeMillis() - 60000)) {
										shouldRunBackup = true;
									}
									Logger2.log(10000, "SyncriBoxExecutor", "Running a delete on  " + path);
								}

								// In case of new file, wait a minute for it to settle
								else if ( we.lastEventType == EventType.FILE_CREATE ) {
									if ( we.lastEventTime < System.currentTimeMillis() - 60000 ){
										Logger2.log(10000, "SyncriBoxExecutor", "Running a new file  " + path);
										shouldRunBackup = true;
									} else {
										Logger2.log(10000, "SyncriBoxExecutor", "Skipping a new file  " + path + ". Will wait a minute for it to settle");
									}
								} else {
									FileLockChecker lockChecker = new FileLockChecker();

									// If the file is not busy, then mark it for running backup
									if (lockChecker.isAvailable(path) == true) {
										Logger2.log(10000, "SyncriBoxExecutor", "Running " + we.lastEventType + " on " + path);
										shouldRunBackup = true;
									}
								}
							}

							if ( shouldRunBackup ) {
								we.state = WatchState.wsRunning;

								File f = path.toFile();
								FolderEntry fe = profile.findTopLevelFolder(f.getAbsolutePath());	// Top level folder for this folder
								if ( fe == null ) {
									Logger2.log(40000, SyncriBoxManager.this, "Unable to find the top level folder for " + f);
								} else {
									if ( f.exists()) {
										runProfileBackup(profile, f, new File(fe.getPath()), false);
									} else {
										if ( f.getParentFile() != null ) {
											runProfileBackup(profile, f.getParentFile(), new File(fe.getPath()), false);
										}
									}
								}
								we.lastRunTime = System.currentTimeMillis();
								we.state = WatchState.wsCompleted;
							}

							// Always remove file that don't exist anymore. Paths that haven't been updated
							// for a long time get deleted as well
							if ( !path.toFile().exists() || we.lastEventTime < System.currentTimeMillis() - 300000) {
								pathsToRemove.add(path);
							}
						}

						// Remove the paths that don't exist anymore
						Iterator<Path> pathsIter = pathsToRemove.iterator();
						while ( pathsIter.hasNext()){
							Path thePath = pathsIter.next();
							watchedFiles.remove(thePath);
						}
					} catch (Throwable e) {
						Logger2.log(40000, SyncriBoxManager.this, "Ran into error in SyncriBox execution thread. " + e.getMessage());
					}
				}
			}
		};

		Thread clientWatcherThread = new Thread(r);
		clientWatcherThread.setName("clientWatcher");
		clientWatcherThread.start();

		Runnable r2 = new Runnable(){
			@Override
			public void run() {
				pollServer(thisStart);
			}
		};
		Thread serverWatcherThread = new Thread(r2);
		serverWatcherThread.setName("serverWatcher");
		serverWatcherThread.start();
		return 0;
	}

	/**
	 * Adds a file to a hash table of files to check for closing
	 */
	@Override
	public final void onFileEvent(Path thePath, EventType type) {
		if ( profile == null ) {
			Logger2.log( 30000, this, "Active Profile is null in. Cannot add file.");
			return;
		}

		// Directories and files starting with "~" or ending in ".tmp" are ignored, in line with
		// the exclude mask set in addProfile.
		if ( thePath == null || thePath.toFile().isDirectory() || thePath.toFile().getName().startsWith("~") ||
				thePath.toFile().getName().toLowerCase().endsWith(".tmp")) {
			return;
		}

		if ( paused ) {
			Logger2.log(20000, this, "Ignoring file save events while paused");
			return;
		}

		WatchedFile we = watchedFiles.get(thePath);
		// A new entry starts queued, and its lastEventTime is set at construction. An existing
		// entry returns to the queue only from wsCompleted or wsNeverWatched, so a backup in
		// wsRunning is not disturbed.
		if ( we == null ) {
			we = new WatchedFile(type, true);
			we.state = WatchState.wsQueued;
			watchedFiles.put(thePath, we);
		} else {
			we.lastEventTime = System.currentTimeMillis();
			we.lastEventType = type;
			if ( we.state == WatchState.wsCompleted || we.state == WatchState.wsNeverWatched) {
				we.state = WatchState.wsQueued;
			}
		}
	}

	public final Profile getProfile(){
		return profile;
	}

	public static File getHomeFolder(String homeFolderName) {
		if ( homeFolderName == null || homeFolderName.isEmpty()) {
			homeFolderName = Localizer.getInstance().getProperties().getProperty("syncribox.folder.name", "SyncriBox");
		}

		// The folder lives under user.home; the syncribox.home property overrides its name
		File syncriBoxHome = new File(System.getProperty("user.home"), System.getProperty("syncribox.home", homeFolderName));
		if ( !syncriBoxHome.exists()) {
			// The icon and desktop.ini are written only when the folder is newly created; an
			// existing folder is left as it is.
			if ( syncriBoxHome.mkdirs()) {
				// Set up the folder icon on Windows only
				if ( OsUtils.isWindows()) {
					try {
					    // Copy icon from resources to this folder: Works only on Windows
						SyncriBoxApiClient api = new SyncriBoxApiClient();
				        byte[]icon = api.loadImageBytes("images/syncriBoxIcon.gif");
				        File iconFile = new File( syncriBoxHome, "syncriboxhf.ico");
						FileUtils2.writeBytes(iconFile, icon);

						FileAttributes fileAttributes = ByteEncoder.getFileAttributes();
						fileAttributes.markAsSystem(syncriBoxHome);

						// Create desktop.ini to set the icon
						StringBuffer sb = new StringBuffer();
						// desktop.ini uses Windows line endings.
						String NL = "\r\n";
						sb.append("[.ShellClassInfo]").append(NL);
						sb.append("IconFile=syncriboxhf.ico").append(NL);
						sb.append("IconIndex=0").append(NL);
						sb.append("InfoTip=Private cloud folder for ").append(Localizer.getInstance().translate("SyncriBox")).append(NL);
						File desktopIniFile = new File(syncriBoxHome, "desktop.ini");
						FileUtils2.writeText(desktopIniFile, sb.toString());
						fileAttributes.hide(desktopIniFile);

						// Hide the icon file
						fileAttributes.hide(iconFile);

					} catch (IOException e) {
						Logger2.log(40000, "SyncriBoxExecutor", "Unable to set hidden attr for SyncriBoxHF.ico");
					}
		        }
			}
		}
		return syncriBoxHome;
	}

	/**
	 * Loads the SyncriBox profile. If one does not exist, it returns null
	 * @return the SyncriBox profile
	 */
	private static Profile loadProfile(String defaultName) {
		// If SyncriBox file exists then load it and proceed

		Profile p = Profile.open(defaultName, false);
		if ( !p.exists() ) return null;

		return p;
	}

	/**
	 * Given the credentials for sign in, and selection of folders to include, this method creates a
	 * SyncriBox profile if one doesn't exist. If one exists then it updates its top-level folders,
	 * server URL and password.
	 * 
	 * @param syncriboxFolderNames the top-level folders to include
	 * @param credentials the SyncriBox credentials
	 */
	public final void configure(List<String> syncriboxFolderNames, SyncriBoxCredentials credentials) {
		this.credentials 			= credentials;

		Profile p = loadProfile( credentials.getUid() );
		if ( p == null ) {
			List<File> syncriBoxTopLevelFolders = new ArrayList<File>();
			for (  String aFolderName : syncriboxFolderNames) {
				File aFile = new File(aFolderName);
				syncriBoxTopLevelFolders.add(aFile);
			}
			
			SpecialFolders specialFolders                  = new SpecialFolders(); 
		    
		    // Each bit of the folder bitmap selects one special folder: 1, 2, 4, 16 and 8 map to
		    // the types shown. A folder the platform cannot resolve (null) is skipped.
		    if( (credentials.getFolderBitmap() & 1) == 1) {
		    	if(specialFolders.getFolder(SpecialFolders.FolderType.STANDARD) != null) {
		    		syncriBoxTopLevelFolders.add(specialFolders.getFolder(SpecialFolders.FolderType.STANDARD));
		    	}
		    }
		    if( (credentials.getFolderBitmap() & 2) == 2) {
		    	if(specialFolders.getFolder(SpecialFolders.FolderType.DRIVE) != null) {
		    		syncriBoxTopLevelFolders.add(specialFolders.getFolder(SpecialFolders.FolderType.DRIVE));
		    	}
		    }
		    if( (credentials.getFolderBitmap() & 4) == 4) {
		    	if(specialFolders.getFolder(SpecialFolders.FolderType.DESKTOP) != null) {
		    		syncriBoxTopLevelFolders.add(specialFolders.getFolder(SpecialFolders.FolderType.DESKTOP));
		    	}
		    }
		    if( (credentials.getFolderBitmap() & 16) == 16) {
		    	if(specialFolders.getFolder(SpecialFolders.FolderType.PICTURES) != null) {
		    		syncriBoxTopLevelFolders.add(specialFolders.getFolder(SpecialFolders.FolderType.PICTURES));
		    	}
		    }
		    if( (credentials.getFolderBitmap() & 8) == 8) {
		    	if(specialFolders.getFolder(SpecialFolders.FolderType.MUSIC) != null) {
		    		syncriBoxTopLevelFolders.add(specialFolders.getFolder(SpecialFolders.FolderType.MUSIC));
		    	}
		    }
			addProfile(credentials, syncriBoxTopLevelFolders);
		} else {
			// Keep only those top-level folders in the profile that are given in the UI
			for ( String aPath : syncriboxFolderNames ) {
				p.addTopLevelFolder(new File(aPath));
			}

			// Mark all other top level folders for removal
			List<FolderEntry> afh = p.getIncludedFolders();
			List<FolderEntry> fhToRemove = new ArrayList<FolderEntry>();
			for ( FolderEntry fh : afh ) {
				// contains() compares raw strings, so a stored path only survives if it matches a
				// given name exactly.
				if ( !syncriboxFolderNames.contains(fh.getPath())) {
					fhToRemove.add(fh);
				}
			}

			// Now we have to remove all the FolderEntry items that are marked for remove
			Iterator<FolderEntry> iter = fhToRemove.iterator();
			while (iter.hasNext()){
				FolderEntry temp = iter.next();
				// Removal is deferred to this second list so afh is not changed while it is being
				// iterated.
				afh.remove(temp);
			}

			// this.credentials holds the given credentials already, so updateCredentials sees them as
			// unchanged: the stored profile takes them here
			p.setServerUrl(credentials.getServerUrl());
			p.setPassword(credentials.getPwd());
			p.save(false);
			this.profile = p;
		}
	}

	/**
	 * @return the stored SyncriBox credentials
	 */
	public final SyncriBoxCredentials getStoredCredentials() {
		SyncriBoxSettings fc = SyncriBoxSettings.getInstance();
		Profile p ;
		String connectionName = fc.getLoginName(); 
		if(connectionName != null && !connectionName.isEmpty() ){
			// Credentials are rebuilt from the profile saved under the stored login name; null is
			// returned when there is no login name or no profile.
			p = loadProfile(connectionName);	
		} else {
			return null;
		}
		
		if ( p == null ) return null;
		SyncriBoxCredentials credentials = new SyncriBoxCredentials();
		credentials.setPwd(p.getPassword());
		credentials.setServerUrl(p.getServerUrl());
		credentials.setUid(p.getUserId());

		return credentials;
	}

	/**
	 * Runs the backup in a synchronous manner, so we hold up the dirWatcher and then resume it
	 */
	public final void runBackup(File topLevelFolderForSelectedFolder, File selectedFileOrFolder, boolean recursive) {

		// paused is set before the watcher is stopped so events still arriving are dropped by
		// onFileEvent; the finally block clears it even if the backup or restart throws.
		this.paused = true;
		try {
			DirWatcher.getInstance().stop();

			runProfileBackup(profile, selectedFileOrFolder, topLevelFolderForSelectedFolder, recursive);
			List<FolderEntry> aafh = profile.getIncludedFolders();
			List<Path> afh = new ArrayList<Path>();
			for ( FolderEntry fe : aafh) {
				File aFile = new File(fe.getPath());
				afh.add(aFile.toPath());
			}

			this.paused = false;
			// Only top-level folders are re-registered; paused is cleared first so events from the
			// restarted watcher are accepted.
			DirWatcher.getInstance().restart(afh);

		} catch (Exception e) {
			Logger2.log(40000, this, "Unable to pause dirWatcher and run backup. Error: " + e.getMessage());
		} finally {
			this.paused = false;
		}
	}
	
    public final void forceFullBackup() {
        this.lastFullBackupTime = 0;
    }

	/**
	 * Runs a full backup if more than a day has passed since lastFullBackupTime.
	 */
	private void runDailyBackupIfDue() {
		// 86400000 ms is one day. A lastFullBackupTime of 0 (see forceFullBackup) always satisfies
		// this test.
		if ( lastFullBackupTime < System.currentTimeMillis() - 86400000L ) {
			// Check for RestartSBox.txt file: If it exists and a restart is possible, exit
			File restartSBox = new File(ClientRuntimeManager.getInstance().getConfigFolder(), "RestartSBox.txt");
			if(restartSBox.exists() && RestartHelper.getInstance().canRestart()) {
				// The process exits here so it can be restarted; the return is never reached.
				System.exit(0);
				return;
			}
			Logger2.log(20000, this, "Running a full daily backup.");
			runBackup(null, null, true);
		}
	}

	private final void runProfileBackup(Profile p, File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive) {
		BackupRunner c = new BackupRunner(null);
		backupWatcher.showBusyStatus();
		int rc = c.runBackup(p, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);
		backupWatcher.showIdleStatus();

		// If a full backup failed, log it and set lastFullBackupTime so the backup is retried in a minute
		if ( selectedFileOrFolder == null && topLevelFolderForSelectedFolder == null ) {
			if ( rc < 0 ) {
				// On a failed full backup the timestamp is set to one day minus 60000 ms ago, so
				// runDailyBackupIfDue sees it as due again about a minute later.
				this.lastFullBackupTime = System.currentTimeMillis() - 86400000L + 60000L ;
				Logger2.log(10000, "SyncriBoxExecutor", "Failed to run a full backup, setting the lastFullBackupTime to " + FileUtils2.formatDate(this.lastFullBackupTime));
			} else {
				this.lastFullBackupTime = System.currentTimeMillis();
			}
		}
	}

	public final void setCredentials(SyncriBoxCredentials credentials) {
		this.credentials = credentials;
	}

	public final void stop(){
		try {
			this.stopped = true;
			DirWatcher.getInstance().stop();
		} catch (IOException e) {
			Logger2.log(40000, this, e.getMessage());
		}
	}

	public final void updateCredentials(SyncriBoxCredentials newCredentials) {
		// If the credentials did not change, then skip this method
		if ( this.credentials != null && newCredentials != null && credentials.equals(newCredentials)) {
			return;
		}

		// Nothing here guards against profile or newCredentials being null; the new values are
		// saved with the profile and kept for the next comparison.
		profile.setServerUrl(newCredentials.getServerUrl());
		profile.setUserId(newCredentials.getUid());
		profile.setPassword(newCredentials.getPwd());
		profile.save(false);
		this.credentials = newCredentials;
	}

	/**
	 * Holds the entries that are stored in hash Table. This holds the time when this exact
	 * file was last updated or saved
	 */
	final class WatchedFile {
		long lastEventTime = System.currentTimeMillis();

		long lastRunTime;

		private boolean modifiedOnClient;
		WatchState state = WatchState.wsNeverWatched;
		EventType lastEventType;

		/**
		 * Constructor
		 * @param eventType the last event type that was fired in last save
		 */
		WatchedFile(EventType eventType, boolean modifiedOnClient) {
			this.lastEventType = eventType;
			// modifiedOnClient is always set to true, whatever value is passed in.
			this.modifiedOnClient = true;
		}

		@Override
		public String toString() {
			return "LastEvent: " + FileUtils2.formatDate(lastEventTime) + ", LastRunTime: " +
					FileUtils2.formatDate(lastRunTime) + ", State: " + state + ", type: " + lastEventType +
					", modifiedOnClient: " + modifiedOnClient;
		}
	}

	/**
	 * State of a file that's being watched:
	 */
	static enum WatchState {wsNeverWatched, wsQueued, wsRunning, wsCompleted}
}

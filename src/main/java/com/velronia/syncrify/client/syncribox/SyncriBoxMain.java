package com.velronia.syncrify.client.syncribox;

import config.Localizer;
import config.ServerConfig;

import build.BuildInfo;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.ClientRuntimeManager;
import com.velronia.syncrify.client.EventLogger;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.LaunchdHelper;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.Profile;
import com.velronia.syncrify.client.SyncriBoxApiClient;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import util.OsUtils;
import logging.Logger2;

public class SyncriBoxMain extends Application implements SyncriBoxViewer, BackupWatcher {
	private static final 	Object 					LOG_TAG = SyncriBoxMain.class.getSimpleName();
	private static 			SyncriBoxMain 			instance = null;

	private 				Properties 				config;

	private 				ImageIcon 				idleIcon;
	private 				ImageIcon				busyIcon;

	private 				Stage 					stage;
	private 				Scene 					scene;
	private 				SyncriBoxController 	controller;
	private 				SyncriBoxManager 				executor;

	/** Loaded from the local preferences when the tray app is launched. It is passed to Configuration
	 * panel when it is launched as well as the Executor thread. */
	private 				SyncriBoxCredentials 			credentials;

	/** Retrieved and set by web service.*/
	private 				ServerConfig 			activeConfig;

	private 				boolean 				hasSavedCredentials;

	private 				SystemTray 				systemTray;
	private 				TrayIcon 				trayIcon;
	private 				MenuItem 				openItem;

	public static SyncriBoxMain getInstance() {
		return instance;
	}

	public static void launchSingleInstance(String[] args) {
		/*
		 * only a single SyncriBox Tray can be running at any time
		 */
		String pidFileName = "sboxp_" + System.getProperty("user.name") + ".pid";
		// The PID file name includes the OS user name, so each user can run one tray instance,
		// while a second launch by the same user returns here before JavaFX is started.
		if (!ClientRuntimeManager.getInstance().acquirePidFile(pidFileName)) {
			System.out.println("Attempting to run a second instance. Will quit.");
			return;
		}

		// The property is set before anything is logged, so the event logged on the thread below
		// already sees it.
		System.setProperty("disable.eventviewer.logging", "true");

		// The startup event is logged on its own thread so that logging does not hold up launchd
		// handling or the JavaFX launch.
		Thread t = new Thread(new Runnable() {
			public void run() {
				EventLogger.log(54110, EventLogger.Level2.INFO);	
			}
		});

		t.start();

		if (OsUtils.isMac()) {
			LaunchdHelper launchd = new LaunchdHelper();
			// When no plist exists, one is created and loaded. When it exists but points to a path
			// that is no longer valid, it is unloaded and then loaded again in that order. A
			// configured path that is null or empty is left alone.
			if (!launchd.getPlistFile().exists()) {
				launchd.setLoaded(true);
			} else {
				String configuredPath = launchd.getConfiguredPath();
				if (configuredPath != null && !configuredPath.isEmpty() && !launchd.isPathValid()) {
					Logger2.log(30000, LOG_TAG, "SyncriBox launchd was referring to incorrect path. Will attempt to fix it. " + launchd.describe());
					launchd.setLoaded(false);
					launchd.setLoaded(true);
				}
			}
		}
		// Application.launch blocks until the JavaFX runtime exits, so it must be the last step.
		Application.launch(SyncriBoxMain.class, args);
	}

	/**
	 * Prints the arguments and launches the JavaFX application.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		if (args != null) {
			for (String arg : args) {
				System.out.println("Arg: " + arg);
			}
		}
		launch(args);
	}

	@Override
	public final void showIdleStatus() {
		// Tray icon updates go through the Swing event thread, since the tray is built and owned
		// there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (trayIcon == null) return; // no system tray on this desktop
				trayIcon.setImage(idleIcon.getImage());
				trayIcon.setToolTip(Messages.getInstance().getString("LBL_STATUS_IDLE"));
			}
		});
	}

	@Override
	public final void showBusyStatus() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (trayIcon == null) return; // no system tray on this desktop
				trayIcon.setImage(busyIcon.getImage());
				// Before a server configuration arrives, the processing tooltip is shown with an
				// empty folder name.
				if (activeConfig == null) {
					trayIcon.setToolTip(Messages.getInstance().getFormatted("STS_PROCESSING", ""));	
				} else {
					trayIcon.setToolTip(Messages.getInstance().getFormatted("STS_PROCESSING", activeConfig.getFolderName()));
				}
			}
		});
	}

	/**
	 * As a result of user action, when invoked with true, the system tray application
	 * will be exited along with the configuration panel. Initiated by clicking on Exit
	 * under tray menu.
	 *
	 * @param shouldExit true, exit completely, false, just hide the configuration screen
	 */
	@Override
	public final void hideOrExit(boolean shouldExit) {
		// A value of true ends the whole process, tray included. A value of false only hides the
		// configuration window.
		if (shouldExit) {
			Platform.exit();
			systemTray.remove(trayIcon);
			System.exit(0);
		} else {
			stage.hide();		
		}
	}

	@Override
	public final void onCredentialsSaved(String serverAddress, String accountId, String password, List<String> folders, boolean reset) {
		String title;
		SyncriBoxCredentials tmpCredentials = new SyncriBoxCredentials();
		tmpCredentials.setServerUrl(serverAddress);
		tmpCredentials.setUid(accountId);
		tmpCredentials.setPwd(password);

		// Validate the server by connecting and performing simple I/O
		title = validateServer(tmpCredentials);

		// Any non-null result from validateServer is a failure, and the user is shown the generic
		// authentication error rather than the returned text. The window stays open so the values
		// can be corrected.
		if (title != null) {
			showError(Messages.getInstance().getString("LOG_ERROR"), Messages.getInstance().getString("ERROR_AUTH_FAILED"));
			return;
		}
		stage.hide();

		/*
		 * Don't perform configuration if user hasn't made any changes
		 */
		if (!reset) {
			return;
		}

		SyncriBoxSettings.getInstance().saveUid(accountId);

		/*
		 * Now is the time to configure & (re)start the backup process
		 */
		this.credentials = tmpCredentials;
		executor.configure(folders, credentials);
		executor.forceFullBackup();

		if (executor != null) {
			executor.stop();
			executor.updateCredentials(credentials);
		}
		startBackup();
		saveRemoteConfig();
	}

	@Override
	public final void testConnection(String serverAddress, String accountId, String password) {
		SyncriBoxCredentials connectionCredentials = new SyncriBoxCredentials();
		connectionCredentials.setServerUrl(serverAddress);
		connectionCredentials.setUid(accountId);
		connectionCredentials.setPwd(password);

		// Validate the server by connecting and performing simple I/O
		String title = validateServer(connectionCredentials);

		if (title == null) {
			title = Messages.getInstance().getString("LBL_EMAIL_SUCCESS");
			String message =  Messages.getInstance().getString("STS_CONN_SUCCESS");
			Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle(title);
			alert.setHeaderText(null);
			alert.setContentText(message);
			alert.showAndWait();

			/*
			 * The config is fetched here only when no credentials were stored earlier.
			 */
			if (!hasSavedCredentials) {
				SyncriBoxApiClient rest = new SyncriBoxApiClient();
				activeConfig = rest.fetchServerConfig(connectionCredentials);
				if (activeConfig != null) {
					controller.addFolder(SyncriBoxManager.getHomeFolder(activeConfig.getFolderName()).getAbsolutePath());
					controller.enableSaving();
					updateTitle();
				}
			}
		} else {
			showError(Messages.getInstance().getString("LOG_ERROR"), title);
			return;
		}
	}

	/**
	 * Invoked when user clicks on the tray icon or open menu item
	 * opens up the local folder in explorer
	 */
	protected final void openLocalFolder() {
		// Does nothing until both a server configuration and a manager exist, because the home
		// folder name comes from the configuration.
		if (activeConfig == null || executor == null) {
			return;
		}
		File folder = SyncriBoxManager.getHomeFolder(activeConfig.getFolderName());
		try {
			Desktop.getDesktop().open(folder);
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to open " + folder + " for browsing. " + e.getMessage());
		}
	}

	@Override
	public final void setConfig(ServerConfig config) {
		this.activeConfig = config;
	}

	/**
	 * This method may be called without activeConfig getting received
	 * from server therefore we must be careful in setting the
	 * title.
	 */
	private void updateTitle(){
		String version = " - " + BuildInfo.getInstance().getVersion();
		// Without a configuration only the window title is set. The open menu item is labelled
		// only once a folder name is known, because the tray may not have been built yet.
		if (activeConfig == null) {
			stage.setTitle(Localizer.getInstance().translate("SyncriBox") + version);
		} else {
			stage.setTitle(activeConfig.getFolderName() + version);	
			if (openItem == null) return; // the tray and its menu are not built (yet, or at all)
			openItem.setLabel(Messages.getInstance().getString("BTN_OPEN") + " " + activeConfig.getFolderName());
		}
	}

	private static void showError(String header, String content) {
		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle(Messages.getInstance().getString("LOG_ERROR"));
		alert.setHeaderText(header);
		alert.setContentText(content);
		alert.showAndWait();
	}

	/**
	 * Checks that the server supports SyncriBox and that the credentials
	 * authenticate against it.
	 *
	 * @param credentialsToValidate
	 * @return null on success, otherwise an error message for the user
	 */
	private static String validateServer(SyncriBoxCredentials credentialsToValidate) {
		SyncriBoxApiClient rest = new SyncriBoxApiClient();
		int version = rest.fetchBuildNumber(credentialsToValidate.getServerUrl());
		// Servers reporting a build number below 876 are rejected before the credentials are
		// checked, so an old server gets the "feature not supported" message and never an
		// authentication error.
		if (version < 876) {
			return Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED");
		}
		return rest.checkServerVersion(credentialsToValidate.getServerUrl(), credentialsToValidate.getUid(), credentialsToValidate.getPwd());
	}

	/**
	 * Shows the configuration panel. Invoked from the configure menu option
	 * under Tray's menu and at startup when no credentials are stored.
	 */
	final void showMainWindow(){
		// Runs on the JavaFX thread because it can be called from the AWT tray menu thread.
		Platform.runLater(new Runnable() {
			public void run() {
				if (stage != null) {
					// Folders are added from the profile on every open, and the dirty flag is
					// cleared afterwards. Without this, the loaded entries would count as user
					// edits.
					if (executor != null) { // It should be unless a serious problem happened during startup
						Profile profile = executor.getProfile();
						if (profile != null) {
							for (FolderEntry entry : profile.getIncludedFolders()) { // populate contents of the folderTree table on the first page
								controller.addFolder(entry.getPath());
							}	
						}						
					}
					controller.resetDirty(); // We're done loading the first page. Recent changes through addFolder were not user generated
					stage.show();
					stage.toFront();
				}
			}
		});
	}

	public void start(Stage stage) {
		try {
			if (instance == null) {
				instance = this;
			}
			this.stage = stage;
			config = new Properties();
			File configFile = getConfigFile();
			if (configFile.exists()) {
				try {
					config.loadFromXML(new FileInputStream(configFile));
				} catch (Exception ex) {
					Logger2.log(40000, this, "Unable to read " + configFile + ", Error: " + ex.getMessage());
				}
			}

			// Implicit exit is turned off so that hiding the last JavaFX window does not end the
			// application; the tray icon keeps it alive, and the only shutdown path shown here is
			// hideOrExit(true).
			Platform.setImplicitExit(false);

			FXMLLoader loader = new FXMLLoader(getClass().getResource("SyncriBox.fxml"));
			Parent root = loader.load();
			controller = loader.getController();
			idleIcon = new SyncriBoxApiClient().loadImageIcon("images/SyncriBoxTray.png");
			busyIcon = new SyncriBoxApiClient().loadImageIcon("images/SyncriBoxTrayR.png");

			executor = new SyncriBoxManager(this);

			credentials = executor.getStoredCredentials();

			/*
			 * Indicates whether uid and pwd were saved or not
			 */
			if (credentials == null) {
				credentials = new SyncriBoxCredentials();
				this.hasSavedCredentials = false;
			} else {
				executor.setCredentials(credentials);
				this.hasSavedCredentials = true;
			}

			controller.setViewer(this);

			// An empty or missing server URL is replaced with the localizer's default before the
			// form is filled in.
			if (credentials.getServerUrl() == null || credentials.getServerUrl().isEmpty()) {
				credentials.setServerUrl(Localizer.getInstance().getDefaultValue(""));
			}

			controller.setInitialValues(credentials.getServerUrl(), credentials.getUid(), credentials.getPwd());

			scene = new Scene(root, 500, 350);
			updateTitle();

			/*
			 * Set the window icon
			 */
			InputStream is = getClass().getClassLoader().getResourceAsStream("images/SyncriBoxTray.png");
			if (is != null) {
				try {
					stage.getIcons().add(new Image(is));
				} finally {
					is.close();
				}
			}
			stage.setScene(scene);

			SyncriBoxApiClient rest; 

			/*
			 * If user has already logged in, use that info to fetch configuration.
			 */
			if (credentials.isComplete()) {
				rest = new SyncriBoxApiClient();
				activeConfig = rest.fetchServerConfig(credentials);
				if (activeConfig == null) {
					Logger2.log(40000, this, "Unable to fetch configuration from the server.");
				} else {
					saveRemoteConfig();
				}
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						// The default toolkit is obtained before SystemTray is queried. If the
						// tray is not supported, the application runs without a tray icon.
						Toolkit.getDefaultToolkit();
						if (!SystemTray.isSupported()) {
							return;
						}
						systemTray = SystemTray.getSystemTray();
						if (idleIcon != null) {
							trayIcon = new TrayIcon(idleIcon.getImage());	
						} else {
							trayIcon = new TrayIcon(null, "Tray icon is null");
						}

						trayIcon.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								openLocalFolder();
							}
						});

						MenuItem configureItem = new MenuItem(Messages.getInstance().getString("MENU_CONFIGURE"));
						configureItem.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								showMainWindow();
							}
						});

						Font defaultFont = Font.decode(null);
						Font boldFont = defaultFont.deriveFont(Font.BOLD);
						openItem = new MenuItem(Messages.getInstance().getString("BTN_OPEN"));
						
						openItem.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								openLocalFolder();
							}
						});
						// The tray is built asynchronously, so the label is refreshed here once
						// openItem exists, in case the configuration was already fetched.
						if (activeConfig != null) {
							// The stage's title is set on the JavaFX thread
							Platform.runLater(new Runnable() {
								public void run() {
									updateTitle();
								}
							});
						}
						openItem.setFont(boldFont);
						MenuItem exitItem = new MenuItem(Messages.getInstance().getString("MENU_EXIT"));

						exitItem.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								hideOrExit(true);
							}
						});
						PopupMenu popup = new PopupMenu();
						popup.add(openItem);
						popup.add(configureItem);
						popup.addSeparator();
						popup.add(exitItem);
						trayIcon.setPopupMenu(popup);
						systemTray.add(trayIcon);
					} catch (Exception e) {
						System.out.println("Unable to init system tray. " + e.getMessage());
					}
				}
			});

			/*
			 * If the user has entered authentication credentials earlier,
			 * start the sync process with those credentials. 
			 */
			if (credentials.isComplete()) {
				startBackup();
			} else {
				/*
				 * Otherwise show the configuration panel so the user can enter credentials.
				 */
				showMainWindow();
			}
		} catch (Exception e) {
			Logger2.log(40000, this, "Unable to start " + e.getMessage());
		}
	}

	/**
	 * Compares the stored folder name with the one in the configuration
	 * returned by the server and, if they don't match, saves it to disk.
	 */
	private void saveRemoteConfig( ) {
		if (activeConfig == null) {
			Logger2.log(30000, this, "Wanted to update local configuration but conf returned from remote server is invalid.");
			return;
		}
		// Save only if anything has changed
		if (!config.getProperty("sboxFolderName", "SomeInvalidNameThatShouldNeverOccur").equals(activeConfig.getFolderName())) {
			config.setProperty("sboxFolderName", activeConfig.getFolderName());
			File configFile = getConfigFile();
			try {
				FileOutputStream fos = new FileOutputStream(configFile);
				try {
					config.storeToXML(fos, "File used by SyncriBox", "UTF-8");
				} finally {
					fos.close();
				}
			} catch (Exception ex) {
				Logger2.log(40000, this, "Unable to save " + configFile + ". Error: " + ex.getMessage());
			}
		}
	}

	private static File getConfigFile() {
		return new File(ClientRuntimeManager.getInstance().getConfigFolder(), "sboxConfig.xml");
	}

	/**
	 * Runs a backup manually for the specified files. Without both
	 * names a full backup is forced.
	 *
	 * @param tlfName
	 * @param deeperName
	 * @return an error message, or null
	 */
	public final String runManualBackup(String tlfName, String deeperName) {
		if (executor == null) {
			Logger2.log(40000, this, "Wanted to run manual backup but the executor is null");
			return "The Executor is null";
		}
		// If either name is null or empty, a full backup is forced instead, and null is returned
		// as success.
		if (tlfName == null || tlfName.isEmpty() || deeperName == null || deeperName.isEmpty()) {
			executor.forceFullBackup();
			return null;
		}

		// The names are trimmed before the existence checks. The returned strings are tagged TLF
		// or Deeper so the caller can tell which one is missing.
		File tlf = new File(tlfName.trim());
		File deeper = new File(deeperName.trim());
		if (!tlf.exists()) {
			return "[TLF - not found] " + tlf.getAbsolutePath() + " not found";
		}
		if (!deeper.exists()) {
			return "[Deeper - not found] " + deeper.getAbsolutePath() + " not found";
		}
		executor.runBackup(tlf, deeper, false);
		return null;
	}

	/**
	 * Starts the executor when credentials are present.
	 */
	private void startBackup() {
		if (credentials == null) {
			return;
		}
		executor.start();
	}

	public final String getExecutorStatus() {
		if (executor == null) {
			return "Executor is dead";
		} else {
			return executor.describeWatchedFiles();
		}
	}

	@Override
	public final boolean confirmEncryptionPassword(String password) {
		// Without a server configuration, any password is accepted and the event is logged.
		// Otherwise the password must match exactly, case-sensitive.
		if (activeConfig == null) {
			Logger2.log(30000, this, "Wanted to confirm encpass but conf is null");
			return true;
		} else {
			return activeConfig.getEncryptionKey().equals(password);	
		}
		
	}
}

package com.velronia.syncrify.client.syncribox;

import config.ServerConfig;

/**
 * What SyncriBoxManager reports to the tray app: the server configuration it fetched, the
 * encryption key it found in the profile, and when a backup starts and ends.
 */
public interface BackupWatcher {

	/**
	 * The configuration the server sent when the SyncriBox profile was created.
	 */
	void setConfig(ServerConfig config);

	/**
	 * @param password the encryption key stored in the profile
	 * @return false when it differs from the server's key (the manager only logs a warning)
	 */
	boolean confirmEncryptionPassword(String password);

	/**
	 * A backup has started.
	 */
	void showBusyStatus();

	/**
	 * The backup has ended.
	 */
	void showIdleStatus();
}

package com.velronia.syncrify.client.syncribox;

import java.util.List;

/**
 * What the configuration window (SyncriBoxController) asks of the tray app.
 */
public interface SyncriBoxViewer {

	/**
	 * @param shouldExit true exits the tray app, false only hides the window
	 */
	void hideOrExit(boolean shouldExit);

	/**
	 * Save: checks the login and, when the user changed anything, configures the SyncriBox profile
	 * with the folders and starts watching them.
	 *
	 * @param reset true when the user changed a value or the folder list
	 */
	void onCredentialsSaved(String serverAddress, String accountId, String password, List<String> folders, boolean reset);

	/**
	 * Test: checks the server and the login and shows the result.
	 */
	void testConnection(String serverAddress, String accountId, String password);
}

package com.velronia.syncrify.client.syncribox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.velronia.syncrify.client.ClientRuntimeManager;

import logging.Logger2;

/**
 * The login the SyncriBox user saved last, kept in {@code sboxUser.properties} of the data folder.
 * The SyncriBox profile is named after it, so the next start finds the stored credentials there.
 */
public final class SyncriBoxSettings {

	private static final String FILE_NAME = "sboxUser.properties";

	private static final String KEY_LOGIN = "loginName";

	private static SyncriBoxSettings self = null;

	private SyncriBoxSettings() {
		super();
	}

	public static synchronized SyncriBoxSettings getInstance() {
		if (self == null) {
			self = new SyncriBoxSettings();
		}
		return self;
	}

	/**
	 * Stores the login; a failure is logged.
	 */
	public synchronized void saveUid(String uid) {
		// The file is rewritten with only the login key, so any other keys in it are lost. uid
		// must not be null, because Properties rejects null values.
		Properties values = new Properties();
		values.setProperty(KEY_LOGIN, uid);
		File file = getFile();
		// A write failure, such as a missing config folder, is only logged; the caller is not
		// told.
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, "SyncriBox login");
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to save " + file.getAbsolutePath() + ". " + e.getMessage());
		}
	}

	/**
	 * @return the stored login, or null when none was saved (or the file cannot be read)
	 */
	public synchronized String getLoginName() {
		File file = getFile();
		// No file means no login has been saved yet.
		if (!file.exists()) {
			return null;
		}
		Properties values = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			values.load(in);
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to read " + file.getAbsolutePath() + ". " + e.getMessage());
			return null;
		}
		// This is also null when the file lacks the key.
		return values.getProperty(KEY_LOGIN);
	}

	private static File getFile() {
		// The path is worked out again on each call from the runtime manager's config folder.
		return new File(ClientRuntimeManager.getInstance().getConfigFolder(), FILE_NAME);
	}
}

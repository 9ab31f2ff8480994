package config;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * The settings the server gives a SyncriBox user (operation authConf): java.util.Properties text
 * with the keys folderName, encryptionKey and deltaEnabled (true/false).
 */
public final class ServerConfig {
	
	private final Properties values = new Properties();
	
	/**
	 * @param text the body of the authConf reply
	 */
	public ServerConfig(String text) throws IOException {
		// Empty text loads no keys, which makes the config invalid.
		values.load(new StringReader(text));
	}
	
	/**
	 * @return true when the server sent a folder name (an empty reply means the login was refused)
	 */
	public boolean isValid() {
		// Any value counts, even an empty one; only a missing key makes the config invalid.
		return values.getProperty("folderName") != null;
	}
	
	/**
	 * @return the name of the user's SyncriBox folder
	 */
	public String getFolderName() {
		return values.getProperty("folderName");
	}
	
	/**
	 * @return the key the user's files are encrypted with, empty for none
	 */
	public String getEncryptionKey() {
		return values.getProperty("encryptionKey", "");
	}
	
	/**
	 * @return true when files are sent as deltas
	 */
	public boolean isDeltaEnabled() {
		// Only "true", in any letter case, gives true; a missing key or any other value gives
		// false.
		return Boolean.parseBoolean(values.getProperty("deltaEnabled"));
	}
}

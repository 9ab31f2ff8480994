/*
 * Lazily creates one shared instance under a class lock and loads the properties resource beside
 * this class into it. A missing resource or a read failure leaves the properties empty, so the
 * getters return their defaults.
 */
package build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import logging.Logger2;

/**
 * The client's version and build number, read from the class-path resource build/BuildInfo.properties.
 */
public final class BuildInfo {
	private static BuildInfo instance;
	private final Properties properties = new Properties();
	
	public static synchronized BuildInfo getInstance() {
		if (instance == null)
			instance = new BuildInfo();
		return instance;
	}
	
	private BuildInfo() {
		try (InputStream in = BuildInfo.class.getResourceAsStream("BuildInfo.properties")) {
			if (in != null)
				properties.load(in);
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to read the build information", e);
		}
	}
	
	public String getVersion() {
		return properties.getProperty("version", "");
	}
	
	public int getBuildNumber() {
		// A missing "build" key gives 0, but a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(properties.getProperty("build", "0"));
	}
}

package startup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import logging.Logger2;

/**
 * Applies a settings file (key=value lines, such as strictSSL.dat in the config folder) by
 * setting each of its values as a system property, so they hold for the connections this
 * process makes.
 */
public final class ConfigApplier {

	/**
	 * Sets the file's values as system properties; a null or missing file changes nothing and a
	 * file that cannot be read is logged.
	 */
	public void apply(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			// Properties.load reads the stream as ISO-8859-1 with Unicode escapes.
			p.load(in);
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to read " + file.getAbsolutePath() + ". " + e.getMessage());
			return;
		}
		for (String name : p.stringPropertyNames()) {
			// Replaces any system property of the same name, so the file wins over -D options.
			System.setProperty(name, p.getProperty(name));
		}
		Logger2.log(20000, this, "Applied " + p.size() + " settings from " + file.getAbsolutePath());
	}
}

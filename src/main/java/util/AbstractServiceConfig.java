package util;

import java.util.Properties;
import java.util.TreeSet;

import app.error.CodedException;

/**
 * The settings a platform needs to install the client as a service: files, names, the class
 * that starts and stops it, and its default parameters.
 */
public abstract class AbstractServiceConfig {

	/** Puts in place the files the service needs before it is installed. */
	protected abstract void prepareFiles();

	protected abstract String getLogFolder();

	protected abstract String getPidFile();

	protected abstract String getServiceDescription();

	protected abstract String getServiceExecutable();

	protected abstract String getServiceName();

	/** @throws CodedException (code 3) when the jar is missing */
	protected abstract String getJarFile() throws CodedException;

	protected abstract String getStartClass();

	protected abstract String getStopClass();

	protected abstract String getDefaultParameters(String separator);

	/**
	 * Turns the properties into JVM parameters, one -Dname=value per property in name order, with
	 * the separator between them.
	 */
	public String buildParameters(String separator, Properties p) {
		StringBuilder sb = new StringBuilder();
		// The TreeSet sorts the names, so the same properties always give the same text. Example:
		// b=2 and a=1 with separator " " give "-Da=1 -Db=2"; no properties give an empty string.
		for (String name : new TreeSet<String>(p.stringPropertyNames())) {
			if (sb.length() > 0)
				sb.append(separator);
			// Values are appended as they are, without quoting.
			sb.append("-D").append(name).append('=').append(p.getProperty(name));
		}
		return sb.toString();
	}
}

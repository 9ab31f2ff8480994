package com.velronia.syncrify.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import logging.Logger2;
import util.OsUtils;

/**
 * The macOS launchd agent that starts SyncriBox at login and starts it again whenever it ends
 * (KeepAlive): its plist in ~/Library/LaunchAgents runs this Java with this class path, and
 * launchctl loads and unloads it. Without launchctl (any other system) nothing is done and getError
 * says so.
 */
public final class LaunchdHelper {

	/** the agent's launchd label, also the plist's file name */
	static final String LABEL = "com.velronia.syncrify.syncribox";

	private static final String MAIN_CLASS = "com.velronia.syncrify.client.SyncrifyClient";

	private String error = null;

	public LaunchdHelper() {
		super();
	}

	/**
	 * @param perform true writes the plist and loads it, false unloads it and deletes the plist
	 * @return true when launchctl did it; otherwise see getError
	 */
	public boolean register(boolean perform) {
		// Every load rewrites the plist, so it always holds the Java and class path of the process
		// that registers it.
		if (perform) {
			return load();
		}
		// The plist is deleted only after launchctl unloaded it. When unloading fails the plist
		// stays and getError says why.
		if (!unload()) {
			return false;
		}
		getPlistFile().delete();
		return true;
	}

	/**
	 * @return why the last launchctl action failed, or null
	 */
	public String getError() {
		return error;
	}

	public File getPlistFile() {
		return new File(System.getProperty("user.home"), "Library/LaunchAgents/" + LABEL + ".plist");
	}

	/**
	 * true writes the plist for this installation and loads it; false unloads it. A failure is
	 * logged.
	 */
	public void setLoaded(boolean loaded) {
		// load and unload set error on every failure, so the log gets launchctl's message.
		if (!(loaded ? load() : unload())) {
			Logger2.log(40000, this, error);
		}
	}

	/**
	 * @return the class path the plist starts SyncriBox with, or null when there is no readable
	 *         plist
	 */
	public String getConfiguredPath() {
		File plist = getPlistFile();
		if (!plist.exists()) {
			return null;
		}
		try {
			NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(plist).getElementsByTagName("string");
			// Stops one short of the end so that a string always follows "-cp". The first "-cp"
			// wins.
			for (int i = 0; i < strings.getLength() - 1; i++) {
				if (strings.item(i).getTextContent().equals("-cp")) {
					return strings.item(i + 1).getTextContent();
				}
			}
		} catch (Exception e) {
			// A plist that cannot be parsed is logged and counts as missing.
			Logger2.log(30000, this, "Unable to read " + plist + ". " + e.getMessage());
		}
		return null;
	}

	/**
	 * @return true when every entry of the plist's class path exists
	 */
	public boolean isPathValid() {
		String path = getConfiguredPath();
		if (path == null) {
			return false;
		}
		// An empty class path splits into one empty entry. That entry does not exist, so the path
		// counts as invalid.
		for (String entry : path.split(File.pathSeparator)) {
			if (!new File(entry).exists()) {
				return false;
			}
		}
		return true;
	}

	public String describe() {
		return "plist: " + getPlistFile() + ", configured path: " + getConfiguredPath() + ", current path: "
				+ System.getProperty("java.class.path");
	}

	private boolean load() {
		if (!isLaunchdAvailable()) {
			return false;
		}
		File plist = getPlistFile();
		// The agent runs the same Java installation as this process.
		String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n<dict>\n"
				+ "\t<key>Label</key>\n\t<string>" + LABEL + "</string>\n"
				+ "\t<key>ProgramArguments</key>\n\t<array>\n"
				+ "\t\t<string>" + escape(java) + "</string>\n"
				+ "\t\t<string>-cp</string>\n"
				+ "\t\t<string>" + escape(System.getProperty("java.class.path")) + "</string>\n"
				+ "\t\t<string>" + MAIN_CLASS + "</string>\n"
				+ "\t</array>\n"
				+ "\t<key>RunAtLoad</key>\n\t<true/>\n"
				+ "\t<key>KeepAlive</key>\n\t<true/>\n"
				+ "</dict>\n</plist>\n";
		try {
			// The result of mkdirs is not checked. A folder that could not be made shows up as the
			// write's IOException.
			plist.getParentFile().mkdirs();
			Files.write(plist.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			error = "Unable to write " + plist + ". " + e.getMessage();
			return false;
		}
		return launchctl("load", "-w", plist.getAbsolutePath());
	}

	private boolean unload() {
		if (!isLaunchdAvailable()) {
			return false;
		}
		return launchctl("unload", getPlistFile().getAbsolutePath());
	}

	private boolean isLaunchdAvailable() {
		if (!OsUtils.isMac()) {
			error = "launchctl is not available on this machine (" + System.getProperty("os.name") + ")";
			return false;
		}
		return true;
	}

	private boolean launchctl(String... args) {
		String[] command = new String[args.length + 1];
		command[0] = "launchctl";
		System.arraycopy(args, 0, command, 1, args.length);
		try {
			// stderr is merged into stdout so one stream holds launchctl's message for the error
			// text.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Output is read to its end before waitFor, so a full pipe cannot stall launchctl.
			try (InputStream in = p.getInputStream()) {
				in.transferTo(output);
			}
			if (p.waitFor() != 0) {
				error = String.join(" ", command) + " failed: " + output.toString(StandardCharsets.UTF_8).trim();
				return false;
			}
			// Success clears the error of an earlier action.
			error = null;
			return true;
		} catch (IOException e) {
			// start() throws IOException when the command cannot be run at all.
			error = "launchctl is not available on this machine. " + e.getMessage();
			return false;
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so callers still see the interruption.
			Thread.currentThread().interrupt();
			error = "Interrupted while running " + String.join(" ", command);
			return false;
		}
	}

	private static String escape(String text) {
		// Escapes only what XML text content needs. & goes first so the entities added after it
		// are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

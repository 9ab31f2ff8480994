package plugins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.Profile;

import logging.Logger2;
import util.OsUtils;

/**
 * A plugin of a profile: a command that puts data (for example a database dump) into the
 * plugin's folder before a backup (setUp), and one that takes the data back after a restore
 * (tearDown). After a successful setUp the folder is backed up as a top-level folder under the
 * plugin's name. The commands run in the plugin's folder through the system shell, with the
 * job's direction in SYNCRIFY_DIRECTION (and the teardown status in SYNCRIFY_STATUS); a
 * command counts as done when it ends with exit code 0.
 */
public final class Plugin {
	
	/**
	 * State a teardown is run in.
	 */
	public enum Status {
		TDS_UNKNOW
	}
	
	private final String name;
	private final File folder;
	private final String setUpCommand;
	private final String tearDownCommand;
	private final boolean enabled;
	
	private FolderEntry folderEntry = null;
	
	/**
	 * @param setUpCommand command run by setUp; null runs nothing
	 * @param tearDownCommand command run by tearDown; null runs nothing
	 */
	public Plugin(String name, File folder, String setUpCommand, String tearDownCommand, boolean enabled) {
		this.name = name;
		this.folder = folder;
		this.setUpCommand = setUpCommand;
		this.tearDownCommand = tearDownCommand;
		this.enabled = enabled;
	}
	
	public String getName() {
		return name;
	}
	
	public File getFolder() {
		return folder;
	}
	
	public String getSetUpCommand() {
		return setUpCommand;
	}
	
	public String getTearDownCommand() {
		return tearDownCommand;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * @return a filter that lets through only the entries in the plugin's folder (what a restore
	 *         for the plugin takes)
	 */
	public FilenameFilter getFilenameFilter() {
		// Made absolute and normalized once. startsWith compares whole name elements, so
		// "/data/plug" does not cover "/data/plugins", and ".." segments cannot leave the root.
		final java.nio.file.Path root = folder.getAbsoluteFile().toPath().normalize();
		// The plugin's folder itself passes as well as everything under it.
		return (dir, entryName) -> new File(dir, entryName).getAbsoluteFile().toPath().normalize().startsWith(root);
	}
	
	/**
	 * Runs the setup command in the plugin's folder (made when missing).
	 * 
	 * @param errors receives the command's output when it fails
	 * @return true when the folder is ready to be backed up (getFolderEntry)
	 */
	public boolean setUp(Profile profile, int direction, StringBuffer errors, BackupListener listener, int serverVersion) {
		// Cleared first, so a failed setUp leaves no entry from an earlier run.
		folderEntry = null;
		// An existing folder is kept; mkdirs also makes missing parent folders.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			errors.append("Unable to create ").append(folder.getAbsolutePath());
			return false;
		}
		// Setup passes no status, so SYNCRIFY_STATUS is not set for it.
		if (!run(setUpCommand, direction, null, errors, listener))
			return false;
		// The folder is backed up under the plugin's name as a top-level folder.
		folderEntry = new FolderEntry(folder.getAbsolutePath(), name, null);
		return true;
	}
	
	/**
	 * @return the folder to back up after a successful setUp, else null
	 */
	public FolderEntry getFolderEntry() {
		return folderEntry;
	}
	
	/**
	 * Runs the teardown command in the plugin's folder.
	 * 
	 * @param errors receives the command's output when it fails
	 */
	public boolean tearDown(int direction, Status status, StringBuffer errors, BackupListener listener) {
		return run(tearDownCommand, direction, status, errors, listener);
	}
	
	private boolean run(String command, int direction, Status status, StringBuffer errors, BackupListener listener) {
		// A null or blank command counts as success without starting a process.
		if (command == null || command.trim().length() == 0)
			return true;
		if (listener != null)
			listener.onStatus(name + ": " + command);
		// The whole command is one shell argument, so pipes, quoting and variables are the shell's
		// to handle.
		List<String> shell = OsUtils.isWindows() ? List.of("cmd", "/c", command) : List.of("/bin/sh", "-c", command);
		// Stderr is merged into stdout, so a single stream is drained and both end up in errors.
		ProcessBuilder builder = new ProcessBuilder(shell).directory(folder).redirectErrorStream(true);
		builder.environment().put("SYNCRIFY_DIRECTION", String.valueOf(direction));
		if (status != null)
			builder.environment().put("SYNCRIFY_STATUS", status.name());
		try {
			Process process = builder.start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				// The output is read to its end before waitFor, so a child with a lot of output
				// cannot block on a full pipe.
				in.transferTo(output);
			}
			int exitCode = process.waitFor();
			if (exitCode == 0)
				return true;
			// The output is decoded with the platform's default charset.
			errors.append("Exit code ").append(exitCode).append(": ").append(output.toString(Charset.defaultCharset()).trim());
		} catch (IOException e) {
			errors.append(e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
			errors.append("Interrupted");
		}
		// Logs the whole buffer, including anything the caller appended before.
		Logger2.log(40000, this, "Plugin " + name + " failed to run " + command + ". " + errors);
		return false;
	}
}

package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers for the client's process id (lock) files.
 */
public final class FileHelper {
	
	/**
	 * An existing lock file may be taken over unless the process whose id it holds is still
	 * running. A file without a readable process id, or holding this process's id, is taken over.
	 */
	public boolean canTakeOver(File lockFile) {
		String text;
		try {
			text = new String(Files.readAllBytes(lockFile.toPath()), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			// A missing or unreadable file holds no process id, so it is taken over.
			return true;
		}
		long pid;
		try {
			pid = Long.parseLong(text);
		} catch (NumberFormatException e) {
			return true;
		}
		if (pid == ProcessHandle.current().pid()) {
			return true;
		}
		// No process with that id gives an empty Optional, which counts as not alive.
		return !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}
	
	/**
	 * Makes the file readable and writable for all users, so a process of another user can take
	 * it over later.
	 */
	public void applyPermissions(Path path) {
		File f = path.toFile();
		// false for ownerOnly grants the right to every user; the results are not checked.
		f.setReadable(true, false);
		f.setWritable(true, false);
	}
}

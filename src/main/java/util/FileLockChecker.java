package util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Tells whether a file is free to be read for a backup: it can be opened and no other program
 * holds a lock on it.
 */
public final class FileLockChecker {

	public FileLockChecker() {
		super();
	}

	/**
	 * @return true when the file can be opened and a shared lock on it taken; false when it is
	 *         missing, cannot be opened or is locked
	 */
	public boolean isAvailable(Path path) {
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
			// A shared lock from 0 over Long.MAX_VALUE bytes covers the whole file and needs a
			// channel opened for reading. null means another program holds a conflicting lock.
			FileLock lock = channel.tryLock(0L, Long.MAX_VALUE, true);
			if (lock == null) {
				return false;
			}
			lock.release();
			return true;
		} catch (IOException | OverlappingFileLockException e) {
			return false;
		}
	}
}

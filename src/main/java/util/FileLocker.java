package util;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * Checks before a backup that a file can be locked, that is that no other program holds a lock
 * that keeps it from being read.
 */
public final class FileLocker {
	
	public FileLocker() {
	}
	
	/**
	 * Takes a shared (read) lock on the whole file and releases it again.
	 * 
	 * @return true when the lock could be taken
	 */
	public boolean lock(File file) {
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
			// Shared lock over the whole file; null means another program holds a conflicting
			// lock, and that case is not logged.
			FileLock lock = channel.tryLock(0L, Long.MAX_VALUE, true);
			if (lock == null)
				return false;
			// Released at once, so the check holds no lock for the backup itself.
			lock.release();
			return true;
		} catch (IOException | OverlappingFileLockException e) {
			logging.Logger2.log(30000, this, "Unable to lock " + file.getAbsolutePath() + ". " + e.getMessage());
			return false;
		}
	}
}

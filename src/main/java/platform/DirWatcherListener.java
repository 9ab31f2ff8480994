package platform;

import java.nio.file.Path;

/**
 * Receives the file events of the folders DirWatcher watches.
 */
public interface DirWatcherListener {

	/**
	 * Kind of change to a watched path.
	 */
	enum EventType {
		/**
		 * ENTRY_CREATE, ENTRY_MODIFY and ENTRY_DELETE map to these; overflow events never reach
		 * listeners.
		 */
		FILE_CREATE, FILE_MODIFY, FILE_DELETED
	}

	/**
	 * @param path the absolute path that changed
	 */
	void onFileEvent(Path path, EventType type);
}

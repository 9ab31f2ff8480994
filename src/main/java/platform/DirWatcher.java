package platform;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.Logger2;

/**
 * Watches folders, with all their sub-folders, through the JDK WatchService and passes each
 * created, modified or deleted path to the listeners, on the thread "dirWatcher". Folders created
 * inside a watched folder are watched too. stop ends the watching (the listeners stay); the next
 * register or restart starts it again.
 */
public final class DirWatcher {

	private static DirWatcher self = null;

	/**
	 * Copy-on-write lets the watch thread loop over the listeners without a lock while addListener
	 * runs.
	 */
	private final CopyOnWriteArrayList<DirWatcherListener> listeners = new CopyOnWriteArrayList<DirWatcherListener>();

	/** the folder of each registration; emptied by stop */
	private final Map<WatchKey, Path> folders = new HashMap<WatchKey, Path>();

	/** null while stopped */
	private WatchService service = null;

	private DirWatcher() {
		super();
	}

	public static synchronized DirWatcher getInstance() {
		if (self == null) {
			self = new DirWatcher();
		}
		return self;
	}

	/**
	 * Adds the listener unless it is already added.
	 */
	public void addListener(DirWatcherListener listener) {
		listeners.addIfAbsent(listener);
	}

	/**
	 * Watches the folder and its sub-folders, starting the watching if it is stopped.
	 */
	public synchronized void register(Path folder) throws IOException {
		if (service == null) {
			// Each thread gets its own service. After a stop, the old thread ends on
			// ClosedWatchServiceException and never drains a newer service.
			final WatchService started = FileSystems.getDefault().newWatchService();
			service = started;
			Thread t = new Thread(new Runnable() {
				public void run() {
					watch(started);
				}
			});
			t.setName("dirWatcher");
			// A daemon thread, so watching never keeps the JVM alive.
			t.setDaemon(true);
			t.start();
		}
		registerTree(folder);
	}

	/**
	 * Ends the watching of all folders.
	 */
	public synchronized void stop() throws IOException {
		if (service != null) {
			WatchService stopped = service;
			service = null;
			// Keys of the closed service are no longer mapped, so events still taken from it are
			// dropped.
			folders.clear();
			stopped.close();
		}
	}

	/**
	 * Stops the watching and watches the given folders; a folder that cannot be watched is logged
	 * and skipped.
	 */
	public synchronized void restart(List<Path> topLevelFolders) throws IOException {
		// The lock is held across the stop and all registrations, so no other register call can
		// slip in between.
		stop();
		for (Path folder : topLevelFolders) {
			try {
				register(folder);
			} catch (IOException e) {
				// One folder that cannot be watched does not keep the others from being watched.
				Logger2.log(40000, this, "Unable to watch " + folder + ". " + e.getMessage());
			}
		}
	}

	private synchronized void registerTree(Path folder) throws IOException {
		// Needs a non-null service and the lock. register and watch check both before calling.
		final WatchService target = service;
		// A sub-folder that fails to register ends the walk with the exception. Folders registered
		// before it stay watched.
		Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Registering a folder again with the same service gives the same key, so the map
				// entry is only replaced.
				WatchKey key = dir.register(target, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
						StandardWatchEventKinds.ENTRY_DELETE);
				folders.put(key, dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private synchronized Path getFolder(WatchKey key) {
		return folders.get(key);
	}

	/**
	 * Runs until the service is closed.
	 */
	private void watch(WatchService watched) {
		while (true) {
			WatchKey key;
			try {
				// Blocks until a key is signalled. A closed service or an interrupt ends the
				// thread.
				key = watched.take();
			} catch (ClosedWatchServiceException | InterruptedException e) {
				return;
			}
			Path folder = getFolder(key);
			for (WatchEvent<?> event : key.pollEvents()) {
				// Events of a key with no known folder are drained but not passed on. Overflow
				// events carry no path.
				if (folder == null || event.kind() == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}
				Path path = folder.resolve((Path) event.context());
				DirWatcherListener.EventType type;
				if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					type = DirWatcherListener.EventType.FILE_CREATE;
					// A new folder is registered before the listeners hear of it. Changes inside
					// it before registration give no events.
					if (Files.isDirectory(path)) {
						try {
							synchronized (this) {
								// Registers only while this thread's service is still the current
								// one, so a folder is never added after a stop or to a newer
								// service.
								if (service == watched) {
									registerTree(path);
								}
							}
						} catch (IOException e) {
							Logger2.log(30000, this, "Unable to watch new folder " + path + ". " + e.getMessage());
						}
					}
				} else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
					type = DirWatcherListener.EventType.FILE_MODIFY;
				} else {
					type = DirWatcherListener.EventType.FILE_DELETED;
				}
				for (DirWatcherListener listener : listeners) {
					// A failing listener is logged, and the rest still get the event.
					try {
						listener.onFileEvent(path, type);
					} catch (RuntimeException e) {
						Logger2.log(40000, this, "Listener failed on " + path + ". " + e.getMessage());
					}
				}
			}
			// reset puts the key back for further events. False means the key is no longer valid
			// (folder gone or service closed), so its entry is dropped.
			if (!key.reset()) {
				synchronized (this) {
					folders.remove(key);
				}
			}
		}
	}
}

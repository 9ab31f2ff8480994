/*
 * Drives SyncriBoxManager against a BackupServerStandIn with a test Watcher and a log4j appender
 * that captures each rendered message, so tests can count what the manager and its executor
 * logged. They cover the profile file configure writes, which file events get queued, start and
 * stop with their serverWatcher poller threads, polling the server for recorded artifacts across a
 * server restart, and credential updates. Polls are sped up by interrupting a poller while it
 * sleeps inside pollServer, and await waits up to 40 seconds for a condition.
 */
package com.velronia.syncrify.client.syncribox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.Profile;

import config.ServerConfig;
import platform.DirWatcher;
import platform.DirWatcherListener.EventType;
import standin.BackupServerStandIn;

class SyncriBoxManagerTest {
	static final String DEMO = "user@demo.example";
	/**
	 * The exclude mask configure is expected to write for a folder, compared as one exact string.
	 */
	static final String MASK = "^~|^*.tmp|^.DS_Store|^thumbs.db|^desktop.ini|^syncriboxhf.ico";

	@TempDir
	Path dir;
	BackupServerStandIn server;
	/**
	 * A thread-safe list, since poller and executor threads append while the test thread reads.
	 */
	final List<String> logged = new CopyOnWriteArrayList<String>();
	final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			logged.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	/** The tray app's part: runs onBackup when a backup starts. */
	static final class Watcher implements BackupWatcher {
		/**
		 * volatile so a hook set by the test thread is seen by whichever thread calls
		 * showBusyStatus.
		 */
		volatile Runnable onBackup = () -> {
		};

		public void setConfig(ServerConfig config) {
		}

		public boolean confirmEncryptionPassword(String password) {
			return true;
		}

		public void showBusyStatus() {
			onBackup.run();
		}

		public void showIdleStatus() {
		}
	}

	@BeforeEach
	void start() throws Exception {
		// The profile file and its lock file are expected in this data folder, named after the
		// login.
		System.setProperty("syncrify.custom.home", Files.createDirectories(dir.resolve("data")).toString());
		server = BackupServerStandIn.start(0, dir.resolve("server").toFile());
		Logger.getRootLogger().addAppender(appender);
		// DEBUG on SyncriBoxExecutor and INFO on the manager let the counted messages reach the
		// appender; stop sets both back to null so they inherit again.
		Logger.getLogger("SyncriBoxExecutor").setLevel(Level.DEBUG);
		Logger.getLogger(SyncriBoxManager.class).setLevel(Level.INFO);
	}

	@AfterEach
	void stop() throws Exception {
		// DirWatcher is one shared instance; stopping it keeps one test's watched folders from
		// raising events in the next.
		DirWatcher.getInstance().stop();
		server.stop();
		Logger.getRootLogger().removeAppender(appender);
		Logger.getLogger("SyncriBoxExecutor").setLevel(null);
		Logger.getLogger(SyncriBoxManager.class).setLevel(null);
	}

	SyncriBoxCredentials credentials() {
		SyncriBoxCredentials credentials = new SyncriBoxCredentials();
		credentials.setServerUrl(server.getUrl());
		credentials.setUid(DEMO);
		credentials.setPwd("secret");
		return credentials;
	}

	File folder(String name) {
		File folder = dir.resolve(name).toFile();
		folder.mkdirs();
		return folder;
	}

	Properties profileFile() throws Exception {
		Properties values = new Properties();
		try (Reader in = new FileReader(dir.resolve("data").resolve(DEMO + ".profile").toFile())) {
			values.load(in);
		}
		return values;
	}

	/** A manager holding the SyncriBox profile of these folders (the second configure finds it stored). */
	SyncriBoxManager configured(Watcher watcher, File folder) {
		SyncriBoxManager manager = new SyncriBoxManager(watcher);
		manager.configure(List.of(folder.getAbsolutePath()), credentials());
		manager.configure(List.of(folder.getAbsolutePath()), credentials());
		return manager;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 100 ms and fails with "timed out" once 40 seconds pass without the
		// condition.
		for (long end = System.currentTimeMillis() + 40000; !condition.getAsBoolean(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	/** Cuts short the poller's minute of sleep before its next poll. */
	static void pollNow(Thread poller) throws InterruptedException {
		// Waits until the poller's stack shows sleep called directly from pollServer, so the
		// interrupt lands in that sleep.
		await(() -> {
			StackTraceElement[] stack = poller.getStackTrace();
			for (int i = 1; i < stack.length; i++)
				if (stack[i - 1].getMethodName().equals("sleep") && stack[i].getMethodName().equals("pollServer"))
					return true;
			return false;
		});
		poller.interrupt();
	}

	/**
	 * Pollers are found by the thread name serverWatcher across the whole JVM, including any that
	 * earlier tests left.
	 */
	static List<Thread> pollers() {
		List<Thread> pollers = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("serverWatcher"))
				pollers.add(thread);
		return pollers;
	}

	long count(String text) {
		// Counts captured messages that contain the text, not exact matches.
		return logged.stream().filter(line -> line.contains(text)).count();
	}

	@Test
	void configureWritesTheProfileNamedAfterTheLoginWithItsFolders() throws Exception {
		File docs = folder("docs");
		File photos = folder("photos");
		new SyncriBoxManager(new Watcher()).configure(List.of(docs.getAbsolutePath()), credentials());
		Properties profile = profileFile();
		assertEquals(DEMO, profile.getProperty("profile.name"));
		assertEquals("true", profile.getProperty("syncribox"));
		assertEquals(docs.getAbsolutePath(), profile.getProperty("folder.0.path"));
		assertEquals("docs", profile.getProperty("folder.0.server.path"));
		assertEquals(MASK, profile.getProperty("folder.0.exclude.mask"));
		// The threshold is stored as text and compared as the string 10000000.
		assertEquals("10000000", profile.getProperty("delta.threshold"));

		// A stored profile keeps only the folders given
		new SyncriBoxManager(new Watcher()).configure(List.of(photos.getAbsolutePath()), credentials());
		profile = profileFile();
		assertEquals(photos.getAbsolutePath(), profile.getProperty("folder.0.path"));
		assertEquals(null, profile.getProperty("folder.1.path"));
	}

	@Test
	void fileEventsQueueOnlyFilesThatChangeOutsideABackup() throws Exception {
		File box = folder("box");
		Watcher watcher = new Watcher();
		SyncriBoxManager manager = configured(watcher, box);
		// None of these events may stay queued: the folder itself, names caught by the ~ and .tmp
		// masks (save.TMP shows case is ignored), and a change sent from showBusyStatus while the
		// backup runs.
		manager.onFileEvent(box.toPath(), EventType.FILE_MODIFY);
		manager.onFileEvent(box.toPath().resolve("~draft.txt"), EventType.FILE_MODIFY);
		manager.onFileEvent(box.toPath().resolve("save.TMP"), EventType.FILE_CREATE);
		Path during = box.toPath().resolve("during.txt");
		watcher.onBackup = () -> manager.onFileEvent(during, EventType.FILE_MODIFY);
		manager.runBackup(box, box, false);
		assertEquals("", manager.describeWatchedFiles());

		Path doc = box.toPath().resolve("doc.txt");
		manager.onFileEvent(doc, EventType.FILE_CREATE);
		String watched = manager.describeWatchedFiles();
		// An entry reads as the path, " - ", then its state and event type.
		assertTrue(watched.startsWith(doc + " - ") && watched.contains("State: wsQueued, type: FILE_CREATE"), watched);
	}

	@Test
	void aSavedFileIsBackedUpAndQueuedAgainOnItsNextChange() throws Exception {
		File box = folder("box");
		Path doc = Files.writeString(box.toPath().resolve("doc.txt"), "one");
		SyncriBoxManager manager = configured(new Watcher(), box);
		List<Thread> earlier = pollers();
		// Each start returns 0 here and creates a serverWatcher thread, so two are expected below.
		assertEquals(0, manager.start());
		manager.stop();
		assertEquals(0, manager.start());
		try {
			// After stop() and start() one poller is left and the folders are watched again
			List<Thread> started = pollers();
			started.removeAll(earlier);
			assertEquals(2, started.size());
			for (Thread poller : started)
				pollNow(poller);
			await(() -> started.stream().filter(Thread::isAlive).count() == 1);
			Files.writeString(doc, " two", StandardOpenOption.APPEND);
			// The append raises a real FILE_MODIFY through the watched folder, and the manager
			// backs the file up until its entry is completed.
			await(() -> manager.describeWatchedFiles().contains("State: wsCompleted, type: FILE_MODIFY"));
			assertEquals(1, count("Running FILE_MODIFY on " + doc));
			// A later event on the completed file queues it again.
			manager.onFileEvent(doc, EventType.FILE_MODIFY);
			assertTrue(manager.describeWatchedFiles().contains("State: wsQueued"));
		} finally {
			// Stops the manager and interrupts every poller so none outlives the test.
			manager.stop();
			for (Thread thread : pollers())
				thread.interrupt();
		}
	}

	@Test
	void pollBacksUpEachArtifactFolderOnceAndFollowsAServerRestart() throws Exception {
		File box = folder("box");
		new File(box, "sub").mkdir();
		new File(box, "new").mkdir();
		SyncriBoxManager manager = configured(new Watcher(), box);
		// Recorded twice: the poll adds sub twice but starts one backup, as the two counts below
		// check.
		server.recordArtifact("other", DEMO, "box", "sub");
		server.recordArtifact("other", DEMO, "box", "sub");
		List<Throwable> failures = new ArrayList<Throwable>();
		// pollServer runs on a thread of the test's own so its uncaught errors are collected and
		// checked at the end.
		Thread poller = new Thread(() -> manager.pollServer(0));
		poller.setUncaughtExceptionHandler((thread, e) -> failures.add(e));
		poller.start();
		try {
			pollNow(poller);
			await(() -> count("Running backup on: ") == 1);
			assertEquals(2, count("Adding: " + box + "|" + new File(box, "sub") + " for backup"));

			// The new server counts its artifacts from 1 again
			int port = server.getPort();
			server.stop();
			// Same port with a fresh data folder, so the manager's server URL still reaches it.
			server = BackupServerStandIn.start(port, dir.resolve("server2").toFile());
			pollNow(poller);
			await(() -> count("Detected a server restart") == 1);
			server.recordArtifact("other", DEMO, "box", "new");
			pollNow(poller);
			// The artifact recorded after the restart is picked up; its path is logged once.
			await(() -> count("path: " + new File(box, "new")) == 1);
		} finally {
			manager.stop();
			poller.interrupt();
			// Waits up to 10 seconds for the poller to end before failures and the lock file are
			// checked.
			poller.join(10000);
		}
		assertEquals(List.of(), failures);
		// Each poll takes the profile's lock and gives it back
		assertEquals(0, count("is locked by"));
		assertFalse(dir.resolve("data").resolve(DEMO + ".lock").toFile().exists());
	}

	@Test
	void changedCredentialsAreStoredAndComparedNext() throws Exception {
		File box = folder("box");
		SyncriBoxManager manager = configured(new Watcher(), box);
		SyncriBoxCredentials changed = credentials();
		changed.setPwd("changed");
		// updateCredentials writes the new password into the stored profile file at once.
		manager.updateCredentials(changed);
		assertEquals("changed", profileFile().getProperty("password"));
		manager.updateCredentials(credentials());
		assertEquals("secret", profileFile().getProperty("password"));

		// Saved in the window: the tray app configures, stops, updates the credentials and starts
		manager.configure(List.of(box.getAbsolutePath()), changed);
		manager.stop();
		manager.updateCredentials(changed);
		assertEquals(0, manager.start());
		manager.stop();
		for (Thread thread : pollers())
			thread.interrupt();
		// After start, both the in-memory profile and the file keep the changed password.
		assertEquals("changed", manager.getProfile().getPassword());
		assertEquals("changed", profileFile().getProperty("password"));
	}
}

package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import model.ServerInfo;
import protocol.ChunkUploadRequest;
import standin.BackupServerStandIn;

/**
 * The backup engine against the stand-in: the licence refuses the run; behind it, with a job
 * number of the test's own, the upload, restore and job-end code that follows the check.
 */
class BackupEngineTest {
	static final String DEMO = "user@demo.example";
	static final int JOB = 41;
	@TempDir
	Path dir;
	BackupServerStandIn server;
	File local;
	Profile profile;
	/** Entries in the last run's log */
	int logged;
	/** What the runs showed their user: onInfo and onStatus */
	final List<String> reports = new ArrayList<String>();
	/**
	 * Every BackupListener call is answered here. onInfo and onStatus text is kept so tests can
	 * check what the user was shown.
	 */
	final BackupListener listener = (BackupListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BackupListener.class },
			(proxy, method, args) -> {
				if (method.getName().equals("onInfo") || method.getName().equals("onStatus"))
					reports.add((String) args[0]);
				// The answer is -1 for int and false for boolean. Any other return type gets null,
				// so a listener method returning another primitive would fail when the null is
				// unboxed.
				return method.getReturnType() == int.class ? -1 : method.getReturnType() == boolean.class ? false : null;
			});

	@BeforeEach
	void start() throws Exception {
		// Each test's profiles, locks and config land under its own temp folder.
		System.setProperty("syncrify.custom.home", dir.resolve("home").toString());
		server = BackupServerStandIn.start(0, dir.resolve("server").toFile());
		local = dir.resolve("local").toFile();
		local.mkdirs();
		profile = new Profile(null);
		profile.setProfileName("daily");
		profile.setUserId(DEMO);
		profile.setPassword("secret");
		profile.setServerUrl(server.getUrl());
		List<FolderEntry> folders = new ArrayList<FolderEntry>();
		folders.add(new FolderEntry(local.getAbsolutePath(), "docs", ""));
		profile.setIncludedFolders(folders);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	File write(String name, byte[] data) throws Exception {
		File file = new File(local, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	File stored(String path) {
		// The server keeps a folder as <profile>$<server path>, here daily$docs, from the
		// FolderEntry made in start.
		return server.getUserFile(DEMO, "daily$docs/" + path);
	}

	static byte[] random(int size, long seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	/**
	 * Backs up the file or folder as ConsoleClient does past the job start, and ends the job.
	 * 
	 * @return each file's last status in the run's log (BackupLogEntry), by name
	 */
	Map<String, Integer> backup(File file, int direction, boolean synchronize) throws Exception {
		BackupRunner runner = new BackupRunner(listener);
		runner.fetchServerVersion(server.getUrl());
		runner.setSynchronizeFiles(synchronize);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		DataOutputStream logWriter = new DataOutputStream(log);
		// JOB is passed in directly, so no job start, and no licence check with it, comes before
		// the upload.
		assertTrue(runner.backupFile(profile, JOB, false, DEMO, "secret", "daily", file, server.getUrl(), "docs", new ArrayList<String>(), logWriter,
				"", "", false, 0, 1, null, direction, 0, false));
		assertTrue(runner.endJob(1, JOB, server.getUrl(), runner.getBytesTransferred(), DEMO, "daily"));
		Map<String, Integer> statuses = new HashMap<String, Integer>();
		// Reset each call so that logged counts only this run's entries.
		logged = 0;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(log.toByteArray()));
		// Each record is a UTF path, an int status and a long, which is read and dropped. A name
		// logged twice keeps its last status, but both records count in logged.
		while (in.available() > 0) {
			// Keyed by bare name, so files of the same name in different folders share one entry.
			String name = new File(in.readUTF()).getName();
			statuses.put(name, in.readInt());
			in.readLong();
			logged++;
		}
		return statuses;
	}

	@Test
	void runBackupIsRefusedByTheLicence() throws Exception {
		String notRegistered = Messages.getInstance().getString("ERROR_NO_REG_YET");
		write("a.txt", "abc".getBytes());
		// An abort asked for on the status console during an earlier job
		ClientState.getInstance().setAbortRequested(true);
		// A refused run gives a negative result and nothing reaches the server.
		assertTrue(new BackupRunner(listener).runBackup(profile, null, null, false) < 0);
		assertTrue(reports.contains(notRegistered), reports.toString());
		assertFalse(stored("a.txt").exists());
		// is cleared at the start of the next job: behind the licence its file is sent
		backup(local, 0, false);
		assertTrue(stored("a.txt").isFile());
		// The job start is refused too: the licence type in the stand-in's reply is 0
		reports.clear();
		BackupRunner runner = new BackupRunner(listener);
		assertEquals(-1, runner.startBackupJob(server.getUrl(), DEMO, "secret", 1, "", "daily", 0, 0, 0, null, false, 0, false, 0));
		assertTrue(runner.isStopRequested() && reports.contains(notRegistered), reports.toString());
	}

	@Test
	void folderBackupSendsNewWholeChangedAsDeltaMatchesAndDeletes() throws Exception {
		byte[] changing = random(200_000, 1);
		write("new.txt", "first".getBytes());
		write("sub/same.bin", random(5000, 2));
		write("change.bin", changing);
		write("gone.txt", "bye".getBytes());
		// Names that match the folder's exclude mask (SyncriBox's) are left out
		write("~lock.txt", "x".getBytes());
		write("sub/junk.tmp", "x".getBytes());
		// Mask entries are |-separated. The run must leave out both ~lock.txt and a .tmp file
		// inside a sub-folder.
		profile.getIncludedFolders().get(0).setExcludeMask("^~|^*.tmp|^.DS_Store");
		// synchronize=true: a file deleted locally is removed from the server on the next run.
		Map<String, Integer> first = backup(local, 0, true);
		assertFalse(stored("~lock.txt").exists() || stored("sub/junk.tmp").exists());
		assertEquals(1, first.get("change.bin"), first.toString());
		assertArrayEquals(changing, Files.readAllBytes(stored("change.bin").toPath()));
		assertTrue(stored("sub/same.bin").isFile());

		// One bit flipped in the middle of 200 000 bytes. The rest still matches, so the change
		// goes as a delta.
		changing[100_000] ^= 1;
		// The time is pushed 5 s ahead so the rewrite reads as newer even within the first run's
		// clock tick.
		write("change.bin", changing).setLastModified(System.currentTimeMillis() + 5000);
		new File(local, "gone.txt").delete();
		Map<String, Integer> second = backup(local, 0, true);
		assertEquals(3, second.get("change.bin"), second.toString());
		assertEquals(2, second.get("same.bin"));
		assertArrayEquals(changing, Files.readAllBytes(stored("change.bin").toPath()));
		assertFalse(stored("gone.txt").exists());
	}

	@Test
	void jobEndSummaryAndEmailAreRecorded() throws Exception {
		BackupRunner runner = new BackupRunner(listener);
		runner.fetchServerVersion(server.getUrl());
		assertTrue(runner.endJob(2, JOB, server.getUrl(), 123L, DEMO, "daily"));
		runner.sendBackupSummary(DEMO, "daily", 1000L, server.getUrl(), write("log.dat", new byte[] { 1, 2 }), 3, 123L);
		assertTrue(runner.sendNotification(SyncriBoxApiClient.buildOperationUrl(server.getUrl(), "usps"), DEMO, "secret", "ops@demo.example",
				"Backup done", "3 files"));
		List<String> jobs = Files.readAllLines(dir.resolve("server/jobs.txt"));
		assertEquals(1, jobs.size());
		// The job line holds the job number, user, profile, endJob's first argument and the byte
		// count, pipe-separated.
		assertTrue(jobs.get(0).contains("|" + JOB + "|" + DEMO + "|daily|2|123|"), jobs.get(0));
		String[] summaries = dir.resolve("server/summaries").toFile().list();
		// Each summary leaves a .zip and a .txt. List order is not fixed, so the name is mapped to
		// .txt whichever comes first.
		assertEquals(2, summaries.length);
		String summary = Files.readString(dir.resolve("server/summaries").resolve(summaries[0].replace(".zip", ".txt")));
		assertTrue(summary.contains("files=3") && summary.contains("jobStart=1000"), summary);
		String[] mails = dir.resolve("server/outbox").toFile().list();
		assertEquals(1, mails.length);
		assertTrue(Files.readString(dir.resolve("server/outbox").resolve(mails[0])).endsWith("3 files"));
	}

	@Test
	void largeFileIsSplitIntoPartsAndRebuilt() throws Exception {
		// The part size is read from max.file.part once, when BackupRunner is loaded; the test JVM
		// is shared with the other tests, so it is set on the field
		Field partSize = BackupRunner.class.getDeclaredField("maxFilePartSize");
		partSize.setAccessible(true);
		long before = partSize.getLong(null);
		// 100 000-byte parts: 250 000 bytes make parts of 100 000, 100 000 and 50 000, each sent
		// in chunks of at most 40 000.
		partSize.setLong(null, 100_000L);
		// Each part goes in chunks of 40000 bytes
		int chunkSize = ChunkUploadRequest.maxChunkSize;
		ChunkUploadRequest.maxChunkSize = 40_000;
		// Both statics are put back in finally because later tests in this JVM read them.
		try {
			byte[] data = random(250_000, 3);
			write("big.bin", data);
			assertEquals(3, backup(local, 0, false).get("big.bin"));
			assertArrayEquals(data, Files.readAllBytes(stored("big.bin").toPath()));
			// A stored copy of the same name that the job does not send is neither split nor rebuilt
			File copy = write("sub/big.bin", random(250_000, 5));
			File unchanged = stored("sub/big.bin");
			unchanged.getParentFile().mkdirs();
			// COPY_ATTRIBUTES keeps the modified time equal, so the job sees the stored copy as
			// current.
			Files.copy(copy.toPath(), unchanged.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			// The flipped bit lies in the second part (bytes 100 000 to 199 999).
			data[120_000] ^= 1;
			write("big.bin", data).setLastModified(System.currentTimeMillis() + 5000);
			assertEquals(3, backup(local, 0, false).get("big.bin"));
			assertArrayEquals(data, Files.readAllBytes(stored("big.bin").toPath()));
			// Only big.bin and sub remain in the folder, so no part files are left after the
			// rebuild.
			assertEquals(2, stored("big.bin").getParentFile().list().length);
			assertEquals(copy.lastModified(), unchanged.lastModified());
			// sub still holds only big.bin: no parts were made for it.
			assertEquals(1, unchanged.getParentFile().list().length);
		} finally {
			partSize.setLong(null, before);
			ChunkUploadRequest.maxChunkSize = chunkSize;
		}
	}

	@Test
	void fileIsRestoredWholeAndByPatch() throws Exception {
		byte[] data = random(100_000, 4);
		File file = write("r.bin", data);
		backup(local, 0, false);
		long onServer = stored("r.bin").lastModified();
		File elsewhere = dir.resolve("restored/r.bin").toFile();
		assertTrue(new BackupRunner(listener).restoreFile(profile, file, elsewhere, "docs/r.bin", null, null, ""));
		assertArrayEquals(data, Files.readAllBytes(elsewhere.toPath()));
		// Compared in whole seconds, since the file system may keep a coarser time than
		// milliseconds.
		assertEquals(onServer / 1000, elsewhere.lastModified() / 1000);

		byte[] changed = data.clone();
		changed[50_000] ^= 1;
		// A minute older than the server's copy, so a server-to-client run replaces it.
		write("r.bin", changed).setLastModified(onServer - 60_000);
		// In place, restoreFile starts a job of its own: the licence refuses it
		assertFalse(new BackupRunner(listener).restoreFile(profile, file, file, "docs/r.bin", null, null, ""));
		assertArrayEquals(changed, Files.readAllBytes(file.toPath()));
		// Behind the licence: the older local copy of a server-to-client job is patched, logged once
		assertEquals(5, backup(file, 2, false).get("r.bin"));
		assertEquals(1, logged);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		assertEquals(onServer, file.lastModified());
		// and an empty one is fetched whole from <serverPath>/<name>
		write("r.bin", new byte[0]).setLastModified(onServer - 60_000);
		assertEquals(8, backup(file, 2, false).get("r.bin"));
		// Still one entry: the file is logged once whichever way it was fetched.
		assertEquals(1, logged);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	void failedRestoreToAnotherPlaceIsReportedAndKeepsTheTarget() throws Exception {
		byte[] data = random(5000, 6);
		File file = write("plain.bin", data);
		backup(local, 0, false);
		File elsewhere = dir.resolve("restored/plain.bin").toFile();
		elsewhere.getParentFile().mkdirs();
		Files.write(elsewhere.toPath(), "kept".getBytes());
		// A file the server does not have leaves the target as it was
		assertFalse(new BackupRunner(listener).restoreFile(profile, file, elsewhere, "docs/missing.bin", null, null, ""));
		assertArrayEquals("kept".getBytes(), Files.readAllBytes(elsewhere.toPath()));
		// A copy that was stored without encryption does not decrypt: not restored
		assertFalse(new BackupRunner(listener).restoreFile(profile, file, elsewhere, "docs/plain.bin", null, null, "key"));
		assertArrayEquals(data, Files.readAllBytes(elsewhere.toPath()));
	}

	@Test
	void versionReplyWithoutTheUninstallFlagGivesTheBuild() throws Exception {
		// Bound to loopback on port 0, so the system picks a free port. Every /app request gets
		// the same body.
		HttpServer older = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		older.createContext("/app", exchange -> {
			// Three fields only; the first, 850, is the build.
			byte[] reply = "850|1|1".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		older.start();
		try {
			ServerInfo info = new BackupRunner(listener).fetchServerVersion("http://127.0.0.1:" + older.getAddress().getPort());
			assertEquals(850, info.getBuildNumber());
			assertEquals(-4L, info.getServerTime());
		} finally {
			older.stop(0);
		}
	}

	@Test
	void folderBackupThroughTheWholeFileList() throws Exception {
		// Servers before build 529, or this setting, get the job's whole list in one request
		System.setProperty("use.singleFolder.backup", "false");
		try {
			write("top.txt", "top".getBytes());
			write("sub/deep.txt", "deep".getBytes());
			Map<String, Integer> first = backup(local, 0, true);
			assertEquals(1, first.get("deep.txt"), first.toString());
			assertTrue(stored("top.txt").isFile());
			new File(local, "top.txt").delete();
			Map<String, Integer> second = backup(local, 0, true);
			assertEquals(2, second.get("deep.txt"), second.toString());
			assertEquals(4, second.get("top.txt"));
			assertFalse(stored("top.txt").exists());
		} finally {
			// Cleared in finally so other tests run the default folder backup.
			System.clearProperty("use.singleFolder.backup");
		}
	}

	/**
	 * Built over the shadow folder while naming the original, so mapping between the two can be
	 * checked.
	 */
	ClientThreadManager manager(File original, File shadow, boolean versionFolder) {
		BackupRunner runner = new BackupRunner(listener);
		return new ClientThreadManager(new BackupDataHolder(0, profile, JOB, false, DEMO, "secret", "daily", shadow, server.getUrl(), server.getUrl(), "docs",
				new ArrayList<String>(), null, "", "", original, false, false, 0, 0, 0, versionFolder), runner, runner);
	}

	@Test
	void shadowCopyPathsMapToTheOriginalFolder() throws Exception {
		// The shadow copy's path is longer than the original's; they share the end "/docs"
		File original = dir.resolve("live/docs").toFile(), shadow = dir.resolve("shadow7/docs").toFile();
		ClientThreadManager manager = manager(original, shadow, false);
		// Actual paths lie under the shadow copy and virtual ones under the original. Each mapping
		// undoes the other.
		assertEquals(new File(shadow, "sub").getPath(), manager.toActualPath(new File(original, "sub").getPath()));
		assertEquals(new File(original, "sub").getPath(), manager.toVirtualPath(new File(shadow, "sub").getPath()));
		// A version folder's (a root's) sub-folders are listed from the shadow copy, at every level
		File root = dir.resolve("root").toFile(), shadowRoot = dir.resolve("shadow12").toFile();
		new File(shadowRoot, "sub/deeper").mkdirs();
		Files.write(new File(shadowRoot, "sub/a.txt").toPath(), "a".getBytes());
		Files.write(new File(shadowRoot, "sub/deeper/b.txt").toPath(), "b".getBytes());
		DataOutputStream list = new DataOutputStream(new ByteArrayOutputStream());
		// root itself is never created, so both files, a.txt and deeper/b.txt, can only have been
		// found under the shadow root.
		assertEquals(2, manager(root, shadowRoot, true).countAndWriteFiles(list, new File(root, "sub"), false));
	}
}

/*
 * Exercises SyncriBoxApiClient and Profile.compareWithServer against a BackupServerStandIn started
 * fresh for each test on a free port, with client home and server data under a JUnit temporary
 * folder. Each test seeds server files through onServer, then checks what the client reports:
 * build number, version and config answers, a parsed file listing, and per-file comparison
 * statuses.
 */
package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.api.SyncriBoxCredentials;

import standin.BackupServerStandIn;

class ServerTextOperationsTest {
	static final String DEMO = "user@demo.example";
	@TempDir
	Path dir;
	BackupServerStandIn server;
	SyncriBoxApiClient api = new SyncriBoxApiClient();

	@BeforeEach
	void start() throws Exception {
		// Set before the server starts so that client code reading syncrify.custom.home resolves
		// it inside this test's temporary folder.
		System.setProperty("syncrify.custom.home", dir.resolve("home").toString());
		// Port 0 lets the server pick a free port; tests reach it only through getUrl().
		server = BackupServerStandIn.start(0, dir.resolve("server").toFile());
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/**
	 * Places a file in DEMO's server storage and sets its modification time in milliseconds; the
	 * names used join the profile and server folder as daily$docs, matching the profile "daily"
	 * and folder "docs" the tests query.
	 */
	File onServer(String fn, String text, long modified) throws Exception {
		File file = server.getUserFile(DEMO, fn);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		file.setLastModified(modified);
		return file;
	}

	@Test
	void buildNumberVersionAndServerConfig() throws Exception {
		assertEquals(BackupServerStandIn.BUILD_NUMBER, api.fetchBuildNumber(server.getUrl()));
		// null means the version check passed; an unknown login yields the localized
		// ERROR_AUTH_FAILED text instead.
		assertNull(api.checkServerVersion(server.getUrl(), DEMO, "secret"));
		assertEquals(Messages.getInstance().getString("ERROR_AUTH_FAILED"), api.checkServerVersion(server.getUrl(), "nobody@x", "pw"));
		SyncriBoxCredentials credentials = new SyncriBoxCredentials();
		credentials.setServerUrl(server.getUrl());
		credentials.setUid(DEMO);
		credentials.setPwd("secret");
		assertTrue(api.fetchServerConfig(credentials).isValid());
		credentials.setUid("nobody@x");
		// Same credentials with only the uid changed: a refused login gives null, not an invalid
		// config.
		assertNull(api.fetchServerConfig(credentials));
	}

	@Test
	void fileListIsParsedIntoEntries() throws Exception {
		// The '|' in this name must survive parsing, since the entry is looked up as a|b.txt with
		// its 5 bytes.
		onServer("daily$docs/a|b.txt", "12345", 1_600_000_000_000L);
		onServer("daily$docs/sub/c.txt", "1", 1_600_000_000_000L);
		String listing = api.fetchFileList(server.getUrl(), "daily", DEMO, "secret", "", "docs", false, true);
		Map<String, FileEntry> entries = new HashMap<String, FileEntry>();
		for (FileEntry entry : api.parseFileEntries(listing))
			entries.put(entry.getName(), entry);
		// Two entries: a|b.txt and the directory sub; c.txt inside sub is not listed as an entry
		// of its own.
		assertEquals(2, entries.size(), listing);
		assertEquals(5, entries.get("a|b.txt").getSize());
		assertEquals(1_600_000_000_000L, entries.get("a|b.txt").getLastModified());
		assertTrue(entries.get("sub").isDirectory());
	}

	@Test
	void compareWithServerGivesEachStatus() throws Exception {
		// Every local file gets this time; the server copies differ by one hour (3,600,000 ms) or
		// by size (6 bytes against 3).
		long time = 1_600_000_000_000L;
		File local = dir.resolve("local").toFile();
		local.mkdirs();
		for (String name : new String[] { "same.txt", "older.txt", "size.txt", "new.txt" }) {
			Files.writeString(new File(local, name).toPath(), "abc");
			new File(local, name).setLastModified(time);
		}
		onServer("daily$docs/same.txt", "abc", time);
		onServer("daily$docs/older.txt", "abc", time + 3_600_000L);
		onServer("daily$docs/size.txt", "abcdef", time);
		Profile profile = new Profile(null);
		profile.setProfileName("daily");
		profile.setUserId(DEMO);
		profile.setPassword("secret");
		profile.setServerUrl(server.getUrl());
		List<FolderEntry> folders = new ArrayList<FolderEntry>();
		folders.add(new FolderEntry(local.getAbsolutePath(), "docs", ""));
		profile.setIncludedFolders(folders);
		Map<String, Integer> statuses = new HashMap<String, Integer>();
		// Results are keyed by local file name; new.txt has no server copy, so it is expected as
		// FS_NEW_ON_CLIENT.
		for (FileStatusHolder holder : profile.compareWithServer("docs", local, false, -1))
			statuses.put(holder.getLocalFile().getName(), holder.getStatus());
		assertEquals(FileStatusHolder.FS_FILE_MATCHED, statuses.get("same.txt"));
		assertEquals(FileStatusHolder.FS_NEWER_ON_SERVER, statuses.get("older.txt"));
		assertEquals(FileStatusHolder.FS_SIZE_MISMATCHED, statuses.get("size.txt"));
		assertEquals(FileStatusHolder.FS_NEW_ON_CLIENT, statuses.get("new.txt"));
	}
}

/*
 * Runs SyncrifyAPI against a BackupServerStandIn that is started fresh for each test, with its
 * store under the test's temp dir. One test lays out local and stored copies of a folder and
 * checks the status computeFileDiff gives each file, then checks that a refused login makes the
 * diff fail. The other test checks which logins verifyCredentials accepts.
 */
package com.velronia.syncrify.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.Profile;

import standin.BackupServerStandIn;

class SyncrifyApiTest {
	static final String DEMO = "user@demo.example";
	@TempDir
	Path dir;
	BackupServerStandIn server;

	@BeforeEach
	void start() throws Exception {
		System.setProperty("syncrify.custom.home", dir.resolve("home").toString());
		// Port 0 lets the system pick a free port, and server.getUrl() gives the address to use.
		server = BackupServerStandIn.start(0, dir.resolve("server").toFile());
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	static File write(File folder, String name, String text, long lastModified) throws Exception {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		// Set after the write, because the write stamps the file with the current time; the
		// expected statuses depend on these times.
		file.setLastModified(lastModified);
		return file;
	}

	@Test
	void computeFileDiffGivesEachFileItsStatus() throws Exception {
		// A fixed base time. The newer copy of a pair is set one minute (60,000 ms) later, and
		// both copies have the same size, so only the time differs.
		long t = 1_700_000_000_000L;
		File local = dir.resolve("docs").toFile();
		File stored = server.getUserFile(DEMO, "docs$docs");
		write(local, "same.txt", "same", t);
		write(stored, "same.txt", "same", t);
		write(local, "sub/size.txt", "longer", t);
		write(stored, "sub/size.txt", "short", t);
		write(local, "server-newer.txt", "a", t);
		write(stored, "server-newer.txt", "b", t + 60_000);
		write(local, "client-newer.txt", "a", t + 60_000);
		write(stored, "client-newer.txt", "b", t);
		write(local, "new.txt", "new", t);
		write(stored, "gone.txt", "gone", t);
		Profile profile = new Profile("docs");
		profile.setServerUrl(server.getUrl());
		profile.setUserId(DEMO);
		profile.setPassword("secret");
		List<FolderEntry> folders = new ArrayList<FolderEntry>();
		folders.add(new FolderEntry(local.getAbsolutePath(), "docs", ""));
		profile.setIncludedFolders(folders);
		profile.save(false);

		Map<String, Integer> statuses = new TreeMap<String, Integer>();
		for (FileStatusHolder holder : new SyncrifyAPI().computeFileDiff("docs", "docs", local, true)) {
			statuses.put(holder.getLocalFile().getName(), holder.getStatus());
		}
		// Keyed by bare name, so sub/size.txt appears as size.txt. That pair differs only in
		// length (6 bytes against 5, same time). gone.txt exists only in the stored copy and is
		// still listed.
		assertEquals(Map.of("same.txt", FileStatusHolder.FS_FILE_MATCHED, "size.txt", FileStatusHolder.FS_SIZE_MISMATCHED,
				"server-newer.txt", FileStatusHolder.FS_NEWER_ON_SERVER, "client-newer.txt", FileStatusHolder.FS_NEWER_ON_CLIENT,
				"new.txt", FileStatusHolder.FS_NEW_ON_CLIENT, "gone.txt", FileStatusHolder.FS_NOT_FOUND_ON_CLIENT), statuses);
		// A refused login is an error, not a server without files
		profile.setUserId("nobody@demo.example");
		profile.save(false);
		// A null result, not an empty list, marks the failed diff.
		assertNull(new SyncrifyAPI().computeFileDiff("docs", "docs", local, true));
	}

	@Test
	void verifyCredentialsAcceptsTheDemoUserAndPasswordOnly() {
		SyncriBoxCredentials login = new SyncriBoxCredentials();
		login.setServerUrl(server.getUrl());
		login.setUid(DEMO);
		login.setPwd("secret");
		// null means the login is accepted. A wrong password and an unknown user both give the
		// same ERROR_AUTH_FAILED message.
		assertNull(new SyncrifyAPI().verifyCredentials(login));
		login.setPwd("wrong");
		assertEquals(Messages.getInstance().getString("ERROR_AUTH_FAILED"), new SyncrifyAPI().verifyCredentials(login));
		login.setPwd("secret");
		login.setUid("nobody@demo.example");
		assertEquals(Messages.getInstance().getString("ERROR_AUTH_FAILED"), new SyncrifyAPI().verifyCredentials(login));
	}
}

/*
 * Drives ConsoleClient.run with argument arrays and checks its exit code, its printed output and
 * the files it leaves. setUp points syncrify.custom.home at a home folder inside the temp dir and
 * captures System.out in a buffer, so each test can read what the client printed. tearDown
 * restores the real stream and resets System.in to an empty stream, so scripted answers never
 * reach the next test. In these asserts exit code 3 follows information and interactive commands,
 * 2 follows sync, save and profile runs, and 100 follows argument errors.
 */
package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BackupServerStandIn;

class ConsoleClientTest {
	static final String DEMO = "user@demo.example";
	@TempDir
	Path dir;
	File home;
	/**
	 * Kept so tearDown can put the real stdout back after setUp replaces it.
	 */
	PrintStream stdout = System.out;
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeEach
	void setUp() {
		home = dir.resolve("home").toFile();
		System.setProperty("syncrify.custom.home", home.getPath());
		// Autoflush is on, so printed text is in the buffer as soon as the client prints it.
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void tearDown() {
		System.setOut(stdout);
		System.setIn(new ByteArrayInputStream(new byte[0]));
	}

	int run(String... args) {
		return new ConsoleClient().run(args);
	}

	/**
	 * Writes the bytes under the temp dir, creating parent folders first so nested names such as
	 * "docs/a.txt" work.
	 */
	File write(String name, byte[] data) throws Exception {
		File file = dir.resolve(name).toFile();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	void informationCommands() throws Exception {
		assertEquals(3, run("-console", "-ver"));
		assertTrue(out.toString().contains("Syncrify client version: 1.0"), out.toString());
		assertEquals(3, run("-console", "-showenv"));
		File file = write("a.txt", "hello\nworld".getBytes());
		// Drops the version and environment output, so the next assert sees only what -dir prints,
		// which must be the file bytes exactly.
		out.reset();
		assertEquals(3, run("-console", "-dir", file.getPath()));
		assertEquals("hello\nworld", out.toString());
	}

	@Test
	void createProfileKeepsTheAnswersAndRefusesAnExistingName() throws Exception {
		File folder = dir.resolve("docs").toFile();
		folder.mkdirs();
		// Each line answers one prompt in the order the client asks them, and blank lines take the
		// default. The asserts tie the first five answers to name, server URL, user, password and
		// folder, and the last one to the encryption key. If the prompts are reordered, answers
		// land on the wrong questions.
		String answers = "daily\nhttp://127.0.0.1:1\n" + DEMO + "\npw\n" + folder + "\n\n\n\n\nN\n\n\n\nme@example.com\nsecret\n";
		System.setIn(new ByteArrayInputStream(answers.getBytes()));
		assertEquals(3, run("-console", "-createProfile"));
		Profile profile = new Profile("daily");
		assertEquals("http://127.0.0.1:1", profile.getServerUrl(-1));
		assertEquals(DEMO, profile.getUserId());
		assertEquals(folder.getAbsolutePath(), profile.getIncludedFolders().get(0).getPath());
		assertEquals(false, profile.isDeleteFromServer());
		assertEquals("secret", profile.getEncryptionKey());

		// The second run supplies only the name: an existing profile stops the dialog after that
		// one answer and prints the path of the profile file.
		System.setIn(new ByteArrayInputStream("daily\n".getBytes()));
		out.reset();
		assertEquals(3, run("-console", "-createProfile"));
		assertTrue(out.toString().contains("Profile already exists with this name. Refer to " + profile.getProfileFile().getAbsolutePath()), out.toString());
	}

	@Test
	void localDeltaSyncMakesTheTargetIdentical() throws Exception {
		// Seed 5 gives the same 300,000 random bytes on every run. The changed copy keeps bytes 0
		// to 999, leaves three zero bytes at offsets 1000 to 1002, and shifts the rest to start at
		// 1003, so almost all of the target matches the source only at a 3-byte offset.
		byte[] data = new byte[300_000];
		new Random(5).nextBytes(data);
		File target = write("target.bin", data);
		byte[] changed = new byte[data.length + 3];
		System.arraycopy(data, 0, changed, 0, 1000);
		System.arraycopy(data, 1000, changed, 1003, data.length - 1000);
		File source = write("source.bin", changed);
		// With a local file path in the place where a server URL normally goes, -sp syncs one file
		// into another, and the target must end up byte-identical to the source.
		assertEquals(2, run("-console", "-sp", "x", source.getPath(), target.getPath()));
		assertArrayEquals(changed, Files.readAllBytes(target.toPath()));
	}

	@Test
	void saveProfileTemplate() throws Exception {
		File folder = dir.resolve("docs").toFile();
		folder.mkdirs();
		// -saveProfile stores the options under the name given with -pr instead of running a
		// backup; new Profile then rereads that file from disk.
		assertEquals(2, run("-console", "-saveProfile", "-u", DEMO, "-p", "secret", "-pr", "tmpl", folder.getPath(), "http://127.0.0.1:1"));
		assertTrue(out.toString().contains("Profile 'tmpl' has been saved successfully."), out.toString());
		Profile profile = new Profile("tmpl");
		assertEquals(folder.getAbsolutePath(), profile.getIncludedFolders().get(0).getPath());
		assertEquals("http://127.0.0.1:1", profile.getServerUrl(-1));
	}

	@Test
	void savedProfileRunIsRefusedByTheLicenceAndReported() throws Exception {
		// The server keeps its data under the temp dir, and finally stops it even when an assert
		// fails.
		BackupServerStandIn server = BackupServerStandIn.start(0, dir.resolve("server").toFile());
		try {
			File folder = dir.resolve("docs").toFile();
			write("docs/a.txt", "a".getBytes());
			Profile profile = new Profile("nightly");
			profile.setProfileName("nightly");
			profile.setUserId(DEMO);
			profile.setPassword("secret");
			profile.setServerUrl(server.getUrl());
			profile.setSendEmail(true);
			profile.setEmailRecipient("admin@example.com");
			List<FolderEntry> folders = new ArrayList<FolderEntry>();
			folders.add(new FolderEntry(folder.getAbsolutePath(), "docs", ""));
			profile.setIncludedFolders(folders);
			profile.save(false);

			// Passing the profile file name runs the saved profile. The run is expected to fail,
			// log "Failed", still deliver exactly one mail naming the recipient to the server's
			// outbox folder, and remove the profile lock file.
			assertEquals(2, run("-console", "nightly" + Profile.FILE_SUFFIX));
			String log = Files.readString(new File(home, "nightly.log").toPath());
			assertTrue(log.contains("Failed"), log);
			File[] mails = new File(server.getDataFolder(), "outbox").listFiles();
			assertEquals(1, mails.length);
			assertTrue(Files.readString(mails[0].toPath()).contains("admin@example.com"));
			assertTrue(!new File(home, "nightly.lock").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	void directBackupIsRefusedByTheLicence() throws Exception {
		BackupServerStandIn server = BackupServerStandIn.start(0, dir.resolve("server").toFile());
		try {
			File folder = write("docs/a.txt", "a".getBytes()).getParentFile();
			// The refused backup must leave no copy of a.txt on the server under the key built
			// from the profile name and the -sp path.
			assertEquals(2, run("-console", "-u", DEMO, "-p", "secret", "-pr", "direct", "-sp", "docs", folder.getPath(), server.getUrl()));
			assertTrue(!server.getUserFile(DEMO, "direct$docs/a.txt").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	void argumentErrors() throws Exception {
		File folder = dir.resolve("docs").toFile();
		folder.mkdirs();
		// An unknown option gives 100, and -console alone gives 3. A folder without a URL gives
		// 100, as does a folder and URL without the -u and -p options the successful runs pass. A
		// source folder that does not exist also gives 100.
		assertEquals(100, run("-console", "-bogus"));
		assertEquals(3, run("-console"));
		assertEquals(100, run("-console", folder.getPath()));
		assertEquals(100, run("-console", folder.getPath(), "http://127.0.0.1:1"));
		assertEquals(100, run("-console", "-sp", "x", dir.resolve("missing").toString(), "http://127.0.0.1:1"));
	}
}

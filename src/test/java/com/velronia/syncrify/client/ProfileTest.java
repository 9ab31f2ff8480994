/*
 * Checks that a saved Profile reopens with every field intact, and that a profile lock shuts out a
 * second holder until it is released or goes stale. setUp points syncrify.custom.home at the temp
 * dir, where profile files are kept, so each test starts with none. The first test sets fields
 * that have no setter through parse and the rest through setters, then compares the reopened
 * profile's data as a whole.
 */
package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileTest {

	@TempDir
	Path temp;

	@BeforeEach
	void setUp() {
		// The data folder (ClientRuntimeManager.getConfigFolder) follows syncrify.custom.home
		System.setProperty("syncrify.custom.home", temp.toString());
	}

	@Test
	void savedProfileReopensWithEveryField() {
		File docs = new File(temp.toFile(), "docs");
		Profile p = new Profile("daily");
		// Fields without setters come from the profile text
		assertTrue(p.parse("profile.name=daily\n"
				+ "server.url=http://old\nserver.url.1=http://localhost:2/\n"
				+ "hide.encryption.key=true\ndelete.option=true\nuse.local.cache=true\nbackup.type=3\noverwrite=2\n"
				+ "checksum.required=true\nreport.progress=true\nmatching.required=true\nmatching.level=2\nemail.option=2\n"
				+ "schedule.days=MON,FRI\nschedule.hour=22\nschedule.minute=30\nschedule.once=1700000000000\n"
				+ "folder.0.path=" + docs.getAbsolutePath().replace("\\", "\\\\") + "\nfolder.0.server.path=Docs\n"
				+ "folder.0.selection.filter=*.txt\nfolder.0.exclude.mask=^~\nfolder.0.ignored=true\n"
				+ "folder.0.vss.excluded=true\nfolder.0.last.backup=123\n"));
		p.setServerUrl("http://localhost:1/");
		p.setUserId("user@example.com");
		// The leading space, '=', backslash, '#', ':' and newline check that characters special to
		// the saved text are written and read back exactly.
		p.setPassword(" p=w\\d#:\n");
		p.setEncryptionKey("key");
		p.setCompressionEnabled(false);
		p.setDirection(2);
		p.setDeleteFromServer(true);
		p.setDeleteAfterBackup(true);
		p.setUseVss(true);
		p.setBackupLocked(true);
		p.setVersionsToKeep(7);
		p.setDeltaThreshold(10000000);
		p.setSendEmail(true);
		p.setEmailRecipient("ops@example.com");
		p.setProfileType(2);
		p.setSyncriBoxProfile(true);
		p.setOsUserName("tester");
		p.setAutoStart(true);
		p.setClientName("api");
		p.setInteractive(false);
		p.setScheduled(true);
		p.setScheduleType(1);
		p.setLastRunTime(42L);
		// Added after folder.0; its server path is taken from the folder name, "photos".
		p.addTopLevelFolder(new File(temp.toFile(), "photos"));
		ExcludedPath excluded = new ExcludedPath();
		excluded.setPath(new File(docs, "tmp").getAbsolutePath());
		excluded.setTargetName("Docs");
		List<ExcludedPath> excludes = new ArrayList<>();
		excludes.add(excluded);
		p.setExcludedPaths(excludes);
		p.save(false);

		Profile q = new Profile("daily");
		assertTrue(q.exists());
		assertTrue(q.isValid());
		assertEquals(p.getProfileData(), q.getProfileData());
		assertEquals(" p=w\\d#:\n", q.getPassword());
		assertEquals("http://localhost:1/", q.getServerUrl(-1));
		assertEquals("http://localhost:2/", q.getServerUrl(1));
		assertFalse(q.isCompressionEnabled());
		assertEquals(2, q.getDirection());
		assertEquals(3, q.getBackupType());
		assertEquals(Integer.valueOf(2), q.getProfileType());
		FolderEntry first = q.getIncludedFolders().get(0);
		assertEquals("*.txt", first.getSelectionFilter());
		assertTrue(first.isIgnored() && first.isExcludedFromVss());
		assertEquals("photos", q.getIncludedFolders().get(1).getServerPath());
		// The excluded path is returned for the first folder because its target name matches that
		// folder's server path, "Docs".
		assertEquals(List.of(excluded.getPath()), q.getExcludedPaths(first));
		// Monday 23:00 -> the next run is Friday 22:30
		Calendar monday = Calendar.getInstance();
		monday.clear();
		monday.set(2024, Calendar.JANUARY, 1, 23, 0);
		// Monday 23:00 to Friday 22:30 is 3 days, 23 hours and 30 minutes: (3*24+23)*3,600,000 +
		// 1,800,000 = 343,800,000 ms.
		assertEquals((3 * 24 + 23) * 3600000L + 1800000L, q.getNextRunDelay(monday.getTimeInMillis()));
	}

	@Test
	void secondLockFailsUntilUnlocked() {
		Profile p = new Profile("daily");
		Profile other = new Profile("daily");
		ProfileLocker locker = ProfileLocker.getInstance();

		// A second Profile with the same name cannot lock: ProfileLocker.lock gives -1 and
		// lockStatus gives 0 while the lock is held, and unlock fails for the profile that does
		// not hold it.
		assertTrue(p.lock(false));
		assertFalse(other.lock(true));
		assertEquals(-1, locker.lock(other));
		assertEquals(0, locker.lockStatus(other));
		assertFalse(other.unlock());

		// Once p releases, lockStatus gives -1 and the other profile's lock succeeds with 0, so it
		// becomes the holder.
		assertTrue(p.unlock());
		assertEquals(-1, locker.lockStatus(other));
		assertEquals(0, locker.lock(other));

		// A lock left untouched for over an hour is stale and taken over
		ProfileLocker.getLockFile(other).setLastModified(System.currentTimeMillis() - 2 * 3600000L);
		// The lock file now looks two hours old, so p takes it over from the other profile.
		assertTrue(p.lock(false));
		assertTrue(p.unlock());
	}
}

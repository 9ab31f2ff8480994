/*
 * Checks that ClientRuntimeManager.acquirePidFile refuses a pid file while the process it names is
 * alive, and takes it over with the current pid once that process is gone. Each run points
 * syncrify.custom.home at a fresh temp folder, where the pid file is expected, and tearDown clears
 * the property so no later test inherits it.
 */
package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientRuntimeManagerTest {

	@TempDir
	Path temp;

	@AfterEach
	void tearDown() {
		System.clearProperty("syncrify.custom.home");
	}

	@Test
	void pidFileOfARunningProcessIsNotTakenOver() throws Exception {
		System.setProperty("syncrify.custom.home", temp.toString());
		ClientRuntimeManager manager = ClientRuntimeManager.getInstance();
		Path lock = temp.resolve("BKServ.pid");

		// The parent of the test JVM stays alive for the whole test, so its pid is a live process
		// other than this one; orElseThrow fails the test if the JVM has no parent.
		String otherPid = String.valueOf(ProcessHandle.current().parent().orElseThrow().pid());
		Files.writeString(lock, otherPid);
		assertFalse(manager.acquirePidFile("BKServ.pid"));
		assertEquals(otherPid, Files.readString(lock));

		// No running process is expected to hold pid Long.MAX_VALUE, so the file counts as stale
		// and is overwritten.
		Files.writeString(lock, String.valueOf(Long.MAX_VALUE));
		assertTrue(manager.acquirePidFile("BKServ.pid"));
		assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(lock));
	}
}

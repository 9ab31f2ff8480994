package com.velronia.syncrify.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.client.ClientState;
import com.velronia.syncrify.client.Profile;

import ping.PingData;
import standin.BackupServerStandIn;

/**
 * The service's workers against the stand-in: a scheduled profile run when due, and the ping.
 */
class ServiceTasksTest {
	@TempDir
	Path dir;
	BackupServerStandIn server;
	ServiceTasks tasks = ServiceTasks.getInstance();

	@BeforeEach
	void start() throws Exception {
		System.setProperty("syncrify.custom.home", dir.resolve("home").toString());
		server = BackupServerStandIn.start(0, dir.resolve("server").toFile());
		// The instance is a shared singleton, so a stop flag left set by another test is cleared
		// here.
		tasks.setStopped(false);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/** Stores a profile run once at the given time. */
	Profile oneTimeProfile(String name, long time) throws Exception {
		File home = dir.resolve("home").toFile();
		home.mkdirs();
		// schedule.type=2 with schedule.once gives a single run at that time, as the assertions
		// below rely on.
		Files.writeString(new File(home, name + Profile.FILE_SUFFIX).toPath(), "profile.name=" + name + "\nuser.id=user@demo.example\npassword=secret\nserver.url="
				+ server.getUrl() + "\nschedule.enabled=true\nschedule.type=2\nschedule.once=" + time + "\nfolder.0.path=" + dir + "\nfolder.0.server.path=docs\n");
		return new Profile(name);
	}

	@Test
	void dueProfileIsRunAndItsNextRunReported() throws Exception {
		long now = System.currentTimeMillis();
		// Due one second from now, so the first pass at now finds nothing to run.
		oneTimeProfile("nightly", now + 1000);
		ServiceTasksWorkerOne worker = new ServiceTasksWorkerOne(tasks);
		worker.runDueProfiles(now);
		// The server records each reported next run as a line in this file. While the file is
		// absent, no run has happened.
		File nextRuns = new File(server.getDataFolder(), "nextRuns.txt");
		assertFalse(nextRuns.exists());
		// A profile another run holds is skipped; it runs once it is free, and is unlocked again
		Profile console = new Profile("nightly");
		assertTrue(console.lock(false));
		worker.runDueProfiles(now + 2000);
		assertFalse(nextRuns.exists());
		console.unlock();
		worker.runDueProfiles(now + 2000);
		// The lock can be taken again, so the run released it.
		assertTrue(console.lock(false));
		// Refused by the stand-in's licence (-1); a one-time schedule has no next run
		assertTrue(Files.readString(nextRuns.toPath()).endsWith("|user@demo.example|nightly|-1|-1\n"), Files.readString(nextRuns.toPath()));
		assertFalse(new Profile("nightly").isScheduled());
	}

	@Test
	void pingReplyIsRead() throws Exception {
		Profile profile = oneTimeProfile("daily", 1000);
		int requests = ClientState.getInstance().getHttpRequestCount();
		PingData reply = new ServiceTasksWorkerTwo(tasks).ping(server.getUrl(), List.of(profile));
		assertEquals(1, reply.getReturnCode());
		// Counted for the status console
		assertTrue(ClientState.getInstance().getHttpRequestCount() > requests);
		// The server stores each ping body as a file, and the first one holds the profile's XML.
		File[] pings = new File(server.getDataFolder(), "pings").listFiles();
		assertTrue(Files.readString(pings[0].toPath()).contains("<profileName>daily</profileName>"));
	}
}

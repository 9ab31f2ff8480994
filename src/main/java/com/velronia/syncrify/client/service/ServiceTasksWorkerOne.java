package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.Profile;
import com.velronia.syncrify.client.SyncriBoxApiClient;

import java.io.IOException;

import logging.Logger2;

/**
 * Service worker that runs the scheduled profiles: every half minute each profile whose time has
 * come is backed up through BackupRunner, and its server is told the result and the next run.
 */
public final class ServiceTasksWorkerOne implements Runnable {

	/** Milliseconds between two looks at the schedules. */
	private static final long CHECK_INTERVAL = 30 * 1000L;

	private final ServiceTasks tasks;

	public ServiceTasksWorkerOne(ServiceTasks tasks) {
		this.tasks = tasks;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ServiceTasksWorkerOne");
		// The loop ends only on a stop request; pause returns early when one comes.
		while (!tasks.isStopped()) {
			runDueProfiles(System.currentTimeMillis());
			tasks.pause(CHECK_INTERVAL);
		}
		Logger2.log(20000, this, "Service worker one stopped.");
	}

	/**
	 * Backs up each profile due at that time, one after the other, and reports its next run.
	 */
	void runDueProfiles(long now) {
		for (Profile profile : tasks.findDueProfiles(now)) {
			// Stop is checked between profiles; a backup that is already running is not
			// interrupted here.
			if (tasks.isStopped()) {
				return;
			}
			String name = profile.getProfileName();
			// A locked profile keeps its last run, so it counts as due again at the next check.
			if (!profile.lock(false)) {
				Logger2.log(30000, this, "Scheduled profile " + name + " is locked by another run; skipped.");
				continue;
			}
			Logger2.log(20000, this, "Running scheduled profile " + name);
			// The start is recorded before the backup, so the profile is not due again for this
			// next run even when the backup fails.
			tasks.setLastRun(name, System.currentTimeMillis());
			int result;
			try {
				result = new BackupRunner(null).runBackup(profile, null, null, false);
			} finally {
				profile.unlock();
			}
			// The backup may have changed the stored profile (a one-time schedule ends)
			long nextRun = tasks.scheduleNextRun(new Profile(name), System.currentTimeMillis());
			Logger2.log(20000, this, "Scheduled profile " + name + " finished with " + result + ", next run: " + nextRun);
			try {
				// A failed report is only logged. nextRun is -1 when no further run is scheduled.
				new SyncriBoxApiClient().sendNextRunInfo(profile.getServerUrl(), profile.getUserId(), name, result, nextRun);
			} catch (IOException e) {
				Logger2.log(30000, this, "Unable to report the next run of " + name + ". " + e.getMessage());
			}
		}
	}
}

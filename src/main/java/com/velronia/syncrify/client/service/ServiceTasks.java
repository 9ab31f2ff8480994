package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.ClientRuntimeManager;
import com.velronia.syncrify.client.Profile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger2;

/**
 * What the service's worker threads share: the stop request, the stored profiles, and for each
 * scheduled profile the time of its next run and the time this service last started it.
 */
public final class ServiceTasks {

	/**
	 * This is created lazily on first use, under the class lock in getInstance.
	 */
	private static ServiceTasks instance = null;

	/**
	 * The flag is volatile so worker threads see a stop request without taking the lock; pause
	 * polls it.
	 */
	private volatile boolean stopped = false;

	/** Next run (ms since 1970) of each scheduled profile, by profile name. */
	private final Map<String, Long> nextRuns = new HashMap<String, Long>();

	/** When this service last started each profile, by profile name. */
	private final Map<String, Long> lastRuns = new HashMap<String, Long>();

	private ServiceTasks() {
	}

	public static synchronized ServiceTasks getInstance() {
		if (instance == null) {
			instance = new ServiceTasks();
		}
		return instance;
	}

	/**
	 * Clears the stop request and works out the next run of each scheduled profile.
	 */
	public synchronized void initialize() {
		// With nextRuns empty, this call only schedules runs. No profile counts as due at start,
		// even one whose time passed while the service was down.
		stopped = false;
		nextRuns.clear();
		findDueProfiles(System.currentTimeMillis());
		Logger2.log(20000, this, "Service tasks initialized, " + nextRuns.size() + " scheduled profile(s).");
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Waits for the given time, or less when the stop request comes first.
	 */
	void pause(long millis) {
		// The wait sleeps at most 1000 ms at a time, and at least 1 ms, so a stop request ends it
		// within about a second. For example, 30000 ms is about 30 sleeps.
		long end = System.currentTimeMillis() + millis;
		while (!stopped && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(Math.min(1000, Math.max(1, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				// An interrupt ends the wait early.
				return;
			}
		}
	}

	/**
	 * @return the profiles stored in the config folder, by name
	 */
	List<Profile> getProfiles() {
		List<Profile> profiles = new ArrayList<Profile>();
		File[] files = new File(ClientRuntimeManager.getInstance().getConfigFolder()).listFiles();
		// listFiles gives null when the folder is missing or unreadable; that yields no profiles.
		if (files == null) {
			return profiles;
		}
		// Files are sorted so profiles are run and pinged in name order.
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			// A file named only the suffix is skipped, since it would give an empty profile name.
			if (f.isFile() && name.endsWith(Profile.FILE_SUFFIX) && name.length() > Profile.FILE_SUFFIX.length()) {
				profiles.add(new Profile(name.substring(0, name.length() - Profile.FILE_SUFFIX.length())));
			}
		}
		return profiles;
	}

	/**
	 * A scheduled profile is due when the next run worked out at an earlier call has come and
	 * this service has not started the profile since. The next run of every other scheduled
	 * profile is worked out again, so changed schedules count.
	 * 
	 * @return the due profiles
	 */
	synchronized List<Profile> findDueProfiles(long now) {
		List<Profile> due = new ArrayList<Profile>();
		for (Profile profile : getProfiles()) {
			String name = profile.getProfileName();
			Long next = nextRuns.get(name);
			if (!profile.isScheduled()) {
				nextRuns.remove(name);
			} else if (next != null && next.longValue() <= now && getLastRun(name) < next.longValue()) {
				due.add(profile);
			} else {
				// This covers a profile seen for the first time and one not yet due. Working out
				// the next run again means an edited schedule takes effect.
				scheduleNextRun(profile, now);
			}
		}
		return due;
	}

	/**
	 * Works out and keeps the profile's next run.
	 * 
	 * @return the next run (ms since 1970), or -1 when none is scheduled
	 */
	synchronized long scheduleNextRun(Profile profile, long now) {
		long delay = profile.getNextRunDelay(now);
		if (delay == -1L) {
			nextRuns.remove(profile.getProfileName());
			return -1L;
		}
		// The next run is stored as an absolute time. For example, now 1,000,000 plus a delay of
		// 60,000 gives 1,060,000.
		nextRuns.put(profile.getProfileName(), Long.valueOf(now + delay));
		return now + delay;
	}

	/**
	 * @return the next run of the profile (ms since 1970), or -1 when none is scheduled
	 */
	synchronized long getNextRun(String profileName) {
		Long next = nextRuns.get(profileName);
		return next == null ? -1L : next.longValue();
	}

	synchronized void setLastRun(String profileName, long time) {
		lastRuns.put(profileName, Long.valueOf(time));
	}

	/**
	 * @return when this service last started the profile, or 0 when it has not
	 */
	synchronized long getLastRun(String profileName) {
		Long last = lastRuns.get(profileName);
		// 0 is earlier than any next run, so a profile never started satisfies the lastRun < next
		// test.
		return last == null ? 0L : last.longValue();
	}
}

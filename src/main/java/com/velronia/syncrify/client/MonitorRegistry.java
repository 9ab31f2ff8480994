package com.velronia.syncrify.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rsync.SyncMonitor;

/**
 * The block-matching monitors of the files being matched, one object per process. A file's
 * monitor is made when it is first asked for and removed by release; the status console lists
 * the monitors there are ("sbm").
 */
public final class MonitorRegistry {
	
	private static final MonitorRegistry instance = new MonitorRegistry();
	
	private final Map<File, SyncMonitor> monitors = new ConcurrentHashMap<File, SyncMonitor>();
	
	private MonitorRegistry() {
	}
	
	public static MonitorRegistry getInstance() {
		return instance;
	}
	
	/**
	 * @return the file's monitor, made when there is none yet
	 */
	public SyncMonitor getMonitor(File file) {
		// On a ConcurrentHashMap, computeIfAbsent makes at most one monitor per file, even when
		// threads ask at once. Keys compare as File paths, so two spellings of one file get two
		// monitors.
		return monitors.computeIfAbsent(file, f -> new SyncMonitor());
	}
	
	/**
	 * Removes the file's monitor, if any.
	 */
	public void release(File file) {
		monitors.remove(file);
	}
	
	/**
	 * @return the monitors there are now (later changes are not seen)
	 */
	public Iterator<SyncMonitor> getMonitors() {
		return new ArrayList<SyncMonitor>(monitors.values()).iterator();
	}
}

package com.velronia.syncrify.client;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.error.CodedException;
import logging.Logger2;
import util.FileUtils;

/**
 * Server-side folder cache of a backup folder: tells which folders changed on the server since
 * the last backup that ended without new errors. load lists the folder on the server (operation
 * fetchfl, recursive, folders included) and reduces each folder to a fingerprint of its entries
 * (names of its sub folders; names, times and sizes of its files); these are compared with the
 * fingerprints that save kept, in the config folder, for the same server, user, profile, server
 * path and cache key.
 * <p>
 * Status: 0 compared with a kept list, 1 no kept list yet (unusable: every folder is listed
 * locally), 2 the server could not be asked (the cache is not used).
 */
public final class ServerCache {
	
	/** First part of each folder record; the rest of the record is relative to the backup folder. */
	private static final String RECORD_PREFIX = "root";
	
	private final SyncriBoxApiClient apiClient = new SyncriBoxApiClient();
	
	/**
	 * Starts at 2, so a cache that was never loaded counts as unusable and save writes nothing.
	 */
	private int status = 2;
	private String identity = "";
	private final Map<String, String> fingerprints = new TreeMap<String, String>();
	private final List<String> changedFolders = new ArrayList<String>();
	
	public ServerCache() {
	}
	
	/**
	 * Lists the server folder and compares it with the kept list of the cache key.
	 */
	public void load(String server, String user, String password, String profileName, String serverPath, String cacheKey) {
		// The password is not part of identity, so changing it keeps the same kept file. save also
		// relies on this value, so it must follow load.
		identity = server + "|" + user + "|" + profileName + "|" + serverPath;
		fingerprints.clear();
		changedFolders.clear();
		String listing;
		try {
			listing = apiClient.requestFileList(server, profileName, user, password, null, serverPath, true, true, -1, false);
		} catch (IOException e) {
			Logger2.log(30000, this, "Unable to fetch the server-side cache of " + serverPath + ". " + e.getMessage());
			status = 2;
			return;
		}
		Map<String, StringBuilder> entriesByFolder = new TreeMap<String, StringBuilder>();
		// The backup folder always gets a fingerprint, so even an empty listing yields one record.
		entriesByFolder.put("", new StringBuilder());
		try {
			LineNumberReader reader = new LineNumberReader(new StringReader(listing));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				FileEntry entry;
				try {
					entry = new FileEntry(line);
				} catch (CodedException e) {
					Logger2.log(30000, this, "Skipping an invalid server-side cache line. " + e.getMessage());
					continue;
				}
				String name = entry.getName();
				int slash = name.lastIndexOf('/');
				// Names are relative and use '/'. "a/b/c.txt" goes to folder "a/b"; "c.txt" goes
				// to "", the backup folder.
				String folder = slash < 0 ? "" : name.substring(0, slash);
				StringBuilder entries = entriesByFolder.computeIfAbsent(folder, f -> new StringBuilder());
				// A sub folder counts by its name only: its own fingerprint covers its content
				if (entry.isDirectory()) {
					entries.append(name).append("|D\n");
					// Registers the sub folder itself, so an empty one still gets its own
					// fingerprint and record.
					entriesByFolder.computeIfAbsent(name, f -> new StringBuilder());
				} else {
					// Name, time and size are all included, so a rename, a touch or a resize
					// changes the folder's fingerprint.
					entries.append(name).append("|F|").append(entry.getLastModified()).append('|').append(entry.getSize()).append('\n');
				}
			}
		} catch (IOException e) {
			// A StringReader does not fail
			throw new IllegalStateException(e);
		}
		// A folder's text follows the server's listing order. The same content listed in another
		// order gives another fingerprint.
		for (Map.Entry<String, StringBuilder> folder : entriesByFolder.entrySet()) {
			fingerprints.put(folder.getKey(), HexFormat.of().formatHex(
					FileUtils.computeMd5(folder.getValue().toString().getBytes(StandardCharsets.UTF_8))));
		}
		File kept = getFile(cacheKey);
		// With no kept list, changedFolders stays empty and status is 1. save still writes, which
		// creates the first list.
		if (!kept.exists()) {
			status = 1;
			return;
		}
		Map<String, String> keptFingerprints = new TreeMap<String, String>();
		try {
			for (String line : Files.readAllLines(kept.toPath(), StandardCharsets.UTF_8)) {
				// Each line is "<md5 hex> <folder>". The split is at the first space because the
				// hex has none but folder names may.
				int space = line.indexOf(' ');
				if (space > 0)
					keptFingerprints.put(line.substring(space + 1), line.substring(0, space));
			}
		} catch (IOException e) {
			Logger2.log(30000, this, "Unable to read " + kept.getAbsolutePath() + ". " + e.getMessage());
			status = 1;
			return;
		}
		for (Map.Entry<String, String> folder : fingerprints.entrySet()) {
			// A folder missing from the kept list counts as changed. Folders that vanished from
			// the server produce no record.
			if (!folder.getValue().equals(keptFingerprints.get(folder.getKey())))
				changedFolders.add(folder.getKey().length() == 0 ? RECORD_PREFIX : RECORD_PREFIX + "/" + folder.getKey());
		}
		status = 0;
		Logger2.log(10000, this, changedFolders.size() + " folder(s) changed on the server for " + serverPath);
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * @return true when there is no kept list to compare with
	 */
	public boolean isUnusable() {
		return status != 0;
	}
	
	/**
	 * @return true when no folder changed on the server
	 */
	public boolean isUnchanged() {
		return status == 0 && changedFolders.isEmpty();
	}
	
	public boolean hasFolderList() {
		return status == 0 && !changedFolders.isEmpty();
	}
	
	/**
	 * @return records of the changed folders: "root" for the backup folder, "root/&lt;relative
	 *         path&gt;" for a folder below it
	 */
	public Iterator<String> getFolders() {
		return changedFolders.iterator();
	}
	
	/**
	 * Keeps the fingerprints found by load for the next backup with this cache key.
	 */
	public void save(String cacheKey) {
		// Status 1 still saves; only a failed server request keeps the old list.
		if (status == 2)
			return;
		File file = getFile(cacheKey);
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> folder : fingerprints.entrySet())
			text.append(folder.getValue()).append(' ').append(folder.getKey()).append('\n');
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger2.log(30000, this, "Unable to keep the server-side cache in " + file.getAbsolutePath() + ". " + e.getMessage());
		}
	}
	
	private File getFile(String cacheKey) {
		// One file per identity and cache key: the name is the MD5 hex of both joined with '|'.
		String name = HexFormat.of().formatHex(FileUtils.computeMd5((identity + "|" + cacheKey).getBytes(StandardCharsets.UTF_8)));
		return new File(ClientRuntimeManager.getInstance().getConfigFolder() + "ssCache", name + ".txt");
	}
}

package com.velronia.syncrify.client;

import java.io.File;

import app.error.CodedException;
import util.Tokenizer;

/**
 * One entry of the server's file listing (operation fetchfl), one line of the reply:
 * {@code <lastModified ms>|<size bytes>|<D or F>|<md5 hex or empty>|<name>}. The name is the path
 * relative to the requested folder and is everything after the fourth "|". The md5 is only filled
 * when the request asked for it (md5=true).
 */
public final class FileEntry {
	
	private final long lastModified;
	private final long size;
	private final boolean directory;
	private final String md5;
	private final String name;
	
	/**
	 * Parses one line of the listing.
	 * 
	 * @throws CodedException when the line is not in the listing's format
	 */
	public FileEntry(String line) throws CodedException {
		// Five tokens is the minimum. A name containing '|' gives more tokens, and remainderAfter
		// keeps the whole name.
		Tokenizer tokens = new Tokenizer(line, "|");
		if (tokens.countTokens() < 5)
			throw new CodedException("Invalid file list entry: " + line);
		// The type is checked before the numbers, so a bad type is reported as such even when a
		// number is bad too.
		String type = tokens.getToken(2);
		if (!type.equals("D") && !type.equals("F"))
			throw new CodedException("Invalid entry type in file list entry: " + line);
		try {
			// A value out of long range also throws NumberFormatException, which is rethrown with
			// it as the cause.
			lastModified = Long.parseLong(tokens.getToken(0));
			size = Long.parseLong(tokens.getToken(1));
		}
		catch (NumberFormatException e) {
			throw new CodedException("Invalid number in file list entry: " + line, e);
		}
		directory = type.equals("D");
		// Empty when the request did not ask for md5.
		md5 = tokens.getToken(3);
		// Everything after the fourth '|': "1000|12|F||a|b.txt" gives the name "a|b.txt".
		name = tokens.remainderAfter(3);
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	/**
	 * @return the size in bytes
	 */
	public long getSize() {
		return size;
	}
	
	public boolean isDirectory() {
		return directory;
	}
	
	/**
	 * @return the MD5 of the server copy in hex, empty when the listing did not carry it
	 */
	public String getMd5() {
		return md5;
	}
	
	/**
	 * @return the path relative to the folder that was listed
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the name as shown in status texts
	 */
	public String getDisplayName() {
		return name;
	}
	
	/**
	 * @return true when the local file has the server copy's size and its time within the tolerance (ms)
	 */
	public boolean matches(File file, long timeTolerance) {
		// exists is checked first, because length and lastModified give 0 for a missing file,
		// which could match an empty entry.
		return file.exists() && file.length() == size && Math.abs(file.lastModified() - lastModified) <= timeTolerance;
	}
	
	/**
	 * Tells a restore whether the local file can stand for the server copy: true when it matches the
	 * server's entry, so it is copied locally instead of downloaded.
	 */
	public boolean shouldOverwrite(File localFile, int overwriteSetting) {
		// Times within 4000 ms match: a server time of 10000 ms and a local time of 13500 ms
		// match, 14500 ms does not.
		return matches(localFile, 4000L);
	}
}

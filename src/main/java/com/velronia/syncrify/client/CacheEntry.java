package com.velronia.syncrify.client;

import java.io.File;

import app.error.MessageException;
import util.Tokenizer;

/**
 * One entry (file or folder) of a folder cache. Its cache line is
 * <code>kind|length|lastModified|nameHash|name</code>: kind is f or d, a folder's length and
 * time are 0 (a change inside a sub folder belongs to that folder's own cache), and the name is
 * empty unless the cache records names. Two entries are equal when kind, length, time and name
 * hash agree, so a changed, added, removed or renamed entry no longer matches.
 */
public final class CacheEntry {
	private final boolean folder;
	private final long length;
	private final long lastModified;
	private final int nameHash;
	private final String name;
	
	public CacheEntry(File file, boolean recordName) {
		// Anything that is not a regular file, a missing path included, is recorded as a folder.
		folder = !file.isFile();
		length = folder ? 0 : file.length();
		lastModified = folder ? 0 : file.lastModified();
		// The name's hash is always kept, so a rename breaks equality even when names are not
		// recorded.
		nameHash = file.getName().hashCode();
		name = recordName ? file.getName() : "";
	}
	
	/**
	 * Parses a line written by toCacheLine().
	 */
	public CacheEntry(String line) throws MessageException {
		Tokenizer tokens = new Tokenizer(line, "|");
		String kind = tokens.getToken(0);
		if (tokens.countTokens() < 5 || !(kind.equals("f") || kind.equals("d"))) {
			throw new MessageException("Invalid cache entry: " + line);
		}
		folder = kind.equals("d");
		try {
			length = Long.parseLong(tokens.getToken(1));
			lastModified = Long.parseLong(tokens.getToken(2));
			nameHash = Integer.parseInt(tokens.getToken(3));
		} catch (NumberFormatException e) {
			throw new MessageException("Invalid cache entry: " + line);
		}
		name = tokens.remainderAfter(3);
	}
	
	public String toCacheLine() {
		return (folder ? "d" : "f") + "|" + length + "|" + lastModified + "|" + nameHash + "|" + name;
	}
	
	/**
	 * @return the entry's name within its folder; empty when the cache does not record names
	 */
	public String getRelativePath() {
		return name;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CacheEntry)) {
			return false;
		}
		CacheEntry other = (CacheEntry) o;
		// The name itself is left out and only its hash counts, so entries from caches with and
		// without names still compare equal.
		return folder == other.folder && length == other.length && lastModified == other.lastModified
				&& nameHash == other.nameHash;
	}
	
	@Override
	public int hashCode() {
		// Uses exactly the fields equals compares, so equal entries always get equal hash codes.
		return Long.hashCode(length) * 31 + Long.hashCode(lastModified) * 17 + nameHash + (folder ? 1 : 0);
	}
}

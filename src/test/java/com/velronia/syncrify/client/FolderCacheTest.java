/*
 * Checks FolderCache.loadAndValidate, which returns true when a folder's cache is missing, expired
 * or out of date with the folder's entries, and false after rebuildCache when nothing matching has
 * changed. The cache files sit in the config folder that follows syncrify.custom.home, set per
 * test to a data folder in the temp dir. setUp builds docs with a sub folder and two text files.
 * The changed and rebuild helpers each make a new FolderCache, so every check reads the saved
 * cache from disk rather than in-memory state.
 */
package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderCacheTest {

	@TempDir
	Path temp;

	private File folder;

	@BeforeEach
	void setUp() throws Exception {
		// The config folder, which holds the central cache folders, follows syncrify.custom.home
		System.setProperty("syncrify.custom.home", temp.resolve("data").toString());
		folder = temp.resolve("docs").toFile();
		new File(folder, "sub").mkdirs();
		write("a.txt", "alpha");
		write("b.txt", "beta");
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("syncrify.custom.home");
	}

	private File write(String name, String text) throws Exception {
		File f = new File(folder, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/**
	 * Arguments are profile name, folder name, the folder to list, the folder it is reported
	 * under, and a selection filter; here both paths are the same.
	 */
	private boolean changed(String filter) {
		FolderCache cache = new FolderCache("daily", "docs", folder.getPath(), folder.getPath(), filter);
		return cache.loadAndValidate();
	}

	private void rebuild(String filter) {
		new FolderCache("daily", "docs", folder.getPath(), folder.getPath(), filter).rebuildCache();
	}

	@Test
	void cacheIsValidUntilAnEntryChanges() throws Exception {
		// With no cache file yet, validation reports a change.
		assertTrue(changed(""));
		rebuild("");
		FolderCache cache = new FolderCache("daily", "docs", folder.getPath(), folder.getPath(), "");
		assertFalse(cache.loadAndValidate());
		// Only the two files are matched; the sub folder does not add to the count.
		assertEquals(2, cache.getMatchedFileCount());

		// A longer content, an added file, a deleted file and a rename each count as a change, and
		// each rebuild sets a new baseline before the next edit.
		File a = write("a.txt", "alpha, longer");
		assertTrue(changed(""));
		rebuild("");
		write("c.txt", "gamma");
		assertTrue(changed(""));
		rebuild("");
		new File(folder, "b.txt").delete();
		assertTrue(changed(""));
		rebuild("");
		assertTrue(a.renameTo(new File(folder, "z.txt")));
		assertTrue(changed(""));
		// Reported under another folder (a shadow copy's original): built from the folder it lists
		FolderCache shadow = new FolderCache("daily", "docs", folder.getPath(), temp.resolve("original").toString(), "");
		shadow.rebuildCache();
		// After its own rebuild the shadow cache validates, even though its reported path differs
		// from the listed one.
		assertFalse(shadow.loadAndValidate());
	}

	@Test
	void onlyEntriesMatchingTheSelectionFilterCount() throws Exception {
		// The upper-case filter still matches the .txt files, and notes.log does not match it, so
		// adding that file is not a change while adding c.txt is.
		rebuild("*.TXT");
		write("notes.log", "ignored");
		assertFalse(changed("*.TXT"));
		write("c.txt", "gamma");
		assertTrue(changed("*.TXT"));
	}

	@Test
	void expiredCacheIsDeleted() {
		FolderCache cache = new FolderCache("daily", "docs", folder.getPath(), folder.getPath(), "");
		cache.rebuildCache();
		File file = cache.getCacheFile(true);
		// Backdating the cache by 8 days makes it expired: validation reports a change and deletes
		// the cache file.
		file.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
		assertTrue(cache.loadAndValidate());
		assertFalse(cache.cacheFileExists());
	}

	@Test
	void twsCacheListsEntriesDeletedOnTheClient() {
		// The cache is rebuilt while a.txt and sub still exist. After both are deleted,
		// purgeDeletedEntries skips paths in the given set, so only a.txt is reported, by its path
		// relative to the folder.
		new TwsFolderCache("daily", "docs", folder.getPath(), folder.getPath(), "").rebuildCache();
		new File(folder, "a.txt").delete();
		new File(folder, "sub").delete();
		Set<String> skipped = new HashSet<String>();
		skipped.add(new File(folder, "sub").getAbsolutePath());
		TwsFolderCache cache = new TwsFolderCache("daily", "docs", folder.getPath(), folder.getPath(), "");
		cache.purgeDeletedEntries(skipped);
		assertEquals(1, cache.getDeletedEntries().size());
		assertEquals("a.txt", cache.getDeletedEntries().get(0).getRelativePath());
	}
}

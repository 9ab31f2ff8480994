package filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;

import util.OsUtils;

/**
 * Tells symbolic links and Windows junctions apart from plain files and folders, so that a
 * folder listing does not follow them (platform.ByteEncoder.getLinkChecker()).
 */
public final class LinkChecker {
	
	/**
	 * Instances come from ByteEncoder.getLinkChecker; there is no state, so one instance can serve
	 * any number of checks.
	 */
	public LinkChecker() {
	}
	
	public boolean isSymbolicLink(File file) {
		return Files.isSymbolicLink(file.toPath());
	}
	
	/**
	 * @return true for a junction (a directory reparse point that is not a symbolic link, which
	 *         Java reports as "other"); always false outside Windows
	 */
	public boolean isJunction(File file) {
		if (!OsUtils.isWindows())
			return false;
		try {
			// NOFOLLOW_LINKS reads the entry itself, so a link reports as a link and not as its
			// target.
			return Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther();
		} catch (IOException e) {
			// An entry whose attributes cannot be read counts as no junction.
			return false;
		}
	}
}

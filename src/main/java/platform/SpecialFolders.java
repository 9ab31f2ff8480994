package platform;

import java.io.File;

/**
 * The user's well-known folders SyncriBox can back up, found under the home folder (the cloud
 * drive through the OneDrive environment variable Windows sets).
 */
public final class SpecialFolders {

	/**
	 * The well-known folders; SyncriBoxCredentials' folder bitmap selects them.
	 */
	public enum FolderType {
		STANDARD, DRIVE, DESKTOP, PICTURES, MUSIC
	}

	public SpecialFolders() {
		super();
	}

	/**
	 * @return the folder, or null when this machine does not have it
	 */
	public File getFolder(FolderType type) {
		String home = System.getProperty("user.home");
		File folder;
		switch (type) {
		case STANDARD:
			folder = new File(home, "Documents");
			break;
		case DRIVE:
			String drive = System.getenv("OneDrive");
			// An unset or empty OneDrive variable gives no folder rather than a relative path.
			folder = drive == null || drive.isEmpty() ? null : new File(drive);
			break;
		case DESKTOP:
			folder = new File(home, "Desktop");
			break;
		case PICTURES:
			folder = new File(home, "Pictures");
			break;
		// MUSIC and any type added later without its own case land here.
		default:
			folder = new File(home, "Music");
			break;
		}
		// A path that is missing or is a file gives null.
		return folder != null && folder.isDirectory() ? folder : null;
	}
}

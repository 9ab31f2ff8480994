package user;

import java.io.File;

/**
 * One backup user as the host knows it: login, password and the repository folder that holds the
 * user's files.
 */
public class UserHolder {

	/**
	 * The host's folder that a relative repository path is taken from; null = the working directory.
	 */
	private static volatile File repositoryRoot;

	private String login;
	private String password;
	private String repositoryPath;

	/**
	 * Sets the folder that the host keeps relative repository paths in (the backup server stand-in
	 * sets its data folder here).
	 */
	public static void setRepositoryRoot(File root) {
		repositoryRoot = root;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	/**
	 * @return the repository path as a file; a path that is not absolute on this system lies in the
	 *         repository root when one is set
	 */
	public File getRepository() {
		// repositoryPath must be set; new File(null) throws NullPointerException.
		File repository = new File(repositoryPath);
		// The volatile root is read once so the check and the use agree. Example: root /data and
		// path u1 give /data/u1; an absolute path is kept.
		File root = repositoryRoot;
		if (root != null && !repository.isAbsolute())
			return new File(root, repositoryPath);
		return repository;
	}
}

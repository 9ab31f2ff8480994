package user;

/**
 * The host's store of backup users: the server side asks it whether a login is known.
 */
public interface UserManager {

	/**
	 * Reads the users again from wherever the host keeps them.
	 */
	void reload();

	/**
	 * @return the user's record, or null when the user is not known
	 */
	UserHolder fetchUserHolder(String userId, String password);
}

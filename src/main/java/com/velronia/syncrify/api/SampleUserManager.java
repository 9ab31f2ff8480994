package com.velronia.syncrify.api;

import model.UserRecord;

import user.UserHolder;
import user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.FileUtils2;

/**
 * This is a sample implementation of the user manager
 */
public class SampleUserManager implements UserManager {

	/**
	 * The sample user's password.
	 */
	private static final String DEMO_PASSWORD = "secret";

	public void addUser(UserHolder oneUserHolder) {
		//Nothing, this is no-op
	}

	
	@Override
	public void reload() {
		//Nothing, this is no-op
	}

	public void setDiskUsage(String email, long diskSpaceUsed) {
		//Nothing, this is no-op
	}

	/**
	 * Only the sample id is known, matched case-insensitively. The password is stored without
	 * being checked here.
	 */
	@Override
	public UserHolder fetchUserHolder(String userId, String password) {
		if (userId != null && userId.equalsIgnoreCase("user@demo.example")) {
			// Only the sample user is known; its repository is fixed to C:\Backup

			UserHolder uHolder = new UserHolder();
			uHolder.setLogin(userId);
			uHolder.setPassword(password);
			uHolder.setRepositoryPath("C:\\Backup");
			return uHolder;
		}
		
		return null;
	}

	
	/**
	 * Always the single fixed sample repository.
	 */
	public Set<String> getAllRepositories() {
		Set<String> repositories = new HashSet<String>();
		repositories.add("C:\\Backup");
		return repositories;
	}
	

	/**
	 * Returns one default-built record.
	 */
	public List<UserRecord> getAllUsers() {
		List<UserRecord> users = new ArrayList<>();
		UserRecord user = new UserRecord();
		FileUtils2.parseValue("-1");
		users.add(user);
		return users;
	}

	/**
	 * Matches the single sample user.
	 */
	public int getTotalUserCount() {
		return 1;
	}

	public void modifyUser(UserHolder uHolder) {
		// Nothing to do, this is no-op
	}

	public void removeUser(String email) {
		// Nothing to do, this is no-op
	}

	public boolean save() {
		//Nothing, this is no-op
		return true;
	}

	
	public void addUserProfile(String email, String profileName){
		// Nothing, this is no-op
	}

	/**
	 * Password match is case-sensitive, and a null password fails. The IP address is ignored.
	 */
	public boolean isUserValid(String userId, String password, String ipAddress) {
		if (userId != null && userId.equalsIgnoreCase("user@demo.example")) {
			return DEMO_PASSWORD.equals(password);
		}
		return false;
	}
}

/*
 * Resolves where a user's file lives inside that user's repository on this machine. It looks up
 * the user, makes sure the repository directory exists, and joins profile, server path and file
 * name beneath it. Any result that resolves outside the repository is refused. Each call builds a
 * new SampleUserManager; isAcceptable checks credentials through it.
 */
package com.velronia.syncrify.api;

import user.UserHolder;

import java.io.File;
import java.io.IOException;

import logging.Logger2;
import util.FileUtils2;

/**
 * This is a sample implementation of the Sync Manager. 
 * The main purpose is to locate the absolute path of the file on the local server given
 * the identification of the user.
 */
public class SampleSyncManager {
	public File getAbsoluteFile(String userId, String profileName, String serverPath, String fileName) {
		SampleUserManager sUserManager = new SampleUserManager();
		UserHolder oneUserHolder;
		// The lookup passes no password, so only the user id decides.
		if ((oneUserHolder = sUserManager.fetchUserHolder(userId, null)) == null) {
			return null;
		}
		
		File repository = oneUserHolder.getRepository();
		// Creation is attempted once; the second exists check catches a failed mkdirs.
		if (!repository.exists()) {
			repository.mkdirs();
		}
		if (!repository.exists()) {
			Logger2.log(40000, this, "Unable to access " + repository.getAbsolutePath() + ". Path not found.");
			return null;
		}
	
		// Segments such as .. in the inputs are resolved only later, by isInside.
		File target = new File(repository,  FileUtils2.SEPARATOR + profileName + FileUtils2.SEPARATOR + serverPath + FileUtils2.SEPARATOR + fileName);
		if (!isInside(repository, target)) {
			Logger2.log(40000, this, "Path " + target.getAbsolutePath() + " is outside of " + repository.getAbsolutePath() + ".");
			return null;
		}
		return target;	
		
	}

	/**
	 * Compares canonical paths, so .. and symbolic links are resolved first. Appending the
	 * separator stops /data/repo2 from passing as inside /data/repo. Any IOException counts as
	 * outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isAcceptable(String userId, String password, String profileName, String source, String descr, StringBuffer logMessage) {	
		SampleUserManager sUserManager = new SampleUserManager();
		UserHolder oneUserHolder;
		if ((oneUserHolder = sUserManager.fetchUserHolder(userId, password)) == null) {
			return false;
		}
		
		return sUserManager.isUserValid(userId, password, null);
	}	
}

package com.velronia.syncrify.client;

import com.velronia.syncrify.api.SyncriBoxCredentials;

import config.ServerConfig;
import app.error.CodedException;
import util.FileUtils;
import util.FileUtils2;
import util.Tokenizer;
import logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Client-side helpers for requests sent to the server's app servlet.
 */
public final class SyncriBoxApiClient {
	
	/**
	 * Parses folder and file listings returned by server. Lines that fail to parse are logged and skipped.
	 */
	public final List<FileEntry> parseFileEntries(String data) {
		// Each line becomes one FileEntry. A line the constructor rejects with CodedException is
		// logged along with the whole response and is then skipped.
		List<FileEntry> result = new ArrayList<FileEntry>();
		LineNumberReader reader = new LineNumberReader(new StringReader(data));
		String line = "";
		while (true) {
			try {
				if ((line = reader.readLine()) == null ) break;		// last line
				result.add(new FileEntry(line));
			}
			catch (IOException e) {
				Logger2.log(40000, this, e.getMessage() + " dataFromServer: " + data);
			}
			catch (CodedException e) {
				Logger2.log(40000, this, e.getMessage() + " - dataFromServer: " + data);
			}
		}				
		return result;
	}

	
	/**
	 * The result is tracked only when topLevelFolder matches a profile folder. Otherwise the mount
	 * point, last backup time and MD5 field stay unset.
	 */
	public final static FileInfo createFileInfo(Profile profile, String topLevelFolder, File file){
		
		FileInfo fileInfo = new FileInfo();
		fileInfo.setServerName(profile.getServerName());
		fileInfo.setProfileName(profile.getProfileName());
		fileInfo.setVersion(profile.getRevision(-1));
		fileInfo.setRelativePath(profile.getRootPath());
		
		FolderEntry profileFolderEntry;
		if ( (profileFolderEntry = profile.findTopLevelFolder(topLevelFolder)) != null ){
			fileInfo.setMountPoint(profileFolderEntry.getServerPath());
			fileInfo.setLastBackupTime(profileFolderEntry.getLastBackup());
			fileInfo.setTracked(true);
	        String relativePath = Profile.buildRelativePath(topLevelFolder, profileFolderEntry.getServerPath(), file);
	        fileInfo.setMd5(relativePath);
		}
		
		else{			
			fileInfo.setTracked(false);
		}
		
		return fileInfo;
	}

	
    /**
     * Returns true if the local file is up-to-date on the remote server.
     * 
     * @param topLevelFolder Used with the mount point to build the file's path relative to the profile.
     * @param file The local file.
     * @param mountPoint Mount point of the file.
     * @param localMD5 If not empty, this MD5 will be used (saves a calculation).
     * @return
     * @throws IOException 
     */
   	public final boolean isFileUpToDate(String serverUrl, String topLevelFolder, String profileName, String uid, String pwd, 
   			String encPassword, File file, String mountPoint, String localMD5) throws IOException {
   		
   		// Size and modified time are checked before the MD5, so the MD5 is only computed when
   		// those cheaper checks pass.
   		String relativePath = Profile.buildRelativePath(topLevelFolder, mountPoint, file);

		// Uses a separate instance. The lookup asks the server for an MD5-only listing of this
		// single path.
		SyncriBoxApiClient client = new SyncriBoxApiClient();
		FileEntry serverFileInfo = client.fetchRemoteFileInfo(serverUrl, profileName, uid, pwd, 
				encPassword, relativePath);
		
		// File not found on the server
		if ( serverFileInfo == null ) 
			return false;
		
		// Modified times are in milliseconds and must differ by less than 4000. For example, 10000
		// against 13500 matches, but 10000 against 14000 does not.
		boolean isSame = file.length() == serverFileInfo.getSize() 
				&& ( Math.abs(file.lastModified() - serverFileInfo.getLastModified()) < 4000 );
		
		if ( !isSame ) 
			return false;
		
		// If we reached here, file size and modify times match. MD5 needs to match too.
		String remoteFileMD5 = serverFileInfo.getMd5();
		
		String localFileMD5;
		try {
			// A null or blank localMD5 means the MD5 is computed here. A CodedException from that
			// is logged, and the method returns false.
			if ( localMD5 == null || localMD5.trim().length() == 0 )
				localFileMD5 = FileUtils.computeMd5(file);
			else
				localFileMD5 = localMD5;
				
			return remoteFileMD5.equals(localFileMD5);
		}
		catch (CodedException e) {
			Logger2.log(40000, this, e.getMessage(), e);
		}
		return false;
   	}

	
	/**
	 * Only the first line of the response is used. An empty response gives null; because responses
	 * are trimmed, whitespace-only counts as empty. A line that fails to parse is logged and also
	 * gives null.
	 */
	public final FileEntry fetchFileInfo(String serverUrl, String profileName, String uid, String password, 
			String encryptionPassword, String relativeFilePath) throws IOException{
		
		// send request to server
		String responseFromServer = fetchFileList(serverUrl, profileName, uid, password, 
				encryptionPassword, relativeFilePath, false, false);
		
		// Only the first line of the response is read
		LineNumberReader reader = new LineNumberReader(new StringReader(responseFromServer));
		String line;
		if ((line = reader.readLine()) == null) {
			return null;    // return a null to indicate no record found
		}

		FileEntry fileEntry;
		try { 
			fileEntry = new FileEntry(line);
		} 
		catch (CodedException e) {
			String error = "Unable to parse server response when reading file info. " + line;
			Logger2.log(40000, this,  error);
			return null;
		}
		return fileEntry;
	}
	
	/**
	 * Same as fetchFileInfo, except the request sets md5=true.
	 */
	private FileEntry fetchRemoteFileInfo(String serverUrl, String profileName, String uid, String password, 
			String encryptionPassword, String relativeFilePath) throws IOException{
		
		// send request to server
		String responseFromServer = requestFileList(serverUrl, profileName, uid, password, 
				encryptionPassword, relativeFilePath, false, false, -1, true);
		
		// Only the first line of the response is read
		LineNumberReader reader = new LineNumberReader(new StringReader(responseFromServer));
		String line;
		if ((line = reader.readLine()) == null) {
			return null;    // return a null to indicate no record found
		}

		FileEntry fileInfo;
		try { 
			fileInfo = new FileEntry(line);
		} 
		catch (CodedException e) {
			String error = "Unable to parse server response when reading file info. " + line;
			Logger2.log(40000, this,  error);
			return null;
		}
		return fileInfo;
	}

	/**
	 * Requests file list from the app servlet.
	 * 
	 * @param uid The user id
	 * @param pwd The password
	 * @param encryptionPassword
	 * @param profileName Profile name
	 * @param relativePath Mount point or sub folder inside the profile
	 * @return List of files and/or folder paths matching the request's criteria
	 * @throws IOException
	 */
	public final String fetchFileList(String serverUrl, String profileName, String uid, String pwd, 
			String encryptionPassword, String relativePath, boolean isRecursible , boolean includeDir) throws IOException {
		
		return requestFileList(serverUrl, profileName, uid, pwd, encryptionPassword, relativePath, 
				isRecursible, includeDir, -1, false);
	}
	
	
	public final String requestFileList(String serverUrl, String profileName, String uid, String pwd, 
			String encryptionPassword, String relativePath, boolean isRecursible , boolean includeDir,
			int maxFilesToFetch, boolean fetchMD5Only) throws IOException {
	
			// Any positive limit forces directories into the listing and sends maxFiles. A value
			// of -1 or 0 sends no limit.
			if ( maxFilesToFetch > 0 ) 
				includeDir = true;
			

		String urlString = toAppUrl(serverUrl);
			
		Map<String, String> hashtable = new HashMap<String, String>();      
		hashtable.put("operation", "fetchfl");
		// The server receives the profile name and relative path joined with "$".
		hashtable.put("fn", profileName + "$" + relativePath);

		hashtable.put("uid", uid);
		hashtable.put("pwd",  pwd);
		
		if ( fetchMD5Only )
			hashtable.put("md5", "true");
		
		if ( maxFilesToFetch > 0 ) {
			hashtable.put("maxFiles", String.valueOf(maxFilesToFetch));
		}
		
		// non-recursive flag ensures only child records are fetched
		if ( !isRecursible )
			hashtable.put("norecurse", "true");

		if ( includeDir )
			// includes both files and dirs in listing
			hashtable.put("includeDir", "2");	
		else
			// includes files only (and not dirs) in listing
			hashtable.put("includeDir", "1");	
		
		// Only the decimal String.hashCode of the encryption password is sent. A null or empty
		// password sends nothing.
		if(encryptionPassword != null && encryptionPassword.length() > 0){
            hashtable.put("enchash", (new Integer(encryptionPassword.hashCode())).toString());
        }
		
		HttpClient postBuilder = new HttpClient();
		byte[] responseFromServer = postBuilder.postBytes(urlString, hashtable, 60000);
		// The response is decoded as UTF-8, logged at level 10000, and returned trimmed.
		String resp = new String(responseFromServer, "UTF-8");
		Logger2.log(10000, "ClientUtilities", resp);
		return resp.trim();
	}

    /**
     * Makes sure the URL points to the app servlet.
     */
    private static String toAppUrl(String serverUrl) {
    	
    	// Examples (there could be more variants):
    	// 1) http://localhost/Syncrify/
    	// 2) http://localhost/Syncrify/app
    	// 3) http://localhost/Syncrify
        String urlString = serverUrl;
        if (serverUrl.endsWith("/app")) {
        	// Case 2
        	return serverUrl;
        }
        else if (serverUrl.endsWith("/")) {
        	// Case 1
        	urlString = serverUrl + "app";
        }
        else {
        	// Case 3
        	urlString = serverUrl + "/app";
        }
        
        return urlString;
	}
	
	
	public final int fetchBuildNumber(String serverURL) {

        // A URL ending in "/" gets "app" appended directly. Any other URL goes through toAppUrl.
        // Both paths give the same form as buildOperationUrl.
        if (serverURL.endsWith("/")) {
            serverURL = serverURL + "app?operation=gbn";
        }
        else {
            serverURL = toAppUrl(serverURL) + "?operation=gbn";
        }
		HttpClient reqBuilder = new HttpClient();

		try {
            String resp;
            // Returns 0 when the server cannot be reached, 1 when the reply is not numeric, and
            // the parsed number otherwise.
            if ( (resp = reqBuilder.fetchText(serverURL)) == null ) {
            	Logger2.log(40000, this, "Unable to connect to server to fetch the build number.");
            	return 0;
            }
            
            if ( !FileUtils2.isNumeric(resp.trim())) {
            	// Response is not a number
            	return 1;
            }
            else
            	return Integer.parseInt(resp.trim());
            
        }
        catch (IOException e) {
        	Logger2.log(10000, this, e.getMessage());
        	return 0;
        }
	}


	public final static String buildOperationUrl(String serverUrl, String op) {
        if (serverUrl.endsWith("/"))
            return serverUrl + "app?operation=" + op;
        else
            return toAppUrl(serverUrl) + "?operation=" + op;
	}

	
	public final String fetchSyncBoxUpdates(String serverUrl, String uid, String pwd, long lastId) throws IOException{
		String urlString = toAppUrl(serverUrl);
		
		Map<String, String> hashtable = new HashMap<String, String>();
		
		hashtable.put("operation", "sboxSync");
		hashtable.put("cid", ClientConfig.getInstance().getClientId());
		hashtable.put("uid", uid);
		hashtable.put("pwd", pwd);
		hashtable.put("lastid", String.valueOf(lastId));
		hashtable.put("st", "fetch");
		
		HttpClient postBuilder = new HttpClient();
		// Returns the server's reply decoded as UTF-8, without parsing it.
		return postBuilder.postText(urlString, hashtable, "UTF-8", 60000);
	}


	public final boolean sendNextRunInfo(String serverUrl, String uid, String profileName, 
			long lastStatus, long nr) throws IOException{
		
		// build url with parameters
		String urlString = toAppUrl(serverUrl);
		Map<String, String> hashtable = new HashMap<String, String>();
		
		hashtable.put("operation", "nri");
		hashtable.put("hn", ClientConfig.getInstance().getHostName());
		hashtable.put("u", uid);
		hashtable.put("pn", profileName);
		hashtable.put("lret", String.valueOf(lastStatus));
		hashtable.put("nr", String.valueOf(nr));

		HttpClient postBuilder = new HttpClient();
		byte[] responseFromServer = postBuilder.postBytes(urlString, hashtable, 60000);
		String resp = new String(responseFromServer, "UTF-8");
		Logger2.log(10000, "ClientUtilities", "Result for NRI: " + resp);
		
		// Only a reply of "ok", ignoring case and surrounding whitespace, counts as success. Any
		// other reply is logged and gives false.
		if(resp.trim().equalsIgnoreCase("ok"))
			return true;
		
		String errorMessage = "Unable to send NextRunInfo request to server. " + resp.trim(); 
		Logger2.log(10000, "ClientUtilities", errorMessage);
		return false;
	}
	
	
	public final ImageIcon loadImageIcon(String imagePath) {
		try {
			// Try a file on disk first, then fall back to the class path
			File file = new File(imagePath);
			// If the file on disk fails to load, the class path is tried next. Any Throwable from
			// either attempt is logged, and null is returned.
			if ( file.exists() ) {
				try {
					return new ImageIcon(file.getAbsolutePath());
				}
				catch (Throwable e) {
					// fall through;
				}
			}
			return new ImageIcon(getClass().getClassLoader().getResource(imagePath));
		}
		catch (Throwable e) {
			Logger2.log(30000, this, "Error loading " + imagePath + " file. Error: " + e.getMessage());
			return null;
		}
	}
	
	
	public final byte[] loadImageBytes(String imagePath) {
		try {

			File file = new File(imagePath);
			if ( file.exists() ) {
				try {
					return FileUtils2.readBytes(file);
				}
				catch (Throwable e) {
					// fall through;
				}
			}
			InputStream inStream = getClass().getClassLoader().getResourceAsStream(imagePath);
			
			// Copy the class path resource to a temp file and read it back
			File tempFile = File.createTempFile("ttt", "ttt");
			boolean result = FileUtils2.writeStream(tempFile, inStream);

			byte[] buffer = null;
			if ( result ) {
				buffer = FileUtils2.readBytes(tempFile);
			}
			tempFile.delete();
			
			return buffer;
		}
		catch (Throwable e) {
			Logger2.log(30000, this, "Error loading " + imagePath + " file. Error: " + e.getMessage());
			return null;
		}
	}
	
	public final String checkServerVersion(String serverUrl, String uid, String pwd) {

		try {
			serverUrl = toAppUrl(serverUrl);

			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("operation", "version");
			parameters.put("uid", uid.trim());
			parameters.put("pwd",  pwd);

			HttpClient postBuilder = new HttpClient();
			String resp = postBuilder.postText(serverUrl, parameters);
			if ( resp != null ) {
				Tokenizer tokens = new Tokenizer(resp, "|");
				// The first token is the server version, and only 6 is accepted. A non-numeric
				// token gives the unexpected-response message.
				int svrVersion = Integer.parseInt(tokens.getToken(0).trim());
				if (svrVersion != 6) {
					return Messages.getInstance().getString("ERROR_VERSION_MISMATCH");
				}

				if (tokens.countTokens() >= 2) {
					// We got "login status" information too!
					String sts = tokens.getToken(1).trim();
					// An optional second token of "0" means login failed. Any other value, or no
					// second token, returns null, which means success.
					if ( sts.equals("0") ) {
						return Messages.getInstance().getString("ERROR_AUTH_FAILED");
					}

					return null;
				} else {
					// no more tokens follow the first token which is the server version.
					return null;
				}
			}
			else {
				return Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			}
		}
		catch (IOException e) {
			return Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_TO_SERVER", serverUrl) + " - " + e.getMessage();
		}
		catch (NumberFormatException e) {
			return Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
		}    	 

	}
	
	
	/**
	 * Attempts to connect to the server specified in credentials. If server responds 
	 * properly, the result will be returned.
	 */
	public final ServerConfig fetchServerConfig(SyncriBoxCredentials credentials) {
		try {
			
			// Any exception, like a config that is not valid, results in null.
			String serverUrl = toAppUrl(credentials.getServerUrl());
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("operation", "authConf");
			parameters.put("uid", credentials.getUid().trim());
			parameters.put("pwd",  credentials.getPwd());
			
			HttpClient postBuilder = new HttpClient();
			String resp = postBuilder.postText(serverUrl, parameters, "UTF-8");
			
			if ( resp != null ) {
				ServerConfig serverConfig = new ServerConfig(resp);
				if ( serverConfig.isValid() ) {
					return serverConfig;
				}
			}
		}
		catch (Exception e) {
			Logger2.log(40000, this, "Error fetching config from server. " + e.getMessage());
		}	
		
		return null;
	}
}

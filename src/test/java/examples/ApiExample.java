/*
 * Runs as a main program: starts a BackupServerStandIn on a free port with the client home and
 * server data in a new temporary folder, then calls SyncrifyAPI in turn and prints each result,
 * while PrintingViewer prints the status callbacks. A profile named docs is saved first so
 * executeProfile can load it by name; synchronizeFiles gets its settings directly in a
 * ParameterHolder. The server is stopped in a finally block, and the temporary folder is left in
 * place.
 */
package examples;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.api.ParameterHolder;
import com.velronia.syncrify.api.StatusViewer;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.api.SyncrifyAPI;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.Profile;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import standin.BackupServerStandIn;

/**
 * Runs each SyncrifyAPI call against a backup server stand-in started here (free port, data in a
 * temporary folder) and prints the results. The stand-in's licence refuses the backups that
 * executeProfile and synchronizeFiles start.
 */
public final class ApiExample {

	private static final String DEMO = "user@demo.example";

	public static void main(String[] args) throws Exception {
		// Log lines: warnings and errors only
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		File work = Files.createTempDirectory("syncrify-api-example").toFile();
		// Set before any API or client object exists, so the client home lands in the temporary
		// folder.
		System.setProperty("syncrify.custom.home", new File(work, "home").getPath());
		BackupServerStandIn server = BackupServerStandIn.start(0, new File(work, "server"));
		try {
			SyncrifyAPI api = new SyncrifyAPI(new PrintingViewer());

			System.out.println("== verifyCredentials (null: accepted)");
			System.out.println("demo user:     " + api.verifyCredentials(credentials(server.getUrl(), DEMO)));
			System.out.println("unknown login: " + api.verifyCredentials(credentials(server.getUrl(), "nobody@demo.example")));

			// A local folder and the server's copy of it: same.txt on both, new.txt only here,
			// old.txt only on the server
			File docs = new File(work, "docs");
			docs.mkdirs();
			Files.writeString(new File(docs, "same.txt").toPath(), "same");
			Files.writeString(new File(docs, "new.txt").toPath(), "new");
			// The server copy lives under docs$docs, pairing the profile name and server folder of
			// the profile saved below.
			File onServer = server.getUserFile(DEMO, "docs$docs");
			onServer.mkdirs();
			Files.copy(new File(docs, "same.txt").toPath(), new File(onServer, "same.txt").toPath());
			// Copying the file and its modification time makes same.txt equal on both sides, while
			// new.txt and old.txt each exist on one side only.
			new File(onServer, "same.txt").setLastModified(new File(docs, "same.txt").lastModified());
			Files.writeString(new File(onServer, "old.txt").toPath(), "old");

			Profile profile = new Profile("docs");
			profile.setServerUrl(server.getUrl());
			profile.setUserId(DEMO);
			profile.setPassword("secret");
			List<FolderEntry> folders = new ArrayList<FolderEntry>();
			folders.add(new FolderEntry(docs.getAbsolutePath(), "docs", ""));
			profile.setIncludedFolders(folders);
			// Stored in the client home so executeProfile below can load the profile by name.
			profile.save(false);

			System.out.println("== computeFileDiff(\"docs\", \"docs\", " + docs + ", true)");
			// One printed line per file the diff reports, with its status text.
			for (FileStatusHolder status : api.computeFileDiff("docs", "docs", docs, true)) {
				System.out.println(status.getLocalFile().getName() + ": " + status.getStatusString());
			}

			System.out.println("== executeProfile(\"docs\")");
			System.out.println("returned " + api.executeProfile("docs"));

			System.out.println("== synchronizeFiles (ad-hoc profile)");
			// No saved profile here: server, login, local start folder and server path are all
			// given directly.
			ParameterHolder parameters = new ParameterHolder();
			parameters.setServerUrl(server.getUrl());
			parameters.setUserId(DEMO);
			parameters.setPassword("secret");
			parameters.setStartingFile(docs);
			parameters.setServerPath("docs");
			api.synchronizeFiles(parameters);
		} finally {
			server.stop();
		}
	}

	/**
	 * Every login uses the password secret; only the uid differs between the accepted and the
	 * refused check.
	 */
	private static SyncriBoxCredentials credentials(String serverUrl, String uid) {
		SyncriBoxCredentials credentials = new SyncriBoxCredentials();
		credentials.setServerUrl(serverUrl);
		credentials.setUid(uid);
		credentials.setPwd("secret");
		return credentials;
	}

	/** Prints what the API reports. */
	private static final class PrintingViewer implements StatusViewer {
		public void backupCompleted(int status, long timeElapsed) {
			System.out.println("backup completed: status " + status + " in " + timeElapsed + " ms");
		}

		public void displayError(String message) {
			System.out.println("error: " + message);
		}

		public void displayInfoMessage(String message) {
			System.out.println("info: " + message);
		}

		public void displayStatus(String message) {
			System.out.println("status: " + message);
		}

		public void fileProcessed(String path, int action, long bytes) {
			System.out.println("file " + path + ": action " + action + ", " + bytes + " bytes");
		}

		/**
		 * Returns false on every call, so the API never receives an abort request.
		 */
		public boolean aborted() {
			return false;
		}
	}
}

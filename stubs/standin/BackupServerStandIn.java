// Stands in for the backup server, which is not available. Not part of the client.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velronia.syncrify.api.SampleSyncManager;
import com.velronia.syncrify.api.SampleUserManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;

import logging.Logger2;
import user.UserHolder;

/**
 * The backup server stand-in: a small HTTP server on the loopback address whose {@code /app}
 * answers the client's operations from a data folder. Operations are looked up by their
 * {@code operation=} name; {@link TextOperations} registers the text ones and
 * {@link BinaryOperations} registers {@code br} and {@code fsplit}, each with {@link #register}.
 * <p>
 * It does the host's part for the project's server-side samples: logins are accepted by
 * {@link SampleUserManager}, and a user's files lie where {@link SampleSyncManager#getAbsoluteFile}
 * puts them, under the data folder (the repository root of {@link UserHolder}).
 */
public final class BackupServerStandIn {

	/**
	 * The build number the stand-in reports (SyncriBox needs at least 876).
	 */
	public static final int BUILD_NUMBER = 900;

	private final File dataFolder;
	private final Map<String, Operation> operations = new ConcurrentHashMap<String, Operation>();
	private final SampleSyncManager syncManager = new SampleSyncManager();
	private final ArtifactLog artifacts;
	private HttpServer server;
	private ExecutorService executor;

	private BackupServerStandIn(File dataFolder) throws IOException {
		this.dataFolder = dataFolder.getAbsoluteFile();
		if (!this.dataFolder.isDirectory() && !this.dataFolder.mkdirs())
			throw new IOException("Unable to create the data folder " + this.dataFolder);
		artifacts = new ArtifactLog(new File(this.dataFolder, "artifacts.txt"));
		writeDefaultServerConfig();
	}

	/**
	 * Starts the stand-in from the command line: {@code <port> <dataFolder>}.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java standin.BackupServerStandIn <port> <dataFolder>");
			System.exit(1);
		}
		BasicConfigurator.configure();
		org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	/**
	 * Starts a stand-in on the loopback address.
	 *
	 * @param port the port, or 0 for a free one
	 * @param dataFolder the folder that holds what the stand-in stores; created when missing
	 */
	public static BackupServerStandIn start(int port, File dataFolder) throws IOException {
		BackupServerStandIn standIn = new BackupServerStandIn(dataFolder);
		TextOperations.registerAll(standIn);
		BinaryOperations.registerAll(standIn);
		UserHolder.setRepositoryRoot(standIn.dataFolder);
		standIn.executor = Executors.newCachedThreadPool();
		standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		standIn.server.createContext("/app", standIn::dispatch);
		standIn.server.setExecutor(standIn.executor);
		standIn.server.start();
		Logger2.log(20000, standIn, "Backup server stand-in started at " + standIn.getUrl() + ", data folder " + standIn.dataFolder);
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * @return the server URL a client is given (it appends /app itself)
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Makes the operation answer requests with {@code operation=<name>}.
	 */
	public void register(String name, Operation operation) {
		operations.put(name, operation);
	}

	/**
	 * @return true when the sample sync manager accepts the login and its password
	 */
	public boolean isLoginAccepted(String uid, String pwd) {
		return uid != null && syncManager.isAcceptable(uid.trim(), pwd, null, null, null, null);
	}

	/**
	 * @param fn {@code <profile>$<path>} as the client sends it ('/' separators)
	 * @return where the user's file or folder lies, as SampleSyncManager places it; null for an
	 *         unknown user or a path outside the user's repository
	 */
	public File getUserFile(String uid, String fn) {
		if (uid == null || fn == null)
			return null;
		int dollar = fn.indexOf('$');
		String profileName = dollar < 0 ? fn : fn.substring(0, dollar);
		String path = dollar < 0 ? "" : fn.substring(dollar + 1).replace('\\', '/');
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int slash = path.lastIndexOf('/');
		return syncManager.getAbsoluteFile(uid.trim(), profileName, slash < 0 ? "" : path.substring(0, slash), path.substring(slash + 1));
	}

	/**
	 * Records that a file from client clientId reached the user's folder: SyncriBox clients other
	 * than that one get it in their next sboxSync poll. Called where files are stored.
	 *
	 * @param serverPath the mount point of the profile folder the file is in
	 * @param deeperFolderName the file's folder below the mount point ("" for the mount point itself)
	 * @return the artifact's id
	 */
	public long recordArtifact(String clientId, String uid, String serverPath, String deeperFolderName) throws IOException {
		return artifacts.record(clientId, uid, serverPath, deeperFolderName);
	}

	ArtifactLog getArtifacts() {
		return artifacts;
	}

	private void writeDefaultServerConfig() throws IOException {
		File file = new File(dataFolder, TextOperations.SERVER_CONFIG_FILE);
		if (file.exists())
			return;
		Properties config = new Properties();
		config.setProperty("folderName", "SyncriBox");
		config.setProperty("encryptionKey", "");
		config.setProperty("deltaEnabled", "true");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			config.store(out, "Server configuration sent to accepted users by authConf");
		}
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			Call call = new Call(this, exchange);
			String name = call.get("operation");
			Operation operation = name == null ? null : operations.get(name);
			if (operation == null) {
				call.replyError(400, "Unknown operation: " + name);
				return;
			}
			Logger2.log(10000, this, "Operation " + name);
			try {
				operation.handle(call);
			} catch (IOException | RuntimeException e) {
				Logger2.log(40000, this, "Operation " + name + " failed: " + e, e);
				if (!call.hasReplied())
					call.replyError(500, "Error: " + e.getMessage());
			}
		} finally {
			exchange.close();
		}
	}
}

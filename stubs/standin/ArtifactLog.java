// Stands in for the backup server, which is not available. Not part of the client.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SyncriBox artifacts: one record for each file that reached the stand-in from a client, kept
 * in {@code artifacts.txt} of the data folder (one tab-separated line per artifact: id, client id,
 * login, server path, deeper folder name), so the ids go on after a restart.
 */
final class ArtifactLog {

	/**
	 * One recorded artifact.
	 */
	static final class Artifact {
		final long id;
		final String clientId;
		final String login;
		final String serverPath;
		final String deeperFolderName;

		Artifact(long id, String clientId, String login, String serverPath, String deeperFolderName) {
			this.id = id;
			this.clientId = clientId;
			this.login = login;
			this.serverPath = serverPath;
			this.deeperFolderName = deeperFolderName;
		}
	}

	private final File file;
	private final List<Artifact> artifacts = new ArrayList<Artifact>();
	private long lastId;

	ArtifactLog(File file) throws IOException {
		this.file = file;
		if (!file.exists())
			return;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t", -1);
			if (fields.length < 5)
				continue;
			Artifact artifact = new Artifact(Long.parseLong(fields[0]), fields[1], fields[2], fields[3], fields[4]);
			artifacts.add(artifact);
			lastId = Math.max(lastId, artifact.id);
		}
	}

	synchronized long record(String clientId, String login, String serverPath, String deeperFolderName) throws IOException {
		Artifact artifact = new Artifact(lastId + 1, clean(clientId), clean(login).toLowerCase(Locale.ROOT), clean(serverPath),
				clean(deeperFolderName));
		String line = artifact.id + "\t" + artifact.clientId + "\t" + artifact.login + "\t" + artifact.serverPath + "\t"
				+ artifact.deeperFolderName + "\n";
		Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		artifacts.add(artifact);
		lastId = artifact.id;
		return artifact.id;
	}

	synchronized long getLastId() {
		return lastId;
	}

	/**
	 * @return the user's artifacts with an id above afterId that came from another client than
	 *         pollingClientId
	 */
	synchronized List<Artifact> fetch(String login, long afterId, String pollingClientId) {
		List<Artifact> result = new ArrayList<Artifact>();
		String user = clean(login).toLowerCase(Locale.ROOT);
		for (Artifact artifact : artifacts) {
			if (artifact.id > afterId && artifact.login.equals(user) && !artifact.clientId.equals(clean(pollingClientId)))
				result.add(artifact);
		}
		return result;
	}

	private static String clean(String value) {
		return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}
}

// Stands in for the backup server, which is not available. Not part of the client.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import logging.Logger2;

/**
 * The stand-in's text operations (form post or GET, text reply), each working on the data folder:
 * gbn, version, authConf, fetchfl, sboxSync, nri, click, uppr, fpx, dnwa, usps and ping.
 */
final class TextOperations {

	static final String SERVER_CONFIG_FILE = "serverConfig.properties";

	private static final AtomicLong MAIL_COUNTER = new AtomicLong();

	private final BackupServerStandIn server;
	private final File dataFolder;

	private TextOperations(BackupServerStandIn server) {
		this.server = server;
		this.dataFolder = server.getDataFolder();
	}

	static void registerAll(BackupServerStandIn server) {
		TextOperations ops = new TextOperations(server);
		server.register("gbn", call -> call.replyText(String.valueOf(BackupServerStandIn.BUILD_NUMBER)));
		server.register("version", ops::version);
		server.register("authConf", ops::authConf);
		server.register("fetchfl", ops::fetchFileList);
		server.register("sboxSync", ops::sboxSync);
		server.register("nri", ops::nextRunInfo);
		server.register("click", ops::click);
		server.register("uppr", ops::uploadProfile);
		server.register("fpx", ops::fetchProfile);
		server.register("dnwa", ops::download);
		server.register("usps", ops::sendMail);
		server.register("ping", ops::ping);
	}

	/**
	 * Plain: the protocol version 6. With uid: 6|1 for an accepted login, 6|0 for a refused one.
	 * st=info: build|auth|delete|uninstall|serverTime|tzOffset.
	 */
	private void version(Call call) throws IOException {
		if ("info".equals(call.get("st"))) {
			long now = System.currentTimeMillis();
			call.replyText(BackupServerStandIn.BUILD_NUMBER + "|1|1|0|" + now + "|" + TimeZone.getDefault().getOffset(now));
		} else if (call.get("uid") == null) {
			call.replyText("6");
		} else {
			call.replyText("6|" + (call.isLoginAccepted() ? "1" : "0"));
		}
	}

	/**
	 * The server configuration (Properties text: folderName, encryptionKey, deltaEnabled) from
	 * serverConfig.properties; empty when the login is refused.
	 */
	private void authConf(Call call) throws IOException {
		if (!call.isLoginAccepted()) {
			call.replyText("");
			return;
		}
		call.replyText(Files.readString(new File(dataFolder, SERVER_CONFIG_FILE).toPath(), StandardCharsets.UTF_8));
	}

	/**
	 * Lists the stored file or folder fn, one line per entry:
	 * {@code lastModified|size|D or F|md5 (md5=true) or empty|name relative to the folder}.
	 * includeDir=2 lists folders too, norecurse=true only the folder's children, maxFiles caps the
	 * count. An ERROR line for a refused login; empty for a path that is not stored.
	 */
	private void fetchFileList(Call call) throws IOException {
		if (!call.isLoginAccepted()) {
			call.replyText("ERROR: Authentication failed.");
			return;
		}
		File target = server.getUserFile(call.get("uid"), call.get("fn"));
		if (target == null || !target.exists()) {
			call.replyText("");
			return;
		}
		boolean md5 = "true".equals(call.get("md5"));
		StringBuilder listing = new StringBuilder();
		if (target.isFile()) {
			appendEntry(listing, target, target.getName(), md5);
		} else {
			int maxFiles = Integer.parseInt(call.get("maxFiles", "0"));
			listFolder(listing, target, "", "2".equals(call.get("includeDir")), !"true".equals(call.get("norecurse")), md5,
					new int[] { maxFiles > 0 ? maxFiles : Integer.MAX_VALUE });
		}
		call.replyText(listing.toString());
	}

	private void listFolder(StringBuilder listing, File folder, String prefix, boolean includeDirs, boolean recursive,
			boolean md5, int[] left) throws IOException {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		Arrays.sort(children);
		for (File child : children) {
			if (left[0] <= 0)
				return;
			String name = prefix + child.getName();
			if (child.isFile() || includeDirs) {
				appendEntry(listing, child, name, md5);
				left[0]--;
			}
			if (child.isDirectory() && recursive)
				listFolder(listing, child, name + "/", includeDirs, true, md5, left);
		}
	}

	private static void appendEntry(StringBuilder listing, File file, String name, boolean md5) throws IOException {
		boolean dir = file.isDirectory();
		listing.append(file.lastModified()).append('|').append(dir ? 0 : file.length()).append('|').append(dir ? 'D' : 'F')
				.append('|').append(md5 && !dir ? BinaryOperations.md5Hex(file) : "").append('|').append(name).append('\n');
	}


	/**
	 * The artifacts after lastid that other clients than cid brought to the user's folders, as the
	 * SyncriBox XML; StatCode -2 for a refused login.
	 */
	private void sboxSync(Call call) throws IOException {
		if (!call.isLoginAccepted()) {
			call.replyXml("<SyncriBox><StatCode>-2</StatCode></SyncriBox>");
			return;
		}
		ArtifactLog log = server.getArtifacts();
		List<ArtifactLog.Artifact> found = log.fetch(call.get("uid").trim(), Long.parseLong(call.get("lastid", "0")), call.get("cid"));
		StringBuilder xml = new StringBuilder("<SyncriBox><StatCode>1</StatCode><LastId>").append(log.getLastId())
				.append("</LastId><SyncriBoxArtfacts>");
		for (ArtifactLog.Artifact artifact : found) {
			xml.append("<SyncriBoxArtifact><Id>").append(artifact.id).append("</Id><ServerPath>").append(escape(artifact.serverPath))
					.append("</ServerPath><DeeperFolderName>").append(escape(artifact.deeperFolderName))
					.append("</DeeperFolderName></SyncriBoxArtifact>");
		}
		call.replyXml(xml.append("</SyncriBoxArtfacts></SyncriBox>").toString());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Appends the next-run report to nextRuns.txt: received|host|user|profile|last status|next run.
	 */
	private void nextRunInfo(Call call) throws IOException {
		String line = System.currentTimeMillis() + "|" + call.get("hn", "") + "|" + call.get("u", "") + "|" + call.get("pn", "") + "|"
				+ call.get("lret", "") + "|" + call.get("nr", "") + "\n";
		synchronized (this) {
			Files.write(new File(dataFolder, "nextRuns.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		call.replyText("ok");
	}

	/**
	 * The licence check: the stand-in always refuses it.
	 */
	private void click(Call call) throws IOException {
		Logger2.log(20000, this, "Registration of host " + call.get("hn") + " refused: the stand-in has no licence to give.");
		call.replyText("0");
	}

	/**
	 * Stores the profile text as profiles/&lt;login&gt;/&lt;fileName&gt;; "-" for a refused login.
	 */
	private void uploadProfile(Call call) throws IOException {
		if (!call.isLoginAccepted()) {
			call.replyText("-");
			return;
		}
		File file = profileFile(call);
		if (file == null) {
			call.replyText("Error: no profile file name");
			return;
		}
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), call.get("data", ""), StandardCharsets.UTF_8);
		call.replyText("ok");
	}

	/**
	 * The stored profile text; empty for a refused login or an unknown profile.
	 */
	private void fetchProfile(Call call) throws IOException {
		File file = call.isLoginAccepted() ? profileFile(call) : null;
		call.replyText(file != null && file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "");
	}

	private File profileFile(Call call) {
		String fileName = call.get("fileName");
		if (fileName == null || new File(fileName).getName().isEmpty())
			return null;
		return new File(new File(new File(dataFolder, "profiles"), call.get("uid").trim().toLowerCase(Locale.ROOT)),
				new File(fileName).getName());
	}

	/**
	 * The stored file's bytes; 403 for a refused login, 404 for a file that is not stored.
	 */
	private void download(Call call) throws IOException {
		if (!call.isLoginAccepted()) {
			call.replyError(403, "Authentication failed");
			return;
		}
		File file = server.getUserFile(call.get("uid"), call.get("fn"));
		if (file == null || !file.isFile()) {
			call.replyError(404, "File not found on server");
			return;
		}
		call.replyFile(file);
	}

	/**
	 * Writes the e-mail to outbox/&lt;time&gt;-&lt;n&gt;.txt (headers, blank line, body) and its
	 * attachment next to it as &lt;time&gt;-&lt;n&gt;-&lt;atfn&gt;.
	 */
	private void sendMail(Call call) throws IOException {
		if (!call.isLoginAccepted()) {
			call.replyText("Error: authentication failed");
			return;
		}
		File outbox = new File(dataFolder, "outbox");
		outbox.mkdirs();
		String name = System.currentTimeMillis() + "-" + MAIL_COUNTER.incrementAndGet();
		StringBuilder mail = new StringBuilder();
		mail.append("From: ").append(call.get("uid").trim()).append('\n');
		mail.append("To: ").append(call.get("rc", "")).append('\n');
		mail.append("Subject: ").append(call.get("subject", "")).append('\n');
		String attachment = call.get("at");
		if (attachment != null) {
			String attachmentName = name + "-" + new File(call.get("atfn", "attachment.txt")).getName();
			Files.writeString(new File(outbox, attachmentName).toPath(), attachment, StandardCharsets.UTF_8);
			mail.append("Attachment: ").append(attachmentName).append('\n');
		}
		mail.append('\n').append(call.get("body", ""));
		Files.writeString(new File(outbox, name + ".txt").toPath(), mail.toString(), StandardCharsets.UTF_8);
		call.replyText("ok");
	}

	/**
	 * Keeps the client's PingData XML (the request body) as pings/&lt;hostName&gt;.xml and answers
	 * with returnCodeS2C 1, an empty payload and the client's pingId.
	 */
	private void ping(Call call) throws IOException {
		String xml = call.readBodyText();
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			call.replyError(400, "Unreadable ping: " + e.getMessage());
			return;
		}
		String host = text(document, "hostName");
		File pings = new File(dataFolder, "pings");
		pings.mkdirs();
		Files.writeString(new File(pings, (host.isEmpty() ? "unknown" : host).replaceAll("[^A-Za-z0-9.\\-]", "_") + ".xml").toPath(),
				xml, StandardCharsets.UTF_8);
		String pingId = text(document, "pingId");
		call.replyXml("<PingDataS2C><returnCodeS2C>1</returnCodeS2C><payload></payload><pingId>" + escape(pingId.isEmpty() ? "-100" : pingId)
				+ "</pingId></PingDataS2C>");
	}

	private static String text(Document document, String element) {
		NodeList nodes = document.getElementsByTagName(element);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}

// Stands in for the backup server, which is not available. Not part of the client.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import logging.Logger2;

/**
 * The text operation fsplit, for a file the client sends in parts: uid, pwd, pn (profile), fn (the
 * file's name) and sp (server path), both Base64 of UTF-8, ji (job), ps (part size), sfx (part
 * suffix), mxp (part count), st (step) and, to rebuild, lmd (last change).
 * <p>
 * st=split notes the split and answers 003. The request names no folder below the server path, so
 * the stored copy is cut when the job first asks about one of its parts (a match, through
 * {@link #cutFor}): into parts {@code <name><sfx>_<i>of<mxp>} of ps bytes next to it, so the client's
 * parts are matched against them by blocks. st=status answers {@code 006 100} for a split asked for
 * (005 otherwise). st=rebuild joins the parts in each folder that holds all of them into the file,
 * gives it the last change lmd, deletes the parts and answers 100; 008 when no folder holds them
 * all. A refused login gets 001, 004 or 008.
 */
final class SplitOperation {

	private final BackupServerStandIn server;
	private final File incoming;
	private final Map<String, Split> splits = new ConcurrentHashMap<String, Split>();

	/**
	 * A split asked for and not yet rebuilt, and the folders whose copy has been cut.
	 */
	private static final class Split {
		final String job;
		final File top;
		final String name;
		final String prefix;
		final int parts;
		final long partSize;
		final Set<File> cutFolders = ConcurrentHashMap.newKeySet();

		Split(String job, File top, String name, String prefix, int parts, long partSize) {
			this.job = job;
			this.top = top;
			this.name = name;
			this.prefix = prefix;
			this.parts = parts;
			this.partSize = partSize;
		}
	}

	SplitOperation(BackupServerStandIn server, File incoming) {
		this.server = server;
		this.incoming = incoming;
	}

	void handle(Call call) throws IOException {
		String step = call.get("st", "");
		String name = decode(call.get("fn"));
		String serverPath = decode(call.get("sp"));
		int parts = Integer.parseInt(call.get("mxp", "0"));
		File top = call.isLoginAccepted() ? server.getUserFile(call.get("uid"), call.get("pn", "") + "$" + serverPath) : null;
		if (top == null || name.isEmpty() || parts <= 0) {
			call.replyText(step.equals("status") ? "004" : step.equals("rebuild") ? "008" : "001");
			return;
		}
		String prefix = name + call.get("sfx", ".syn_part") + "_";
		String key = call.get("uid").trim() + "|" + call.get("pn") + "|" + serverPath + "|" + name + "|" + call.get("ji");
		switch (step) {
		case "split":
			splits.putIfAbsent(key, new Split(call.get("ji"), top, name, prefix, parts, Long.parseLong(call.get("ps", "0"))));
			call.replyText("003");
			break;
		case "status":
			call.replyText(splits.containsKey(key) ? "006 100" : "005");
			break;
		case "rebuild":
			splits.remove(key);
			boolean joined = rebuild(call.get("uid"), serverPath, top, name, prefix, parts,
					Long.parseLong(call.get("lmd", String.valueOf(System.currentTimeMillis()))), call.get("ji"));
			call.replyText(joined ? "100" : "008");
			break;
		default:
			call.replyText("001");
		}
	}

	/**
	 * Cuts the stored copy next to a part the job asks about, once for each folder, when the job
	 * split that file.
	 */
	void cutFor(int job, File part) throws IOException {
		for (Split split : splits.values()) {
			if (split.job.equals(String.valueOf(job)) && part.getName().startsWith(split.prefix) && part.toPath().startsWith(split.top.toPath())
					&& split.cutFolders.add(part.getParentFile()))
				cut(new File(part.getParentFile(), split.name), split.prefix, split.parts, split.partSize);
		}
	}

	private void cut(File copy, String prefix, int parts, long partSize) throws IOException {
		if (!copy.isFile())
			return;
		try (InputStream in = new BufferedInputStream(new FileInputStream(copy))) {
			for (int i = 1; i <= parts; i++) {
				File part = new File(copy.getParentFile(), prefix + i + "of" + parts);
				long copied;
				try (OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
					copied = copy(in, out, i == parts ? Long.MAX_VALUE : partSize);
				}
				if (copied == 0) {
					part.delete();
					break;
				}
				// Dated 1970, so no client part passes for the same by its date: each is matched by blocks
				part.setLastModified(0L);
			}
		}
		Logger2.log(10000, this, "Split " + copy + " into parts of " + partSize + " bytes.");
	}

	private boolean rebuild(String uid, String serverPath, File top, String name, String prefix, int parts, long modified, String job)
			throws IOException {
		boolean joined = false;
		for (File first : find(top, prefix + "1of" + parts)) {
			File folder = first.getParentFile();
			List<File> pieces = new ArrayList<File>();
			for (int i = 1; i <= parts; i++)
				pieces.add(new File(folder, prefix + i + "of" + parts));
			if (!pieces.stream().allMatch(File::isFile)) {
				Logger2.log(30000, this, "Parts of " + name + " are missing in " + folder + ".");
				continue;
			}
			File whole = File.createTempFile("rebuild", ".tmp", incoming);
			try (OutputStream out = new FileOutputStream(whole)) {
				for (File piece : pieces)
					Files.copy(piece.toPath(), out);
			}
			File target = new File(folder, name);
			Files.move(whole.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			target.setLastModified(modified);
			for (File piece : pieces)
				piece.delete();
			server.recordArtifact("job " + job, uid, serverPath, top.toPath().relativize(folder.toPath()).toString().replace('\\', '/'));
			Logger2.log(10000, this, "Rebuilt " + target + " from " + parts + " parts.");
			joined = true;
		}
		// Parts cut from copies no client part came to
		for (File left : find(top, null)) {
			if (left.getName().startsWith(prefix) && left.getName().endsWith("of" + parts))
				left.delete();
		}
		return joined;
	}

	/**
	 * @return the files below top with the name (any file for null)
	 */
	private static List<File> find(File top, String name) throws IOException {
		List<File> found = new ArrayList<File>();
		if (!top.isDirectory())
			return found;
		try (Stream<Path> paths = Files.walk(top.toPath())) {
			paths.filter(Files::isRegularFile).filter(path -> name == null || path.getFileName().toString().equals(name))
					.forEach(path -> found.add(path.toFile()));
		}
		return found;
	}

	private static long copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[65536];
		long copied = 0;
		int read;
		while (copied < length && (read = in.read(buffer, 0, (int) Math.min(buffer.length, length - copied))) > 0) {
			out.write(buffer, 0, read);
			copied += read;
		}
		return copied;
	}

	private static String decode(String base64) {
		return base64 == null ? "" : new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
	}
}

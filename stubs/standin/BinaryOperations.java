// Stands in for the backup server, which is not available. Not part of the client.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipInputStream;

import app.error.CodedException;
import logging.Logger2;
import rsync.BlockChecksum;
import rsync.BlockHash;
import rsync.ChecksumUtils;

/**
 * The stand-in's binary operation br ({@code POST <server>/app?operation=br}). Each request is read
 * generically ({@link Frame}) and its work done on the data folder, where the text operations find
 * the files: {@code <profile>$<serverPath>/<path>} through {@link BackupServerStandIn#getUserFile}.
 * <p>
 * A job start (1) gives a new job number and refuses the licence (third token of the reply is 0);
 * requests for any job number are accepted later, the job's state (user, profile, options,
 * counters) being made when the number is first seen. A match (2) answered "absent" or "changed"
 * gives a sync token that names the file in the upload that follows (4, 6 or 8). The work is done
 * before the reply, so the stand-in never answers 16; a poll (16) gets the job's last final reply.
 * Each stored file is recorded as a SyncriBox artifact of the client "job &lt;number&gt;" (the binary
 * requests carry no client id).
 */
final class BinaryOperations {

	static final String JOBS_FILE = "jobs.txt";
	static final String DELETIONS_FILE = "deletions.txt";
	static final String SUMMARIES_FOLDER = "summaries";

	/**
	 * Option bit of the job start: delete on the server what the client no longer has.
	 */
	private static final int DELETE_ON_SERVER = 1 << 6;

	private final BackupServerStandIn server;
	private final File dataFolder;
	private final File incoming;
	private final AtomicInteger jobNumbers = new AtomicInteger();
	private final AtomicLong syncTokens = new AtomicLong();
	private final AtomicLong summaries = new AtomicLong();
	private final Map<Integer, Job> jobs = new ConcurrentHashMap<Integer, Job>();
	private final Map<Long, Upload> uploads = new ConcurrentHashMap<Long, Upload>();
	private SplitOperation splits;

	/**
	 * What the stand-in remembers of a job.
	 */
	private static final class Job {
		final int number;
		volatile String user;
		volatile String profile;
		volatile int options;
		volatile int announcedFiles = -1;
		volatile Frame.Reply lastReply;
		final AtomicInteger filesStored = new AtomicInteger();
		final AtomicLong bytesStored = new AtomicLong();

		Job(int number) {
			this.number = number;
		}
	}

	/**
	 * The file a sync token names: where it is stored, and what its upload needs.
	 */
	private static final class Upload {
		final int jobNumber;
		final String user;
		final String serverPath;
		final String path;
		final File target;
		final long modified;
		final int blockSize;

		Upload(int jobNumber, String user, String serverPath, String path, File target, long modified, int blockSize) {
			this.jobNumber = jobNumber;
			this.user = user;
			this.serverPath = serverPath;
			this.path = path;
			this.target = target;
			this.modified = modified;
			this.blockSize = blockSize;
		}
	}

	private BinaryOperations(BackupServerStandIn server) throws IOException {
		this.server = server;
		this.dataFolder = server.getDataFolder();
		this.incoming = new File(dataFolder, "incoming");
		if (!incoming.isDirectory() && !incoming.mkdirs())
			throw new IOException("Unable to create " + incoming);
	}

	/**
	 * Registers br and fsplit.
	 */
	static void registerAll(BackupServerStandIn server) throws IOException {
		BinaryOperations ops = new BinaryOperations(server);
		server.register("br", ops::handle);
		ops.splits = new SplitOperation(server, ops.incoming);
		server.register("fsplit", ops.splits::handle);
	}

	private void handle(Call call) throws IOException {
		Frame request = Frame.read(call.getBody());
		Frame.Reply reply;
		if (request.has("password") && !server.isLoginAccepted(request.get("user"), request.get("password")))
			reply = error(request, "Authentication failed for " + request.get("user"), 3);
		else
			reply = answer(request);
		call.replyBytes(reply.toBytes());
	}

	private Frame.Reply answer(Frame request) throws IOException {
		if (request.code == 1)
			return startJob(request);
		Job job = jobs.computeIfAbsent(request.jobNumber, Job::new);
		if (job.user == null)
			job.user = request.get("user");
		if (job.profile == null)
			job.profile = request.get("profile");
		Frame.Reply reply;
		switch (request.code) {
		case 2:
			if (request.has("attachmentSize"))
				return storeAttachment(request, job);
			reply = match(request, job);
			break;
		case 3:
			return fileStatus(request);
		case 4:
			reply = storeWholeFile(request);
			break;
		case 5:
			return checksums(request);
		case 6:
			if (request.has("blockSize"))
				return restorePatch(request);
			reply = request.has("patchSize") ? append(request) : applyDelta(request);
			break;
		case 8:
			reply = chunk(request);
			break;
		case 9:
			reply = fileList(request, job);
			break;
		case 10:
			return deletedFiles(request);
		case 11:
			job.announcedFiles = request.getInt("totalFiles", 0);
			Logger2.log(20000, this, "Job " + job.number + ": the client holds " + job.announcedFiles + " files.");
			return ok(request);
		case 12:
			return endJob(request, job);
		case 13:
			Logger2.log(20000, this, "Job " + job.number + ", client " + request.get("clientName") + ": " + request.get("message"));
			return ok(request);
		case 14:
		case 15:
			return storeSummary(request, job);
		case 16:
			return job.lastReply != null ? job.lastReply : text(request, "Nothing is pending for job " + job.number + ".");
		default:
			return error(request, "Unknown request code " + request.code, 3);
		}
		// The final reply of work a poll may ask for again
		job.lastReply = reply;
		return reply;
	}

	/**
	 * Request 1. The reply text: job number | licence time | licence type (always 0: refused) |
	 * versioning (0: the stand-in keeps no versions) | server build | connected (1: summaries with
	 * the log are stored) | local cache (0) | global selection filter (none) | maximum runtime in
	 * minutes (0: none) | single thread (0) | batch name (none).
	 */
	private Frame.Reply startJob(Frame request) {
		Job job = new Job(jobNumbers.incrementAndGet());
		job.user = request.get("user");
		job.profile = request.get("profile");
		job.options = request.getInt("options", 0);
		jobs.put(job.number, job);
		Logger2.log(20000, this, "Job " + job.number + " started for " + job.user + ", profile " + job.profile + ", options " + job.options
				+ ". Licence refused: the stand-in has no licence to give.");
		return new Frame.Reply(5, job.number, 0L).set("text", job.number + "|0|0|0|" + BackupServerStandIn.BUILD_NUMBER + "|1|0||0|0|");
	}

	/**
	 * Request 2 without attachment: compares the stored copy with the client's file. Reply 3 with
	 * status 1 (same), 2 (absent) or 3 (changed: the copy's length, last change, MD5 and block
	 * checksums); for 2 and 3 a new sync token names the file for the upload.
	 */
	private Frame.Reply match(Frame request, Job job) throws IOException {
		String path = join(request.get("serverPath"), request.get("path"));
		File stored = server.getUserFile(request.get("user"), request.get("profile") + "$" + path);
		if (stored == null)
			return error(request, "Invalid file name on the server: " + path, 2);
		splits.cutFor(job.number, stored);
		int status = compare(stored, request);
		if (status == 1)
			return statusReply(3, request, stored, 1, request.syncToken, 0);
		int blockSize = ChecksumUtils.blockSizeFor(stored.length(), request.getLong("size", 0));
		long token = syncTokens.incrementAndGet();
		uploads.put(token, new Upload(job.number, request.get("user"), request.get("serverPath"), request.get("path"), stored,
				request.getLong("modified", System.currentTimeMillis()), blockSize));
		return statusReply(3, request, stored, status, token, blockSize);
	}

	/**
	 * Reply 3 or 21 about the stored copy: status; length and last change (-1 and -1 when absent);
	 * for a changed copy also its MD5, the block size and its block checksums.
	 */
	private Frame.Reply statusReply(int type, Frame request, File stored, int status, long syncToken, int blockSize) throws IOException {
		Frame.Reply reply = new Frame.Reply(type, request.jobNumber, syncToken).set("status", status);
		if (status == 2)
			return reply.set("size", -1).set("modified", -1);
		reply.set("size", stored.length()).set("modified", stored.lastModified());
		if (status == 3) {
			reply.set("signature", md5Hex(stored)).set("blockSize", blockSize);
			new ChecksumUtils().writeChecksums(reply.payload(), stored, blockSize);
		}
		return reply;
	}

	/**
	 * Request 3: reply 21 about the stored copy, as for a match.
	 */
	private Frame.Reply fileStatus(Frame request) throws IOException {
		String path = join(request.get("serverPath"), request.get("path"));
		File stored = server.getUserFile(request.get("user"), request.get("profile") + "$" + path);
		if (stored == null)
			return error(request, "Invalid file name on the server: " + path, 2);
		return statusReply(21, request, stored, compare(stored, request), request.syncToken,
				ChecksumUtils.blockSizeFor(stored.length(), request.getLong("size", 0)));
	}

	/**
	 * Request 2 with attachment: the file's bytes follow; stored under its name in serverPath.
	 */
	private Frame.Reply storeAttachment(Frame request, Job job) throws IOException {
		String path = join(request.get("serverPath"), request.get("path"));
		File target = server.getUserFile(request.get("user"), request.get("profile") + "$" + path);
		if (target == null)
			return error(request, "Invalid file name on the server: " + path, 2);
		Upload upload = new Upload(job.number, request.get("user"), request.get("serverPath"), request.get("path"), target,
				request.getLong("modified", System.currentTimeMillis()), 0);
		store(upload, receive(request.payload), upload.modified);
		return text(request, "Stored " + path);
	}

	/**
	 * Request 4: the whole file for the token.
	 */
	private Frame.Reply storeWholeFile(Frame request) throws IOException {
		Upload upload = uploads.get(request.syncToken);
		if (upload == null)
			return error(request, "Unknown sync token " + request.syncToken, 2);
		store(upload, receive(request.payload), upload.modified);
		uploads.remove(request.syncToken);
		return ok(request);
	}

	/**
	 * Request 6 with patchSize: the bytes appended to the file the token names.
	 */
	private Frame.Reply append(Frame request) throws IOException {
		Upload upload = uploads.get(request.syncToken);
		if (upload == null)
			return error(request, "Unknown sync token " + request.syncToken, 2);
		try (OutputStream out = new FileOutputStream(upload.target, true)) {
			request.payload.transferTo(out);
		}
		stored(upload, upload.modified);
		uploads.remove(request.syncToken);
		return ok(request);
	}

	/**
	 * Request 6 without patchSize and blockSize: a delta (writeDeltaStream form) against the stored
	 * copy, applied with the block size of the match reply.
	 */
	private Frame.Reply applyDelta(Frame request) throws IOException {
		Upload upload = uploads.get(request.syncToken);
		if (upload == null)
			return error(request, "Unknown sync token " + request.syncToken, 2);
		Frame.Reply reply = rebuildAndStore(request, upload, request.payload);
		uploads.remove(request.syncToken);
		return reply;
	}

	private Frame.Reply rebuildAndStore(Frame request, Upload upload, InputStream delta) throws IOException {
		File rebuilt = File.createTempFile("delta", ".tmp", incoming);
		long modified;
		try (InputStream in = new BufferedInputStream(delta);
				RandomAccessFile original = new RandomAccessFile(upload.target, "r");
				OutputStream out = new BufferedOutputStream(new FileOutputStream(rebuilt))) {
			modified = ChecksumUtils.readLong(in);
			new ChecksumUtils().applyDelta(upload.blockSize, in, original, out, null);
		} catch (CodedException e) {
			rebuilt.delete();
			return error(request, "Unable to apply the changes to " + upload.path + ". " + e.getMessage(), 2);
		}
		store(upload, rebuilt, modified);
		return ok(request);
	}

	/**
	 * Request 8: one chunk (raw, or zipped as PDChunk.dat) kept as incoming/&lt;token&gt;.&lt;n&gt;;
	 * after the last one the chunks are joined and, by protocol, make the new file (4), are
	 * appended (7) or are a delta to apply (6).
	 */
	private Frame.Reply chunk(Frame request) throws IOException {
		Upload upload = uploads.get(request.syncToken);
		if (upload == null)
			return error(request, "Unknown sync token " + request.syncToken, 2);
		int number = request.getInt("chunk", 1);
		int total = request.getInt("totalChunks", 1);
		try (OutputStream out = new FileOutputStream(chunkFile(request.syncToken, number))) {
			if (request.getInt("compressedSize", 0) > 0) {
				ZipInputStream zip = new ZipInputStream(request.payload);
				if (zip.getNextEntry() == null)
					throw new IOException("The zipped chunk " + number + " has no entry.");
				zip.transferTo(out);
			} else {
				request.payload.transferTo(out);
			}
		}
		if (number < total)
			return ok(request);
		for (int i = 1; i <= total; i++) {
			if (!chunkFile(request.syncToken, i).isFile())
				return error(request, "Chunk " + i + " of " + total + " of " + upload.path + " did not arrive.", 2);
		}
		File joined = File.createTempFile("joined", ".tmp", incoming);
		try (OutputStream out = new FileOutputStream(joined)) {
			for (int i = 1; i <= total; i++)
				Files.copy(chunkFile(request.syncToken, i).toPath(), out);
		}
		for (int i = 1; i <= total; i++)
			chunkFile(request.syncToken, i).delete();
		uploads.remove(request.syncToken);
		Frame.Reply reply = ok(request);
		int protocol = request.getInt("protocol", 4);
		if (protocol == 7) {
			try (OutputStream out = new FileOutputStream(upload.target, true)) {
				Files.copy(joined.toPath(), out);
			}
			joined.delete();
			stored(upload, upload.modified);
		} else if (protocol == 6) {
			try (InputStream delta = new FileInputStream(joined)) {
				reply = rebuildAndStore(request, upload, delta);
			}
			joined.delete();
		} else {
			store(upload, joined, upload.modified);
		}
		return reply;
	}

	private File chunkFile(long syncToken, int number) {
		return new File(incoming, syncToken + "." + number);
	}

	/**
	 * Request 5: reply 19 with the block checksums of the stored copy.
	 */
	private Frame.Reply checksums(Frame request) throws IOException {
		String path = join(request.get("serverPath"), request.get("path"));
		File stored = server.getUserFile(request.get("user"), request.get("profile") + "$" + path);
		if (stored == null || !stored.isFile())
			return error(request, path + " is not on the server.", 2);
		int blockSize = ChecksumUtils.blockSizeFor(stored.length(), request.getLong("size", 0));
		Frame.Reply reply = new Frame.Reply(19, request.jobNumber, request.syncToken).set("blockSize", blockSize)
				.set("size", stored.length()).set("modified", stored.lastModified());
		new ChecksumUtils().writeChecksums(reply.payload(), stored, blockSize);
		return reply;
	}

	/**
	 * Request 6 with blockSize (restore): reply 14 with status 3 when the stored copy's MD5 is the
	 * signature of the client's copy, otherwise status 2 and the delta that turns the client's copy
	 * (its block checksums are the payload) into the stored one.
	 */
	private Frame.Reply restorePatch(Frame request) throws IOException {
		String path = join(request.get("serverPath"), request.get("path"));
		File stored = server.getUserFile(request.get("user"), request.get("profile") + "$" + path);
		if (stored == null || !stored.isFile())
			return error(request, path + " is not on the server.", 2);
		Frame.Reply reply = new Frame.Reply(14, request.jobNumber, request.syncToken).set("modified", stored.lastModified());
		if (md5Hex(stored).equals(request.get("signature")))
			return reply.set("status", 3);
		int blockSize = request.getInt("blockSize", 1000);
		ChecksumUtils utils = new ChecksumUtils();
		BlockChecksum[] blocks = utils.readChecksums(request.payload);
		if (blocks == null)
			return error(request, "Unreadable block checksums for " + path, 2);
		Map<Integer, List<BlockHash>> hashedBlocks = utils.buildHashMap(blocks);
		List<BlockHash> holders = ChecksumUtils.collectHolders(hashedBlocks, (byte) 3);
		utils.findMatches(stored, hashedBlocks, blockSize, null, blocks.length, false, false);
		try (RandomAccessFile input = new RandomAccessFile(stored, "r")) {
			utils.writeDeltaStream(stored.lastModified(), input, reply.payload(), holders, stored.length(), null);
		}
		return reply.set("status", 2);
	}

	/**
	 * Request 9: compares the client's listing of one folder (the payload) with the stored folder
	 * serverPath/relativePath. Lines {@code <action>|<md5>|<name>}: a file the server lacks gets 3
	 * (send without patch), or 6 when the server deleted it after the client's copy last changed; a
	 * stored file gets 1 when length and last change (to the second) agree, else 2 (send); a
	 * stored file or folder the client no longer lists is deleted and gets 4 when deleting on the
	 * server is asked, and no line otherwise. Client folders get no line.
	 * <p>
	 * A request with relativePath (one folder of the folder walk) gets reply 23, and flag 1 asks
	 * for deletion; one without (the job's whole list, sub folders' entries named by their path)
	 * gets reply 10, and flag 2 asks for it. A job started here with option bit 6 asks for it too.
	 * Without startingFolder the request carries no listing, so nothing is compared.
	 */
	private Frame.Reply fileList(Frame request, Job job) throws IOException {
		String user = request.get("user");
		String profile = request.get("profile");
		boolean oneFolder = request.has("relativePath");
		String relativePath = request.get("relativePath", "");
		String folderPath = join(request.get("serverPath"), relativePath);
		File folder = server.getUserFile(user, profile + "$" + folderPath);
		if (folder == null)
			return error(request, "Invalid folder on the server: " + folderPath, 2);
		boolean deleteOnServer = (request.getInt("flags", 0) & (oneFolder ? 1 : 2)) != 0 || (job.options & DELETE_ON_SERVER) != 0;
		List<String[]> deletions = readDeletions(user);
		List<String> lines = new ArrayList<String>();
		String startingFolder = request.get("startingFolder");
		if (startingFolder == null) {
			Logger2.log(30000, this, "The file list of job " + job.number + " carries no folder listing; nothing is compared.");
		} else {
			Map<String, long[]> listed = readListing(request.payload);
			for (Map.Entry<String, long[]> entry : listed.entrySet()) {
				String name = entry.getKey();
				if (name.endsWith("/"))
					continue;
				File stored = new File(folder, name);
				if (stored.isFile())
					lines.add((isSame(stored, entry.getValue()[0], entry.getValue()[1]) ? 1 : 2) + "|" + md5Hex(stored) + "|" + name);
				else
					lines.add((lastDeletion(deletions, profile + "$" + join(folderPath, name)) > entry.getValue()[1] ? 6 : 3) + "||" + name);
			}
			File localFolder = relativePath.isEmpty() ? new File(startingFolder) : new File(startingFolder, relativePath);
			Set<String> excluded = new HashSet<String>();
			for (int i = 0; request.has("exclude." + i); i++)
				excluded.add(request.get("exclude." + i));
			if (deleteOnServer)
				deleteUnlisted(user, profile, folderPath, folder, "", !oneFolder, listed, excluded, localFolder, lines);
		}
		Frame.Reply reply;
		if (oneFolder) {
			int folderState = folder.isDirectory() ? 1 : lastDeletion(deletions, profile + "$" + folderPath + "/") >= 0 ? 2 : 0;
			reply = new Frame.Reply(23, request.jobNumber, request.syncToken).set("count", lines.size()).set("folderState", folderState);
		} else {
			reply = new Frame.Reply(10, request.jobNumber, request.syncToken).set("count", lines.size());
		}
		DataOutputStream out = new DataOutputStream(reply.payload());
		for (String line : lines)
			out.writeUTF(line);
		out.flush();
		Logger2.log(10000, this, "File list of " + folderPath + " for job " + job.number + ": " + lines.size() + " entries, deleting on the server: "
				+ deleteOnServer);
		return reply;
	}

	/**
	 * Deletes the stored entries of folder (named prefix + name) that the listing lacks, with a
	 * line 4 for each; recursive also looks into the listed sub folders.
	 */
	private void deleteUnlisted(String user, String profile, String folderPath, File folder, String prefix, boolean recursive, Map<String, long[]> listed,
			Set<String> excluded, File localFolder, List<String> lines) throws IOException {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		Arrays.sort(children);
		for (File child : children) {
			String name = prefix + (child.isDirectory() ? child.getName() + "/" : child.getName());
			if (excluded.contains(new File(localFolder, prefix + child.getName()).getAbsolutePath()))
				continue;
			if (!listed.containsKey(name)) {
				deleteRecursively(child);
				recordDeletion(user, profile + "$" + join(folderPath, name));
				lines.add("4||" + name);
			} else if (recursive && child.isDirectory()) {
				deleteUnlisted(user, profile, folderPath, child, name, true, listed, excluded, localFolder, lines);
			}
		}
	}

	private static Map<String, long[]> readListing(DataInputStream payload) throws IOException {
		Map<String, long[]> listed = new LinkedHashMap<String, long[]>();
		while (true) {
			String name;
			try {
				name = payload.readUTF();
			} catch (EOFException e) {
				return listed;
			}
			listed.put(name, new long[] { payload.readLong(), payload.readLong() });
		}
	}

	/**
	 * Request 10: reply 28 with deletions true, and the deletion time as cutoff, when the stored
	 * folder was deleted on the server after the client's folder last changed.
	 */
	private Frame.Reply deletedFiles(Frame request) throws IOException {
		String folderPath = join(request.get("serverPath"), request.get("relativePath"));
		File folder = server.getUserFile(request.get("user"), request.get("profile") + "$" + folderPath);
		long modified = request.getLong("modified", -1);
		long deleted = -1;
		if (folder != null && !folder.isDirectory() && modified >= 0 && !folderPath.isEmpty())
			deleted = lastDeletion(readDeletions(request.get("user")), request.get("profile") + "$" + folderPath + "/");
		boolean deletions = deleted > modified;
		return new Frame.Reply(28, request.jobNumber, request.syncToken).set("deletions", deletions).set("cutoff", deletions ? deleted : 0);
	}

	/**
	 * Request 12: one line in jobs.txt of the data folder:
	 * {@code end time|job|user|profile|job type|bytes (client)|files stored|bytes stored|files announced}.
	 */
	private Frame.Reply endJob(Frame request, Job job) throws IOException {
		String line = System.currentTimeMillis() + "|" + job.number + "|" + request.get("user", job.user) + "|"
				+ request.get("profile", job.profile) + "|" + request.get("jobType", "") + "|" + request.get("bytes", "") + "|"
				+ job.filesStored.get() + "|" + job.bytesStored.get() + "|" + job.announcedFiles + "\n";
		synchronized (this) {
			Files.write(new File(dataFolder, JOBS_FILE).toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		}
		jobs.remove(job.number);
		Logger2.log(20000, this, "Job " + job.number + " ended.");
		return ok(request);
	}

	/**
	 * Requests 14 and 15: the fields (and the job's user and profile) as summaries/&lt;time&gt;-job&lt;n&gt;.txt,
	 * the zipped log, when sent, next to it as .zip.
	 */
	private Frame.Reply storeSummary(Frame request, Job job) throws IOException {
		File folder = new File(dataFolder, SUMMARIES_FOLDER);
		folder.mkdirs();
		String name = System.currentTimeMillis() + "-job" + job.number + "-" + summaries.incrementAndGet();
		StringBuilder text = new StringBuilder("request=").append(request.code).append('\n');
		text.append("user=").append(request.get("user", job.user)).append('\n');
		text.append("profile=").append(request.get("profile", job.profile)).append('\n');
		for (Map.Entry<String, String> field : request.getFields().entrySet()) {
			if (!field.getKey().equals("user") && !field.getKey().equals("profile"))
				text.append(field.getKey()).append('=').append(field.getValue()).append('\n');
		}
		Files.writeString(new File(folder, name + ".txt").toPath(), text.toString(), StandardCharsets.UTF_8);
		if (request.has("attachmentSize")) {
			try (OutputStream out = new FileOutputStream(new File(folder, name + ".zip"))) {
				request.payload.transferTo(out);
			}
		}
		return text(request, "Summary stored.");
	}

	/**
	 * Moves the received content over the target and records it.
	 */
	private void store(Upload upload, File content, long modified) throws IOException {
		upload.target.getParentFile().mkdirs();
		Files.move(content.toPath(), upload.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		stored(upload, modified);
	}

	private void stored(Upload upload, long modified) throws IOException {
		upload.target.setLastModified(modified);
		Job job = jobs.computeIfAbsent(upload.jobNumber, Job::new);
		job.filesStored.incrementAndGet();
		job.bytesStored.addAndGet(upload.target.length());
		String path = upload.path == null ? "" : upload.path.replace('\\', '/');
		server.recordArtifact("job " + upload.jobNumber, upload.user, upload.serverPath == null ? "" : upload.serverPath,
				path.lastIndexOf('/') < 0 ? "" : path.substring(0, path.lastIndexOf('/')));
		Logger2.log(10000, this, "Stored " + upload.target);
	}

	private File receive(InputStream payload) throws IOException {
		File file = File.createTempFile("upload", ".tmp", incoming);
		try (OutputStream out = new FileOutputStream(file)) {
			payload.transferTo(out);
		}
		return file;
	}

	/**
	 * @return 2 when there is no stored copy; 1 when its length is the size field and its MD5 the
	 *         signature field or, without signature, its last change the modified field (to the
	 *         second); 3 otherwise
	 */
	private static int compare(File stored, Frame request) throws IOException {
		if (!stored.isFile())
			return 2;
		String signature = request.get("signature");
		if (signature != null)
			return stored.length() == request.getLong("size", -1) && signature.equals(md5Hex(stored)) ? 1 : 3;
		return isSame(stored, request.getLong("size", -1), request.getLong("modified", 0)) ? 1 : 3;
	}

	private static boolean isSame(File stored, long size, long modified) {
		return stored.length() == size && Math.abs(stored.lastModified() - modified) < 1000;
	}

	private synchronized void recordDeletion(String user, String key) throws IOException {
		String line = System.currentTimeMillis() + "\t" + user.trim().toLowerCase(Locale.ROOT) + "\t" + key + "\n";
		Files.write(new File(dataFolder, DELETIONS_FILE).toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	/**
	 * @return the user's deletions from deletions.txt: time, login, {@code <profile>$<path>} (folders
	 *         end with '/')
	 */
	private synchronized List<String[]> readDeletions(String user) throws IOException {
		List<String[]> deletions = new ArrayList<String[]>();
		File file = new File(dataFolder, DELETIONS_FILE);
		if (!file.exists() || user == null)
			return deletions;
		String login = user.trim().toLowerCase(Locale.ROOT);
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t", 3);
			if (fields.length == 3 && fields[1].equals(login))
				deletions.add(fields);
		}
		return deletions;
	}

	/**
	 * @return the last time the entry, or a folder holding it, was deleted on the server; -1 never
	 */
	private static long lastDeletion(List<String[]> deletions, String key) {
		long last = -1;
		for (String[] deletion : deletions) {
			if (deletion[2].equals(key) || (deletion[2].endsWith("/") && key.startsWith(deletion[2])))
				last = Math.max(last, Long.parseLong(deletion[0]));
		}
		return last;
	}

	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteRecursively(child);
		}
		file.delete();
	}

	/**
	 * @return folder and name joined with '/', without doubled or trailing separators
	 */
	static String join(String folder, String name) {
		String base = folder == null ? "" : folder.replace('\\', '/');
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		String rest = name == null ? "" : name.replace('\\', '/');
		while (rest.startsWith("/"))
			rest = rest.substring(1);
		if (rest.isEmpty())
			return base;
		return base.isEmpty() ? rest : base + "/" + rest;
	}

	static String md5Hex(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[65536];
			int read;
			while ((read = in.read(buffer)) > 0)
				digest.update(buffer, 0, read);
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Frame.Reply ok(Frame request) {
		return new Frame.Reply(5, request.jobNumber, request.syncToken);
	}

	private Frame.Reply text(Frame request, String text) {
		return new Frame.Reply(5, request.jobNumber, request.syncToken).set("text", text);
	}

	private Frame.Reply error(Frame request, String message, int severity) {
		Logger2.log(30000, this, "Request " + request.code + " of job " + request.jobNumber + ": " + message);
		return new Frame.Reply(1, request.jobNumber, request.syncToken).set("message", message).set("severity", severity);
	}
}

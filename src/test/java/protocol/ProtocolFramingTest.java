/*
 * Checks the client's protocol frames at byte level: a request written by writeTo is read back by
 * Frame, and replies built by reply are read by ServerResponse.read into their typed classes. The
 * layout is code, job number and sync token, a count of UTF key/value pairs, then the raw payload
 * up to the end of the stream.
 */
package protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rsync.BlockChecksum;
import rsync.ChecksumUtils;

class ProtocolFramingTest {
	
	@TempDir
	File dir;
	
	/** A request as the server reads it: the frame into a map, then the payload bytes. */
	private static final class Frame {
		int code;
		int jobNumber;
		long syncToken;
		final Map<String, String> fields = new HashMap<String, String>();
		/**
		 * The payload has no length prefix in the frame; it is whatever follows the last pair.
		 */
		byte[] payload;
		
		/**
		 * Reads in the order writeTo writes; a body shorter than its count claims ends in an
		 * EOFException.
		 */
		Frame(byte[] body) throws IOException {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			code = in.readInt();
			jobNumber = in.readInt();
			syncToken = in.readLong();
			int count = in.readInt();
			for (int i = 0; i < count; i++)
				fields.put(in.readUTF(), in.readUTF());
			payload = in.readAllBytes();
		}
	}
	
	@Test
	void backupRequestCarriesItsFieldsAndTheAttachment() throws Exception {
		File top = new File(dir, "docs");
		File file = new File(top, "sub/a.txt");
		file.getParentFile().mkdirs();
		byte[] content = "hello server".getBytes("UTF-8");
		Files.write(file.toPath(), content);
		
		BackupRequest request = new BackupRequest(7, 99L);
		request.setPassword("pw");
		request.setProfile("daily");
		request.setUid("bob");
		// The path field comes out relative to top, "sub/a.txt" with '/' separators, while
		// serverPath is kept as given.
		request.setPaths("/backup", top, file, file, true);
		request.setAttachment(file);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		request.writeTo(body);
		
		Frame frame = new Frame(body.toByteArray());
		assertEquals(BackupRequest.REQUEST_CODE, frame.code);
		assertEquals(7, frame.jobNumber);
		assertEquals(99L, frame.syncToken);
		assertEquals("bob", frame.fields.get("user"));
		assertEquals("daily", frame.fields.get("profile"));
		assertEquals("/backup", frame.fields.get("serverPath"));
		assertEquals("sub/a.txt", frame.fields.get("path"));
		// attachmentSize is the decimal byte count, 12 for "hello server", and the payload must be
		// exactly those bytes.
		assertEquals(String.valueOf(content.length), frame.fields.get("attachmentSize"));
		// MD5 of "hello server"
		assertEquals("1305edc9bb6c90c5edc65fa1a4c55938", frame.fields.get("signature"));
		assertArrayEquals(content, frame.payload);
	}
	
	@Test
	void fileListRequestListsTheFolderWithoutExcludedEntries() throws Exception {
		File folder = new File(dir, "work");
		new File(folder, "inner").mkdirs();
		Files.write(new File(folder, "b.txt").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(folder, "skip.tmp").toPath(), new byte[] { 4 });
		List<String> viewed = new ArrayList<String>();
		
		FileListRequest request = new FileListRequest(3);
		request.setStartingFolder(dir.getAbsolutePath());
		request.setRelativePath("work");
		// Exclusions go by absolute path, and the request copies each one into a numbered field,
		// exclude.0 for the first.
		request.setExcludeList(Arrays.asList(new File(folder, "skip.tmp").getAbsolutePath()));
		request.setProgressViewer(viewed::add);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		request.writeTo(body);
		
		Frame frame = new Frame(body.toByteArray());
		assertEquals(new File(folder, "skip.tmp").getAbsolutePath(), frame.fields.get("exclude.0"));
		// Each listed child is a UTF name, its size and a second long this test skips; folders end
		// with '/' with size 0, and skip.tmp must be absent.
		DataInputStream listing = new DataInputStream(new ByteArrayInputStream(frame.payload));
		assertEquals("b.txt", listing.readUTF());
		assertEquals(3L, listing.readLong());
		listing.readLong();
		assertEquals("inner/", listing.readUTF());
		assertEquals(0L, listing.readLong());
		listing.readLong();
		assertEquals(0, listing.available());
		// Only b.txt is counted as a client file, and the progress viewer receives exactly one
		// entry.
		assertEquals(1, request.getClientFileCount());
		assertEquals(1, viewed.size());
	}
	
	@Test
	void repliesAreReadIntoTheirTypes() throws Exception {
		File serverCopy = new File(dir, "server.bin");
		Files.write(serverCopy.toPath(), new byte[2500]);
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		// 2500 bytes at block size 1000 give three blocks of 1000, 1000 and 500 bytes, so the
		// third block's MD5 is the one compared.
		BlockChecksum[] sent = new ChecksumUtils().writeChecksums(blocks, serverCopy, 1000);
		
		// Type 3 is read as FileStatusResponse; the string fields are parsed into numbers, and the
		// frame's sync token 42 reaches getSyncToken.
		ServerResponse status = ServerResponse.read(reply(3, 5, 42L, blocks.toByteArray(),
				"status", "3", "size", "2500", "modified", "1700000000000", "signature", "abc", "blockSize", "1000"), null);
		FileStatusResponse fileStatus = assertInstanceOf(FileStatusResponse.class, status);
		assertEquals(3, fileStatus.getStatus());
		assertEquals(2500L, fileStatus.getSize());
		assertEquals(1700000000000L, fileStatus.getModified());
		assertEquals("abc", fileStatus.getSignature());
		assertEquals(1000, fileStatus.getBlockSize());
		assertEquals(42L, fileStatus.getSyncToken());
		assertEquals(3, fileStatus.getBlocks().length);
		assertArrayEquals(sent[2].md5, fileStatus.getBlocks()[2].md5);
		
		ErrorResponse error = assertInstanceOf(ErrorResponse.class, ServerResponse.read(reply(1, 5, 0L, new byte[0],
				"message", "PleaseRetry later", "severity", "2"), null));
		assertEquals("PleaseRetry later", error.getMessage());
		assertEquals(2, error.getSeverity());
		
		// An unknown reply type, here 99, gives null rather than an exception.
		assertNull(ServerResponse.read(reply(99, 5, 0L, new byte[0]), null));
	}
	
	/**
	 * Pairs alternate key and value, so callers pass an even number of strings; the count written
	 * is half their number.
	 */
	private static ByteArrayInputStream reply(int type, int jobNumber, long syncToken, byte[] payload, String... pairs) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeInt(type);
		out.writeInt(jobNumber);
		out.writeLong(syncToken);
		out.writeInt(pairs.length / 2);
		for (String value : pairs)
			out.writeUTF(value);
		out.write(payload);
		return new ByteArrayInputStream(body.toByteArray());
	}
}

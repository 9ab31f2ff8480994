package protocol;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import app.error.CodedException;
import logging.Logger2;

/**
 * A reply of the binary operation. The frame (DataInputStream, big-endian): int type, int job
 * number, long sync token, int field count, the fields as (readUTF name, readUTF value) pairs, then
 * the reply's payload up to the end of the body. read() returns the subclass for the type.
 */
public abstract class ServerResponse {
	
	int type;
	int jobNumber;
	long syncToken;
	private Map<String, String> fields;
	
	/**
	 * Reads one reply.
	 * 
	 * @param input - the reply body
	 * @param viewer - not used (no reply reports progress; the callers pass null)
	 * @return the reply, or null for a type the client does not know
	 * @throws CodedException on a malformed frame or field value
	 */
	public static ServerResponse read(InputStream input, Object viewer) throws IOException, CodedException {
		DataInputStream data = new DataInputStream(input);
		int type = data.readInt();
		int jobNumber = data.readInt();
		long syncToken = data.readLong();
		int fieldCount = data.readInt();
		// A negative count is rejected. A very large count reads until the body runs out and
		// throws EOFException.
		if (fieldCount < 0)
			throw new CodedException("Invalid field count in the server reply: " + fieldCount);
		Map<String, String> fields = new HashMap<String, String>();
		// Name is read before value, since arguments are evaluated left to right. A repeated name
		// keeps its last value.
		for (int i = 0; i < fieldCount; i++)
			fields.put(data.readUTF(), data.readUTF());
		
		// The frame and fields are read before the type is checked, so an unknown type returns
		// null with its payload unread.
		ServerResponse reply = forType(type);
		if (reply == null) {
			Logger2.log(30000, "ServerResponse", "Unknown reply type from the server: " + type);
			return null;
		}
		reply.type = type;
		reply.jobNumber = jobNumber;
		reply.syncToken = syncToken;
		reply.fields = fields;
		// readBody gets the same stream, positioned just after the fields.
		reply.readBody(data);
		return reply;
	}
	
	private static ServerResponse forType(int type) {
		switch (type) {
		case 1: return new ErrorResponse();
		case 3:
		case 21: return new FileStatusResponse();
		case 5: return new TextResponse();
		case 10: return new FolderResponse();
		case 14: return new PatchResponse();
		case 16: return new PollingRequest();
		case 19: return new ChecksumResponse();
		case 23: return new FileListResponse();
		case 28: return new DeletedFilesResponse();
		default: return null;
		}
	}
	
	/**
	 * Takes the values from the fields and reads the payload, if the type has one.
	 */
	abstract void readBody(DataInputStream input) throws IOException, CodedException;
	
	public int getType() {
		return type;
	}
	
	public int getJobNumber() {
		return jobNumber;
	}
	
	public long getSyncToken() {
		return syncToken;
	}
	
	final String getField(String name) {
		return fields.get(name);
	}
	
	final int getIntField(String name) throws CodedException {
		// The cast keeps the low 32 bits: 4,294,967,297 becomes 1.
		return (int) getLongField(name);
	}
	
	/**
	 * @return the number in the field, 0 when the field is missing
	 */
	final long getLongField(String name) throws CodedException {
		String value = fields.get(name);
		if (value == null)
			return 0L;
		try {
			// Trimmed, so " 42 " parses.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new CodedException("Invalid value of " + name + " in the server reply: " + value);
		}
	}
	
	/**
	 * Copies the rest of the body into a new temp file.
	 */
	static File copyToTempFile(InputStream input) throws IOException {
		// Made in the default temp folder; the caller deletes it.
		File file = File.createTempFile("reply", ".tmp");
		OutputStream output = new FileOutputStream(file);
		try {
			input.transferTo(output);
		} finally {
			// Closed even when the copy fails, but the partial file is kept.
			output.close();
		}
		return file;
	}
	
	/**
	 * Copies up to maxBytes from the current position of the file.
	 * 
	 * @return the number of bytes copied (less than maxBytes at the end of the file)
	 */
	public static long copyBytes(RandomAccessFile input, OutputStream output, int maxBytes) throws IOException {
		// Never more than 64 KiB and never empty: maxBytes 10 gives 10 bytes, and 0 or a negative
		// value gives 1, with no read.
		byte[] buffer = new byte[Math.min(Math.max(maxBytes, 1), 65536)];
		long copied = 0;
		while (copied < maxBytes) {
			// The last read stops at maxBytes: 100,000 reads 65,536 then 34,464.
			int count = input.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - copied));
			if (count == -1)
				break;
			output.write(buffer, 0, count);
			copied += count;
		}
		return copied;
	}
}

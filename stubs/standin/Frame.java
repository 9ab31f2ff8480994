// Stands in for the backup server, which is not available. Not part of the client.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request of the binary operation br, read without the client's protocol classes: the frame
 * (DataInputStream, big-endian: int request code, int job number, long sync token, int field count,
 * the fields as readUTF name / readUTF value pairs) and the payload, which is the rest of the body.
 * {@link Reply} writes the reply frame the same way, with the reply type in place of the code.
 */
final class Frame {

	final int code;
	final int jobNumber;
	final long syncToken;
	/**
	 * The payload: the bytes after the fields, up to the end of the body.
	 */
	final DataInputStream payload;
	private final Map<String, String> fields;

	private Frame(int code, int jobNumber, long syncToken, Map<String, String> fields, DataInputStream payload) {
		this.code = code;
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
		this.fields = fields;
		this.payload = payload;
	}

	static Frame read(InputStream body) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(body));
		int code = data.readInt();
		int jobNumber = data.readInt();
		long syncToken = data.readLong();
		int count = data.readInt();
		if (count < 0)
			throw new IOException("Invalid field count " + count);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < count; i++)
			fields.put(data.readUTF(), data.readUTF());
		return new Frame(code, jobNumber, syncToken, fields, data);
	}

	boolean has(String name) {
		return fields.containsKey(name);
	}

	/**
	 * @return the field's value, or null when the request left it out
	 */
	String get(String name) {
		return fields.get(name);
	}

	String get(String name, String defaultValue) {
		String value = fields.get(name);
		return value == null ? defaultValue : value;
	}

	long getLong(String name, long defaultValue) {
		String value = fields.get(name);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	int getInt(String name, int defaultValue) {
		return (int) getLong(name, defaultValue);
	}

	Map<String, String> getFields() {
		return Collections.unmodifiableMap(fields);
	}

	/**
	 * A reply frame: its type, job number, sync token, fields (numbers as decimal strings) and
	 * payload.
	 */
	static final class Reply {

		private final int type;
		private final int jobNumber;
		private final long syncToken;
		private final Map<String, String> fields = new LinkedHashMap<String, String>();
		private final ByteArrayOutputStream payload = new ByteArrayOutputStream();

		Reply(int type, int jobNumber, long syncToken) {
			this.type = type;
			this.jobNumber = jobNumber;
			this.syncToken = syncToken;
		}

		Reply set(String name, Object value) {
			fields.put(name, String.valueOf(value));
			return this;
		}

		/**
		 * @return where the reply's payload is written
		 */
		OutputStream payload() {
			return payload;
		}

		byte[] toBytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 + payload.size());
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeInt(type);
			data.writeInt(jobNumber);
			data.writeLong(syncToken);
			data.writeInt(fields.size());
			for (Map.Entry<String, String> field : fields.entrySet()) {
				data.writeUTF(field.getKey());
				data.writeUTF(field.getValue());
			}
			payload.writeTo(data);
			data.flush();
			return bytes.toByteArray();
		}
	}
}

package protocol;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the binary requests sent to {@code <server>/app?operation=br}. The frame is written with a
 * DataOutputStream (big-endian): int request code, int job number, long sync token, int field count,
 * the fields as (writeUTF name, writeUTF value) pairs, then the request's payload, if any, up to the
 * end of the body. A field whose value is null is left out.
 */
abstract class Request {
	
	int jobNumber;
	long syncToken;
	/**
	 * Fields go out in the order first set; setting a field again keeps its position.
	 */
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	
	Request(int jobNumber, long syncToken) {
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}
	
	abstract int getRequestCode();
	
	final void setField(String name, Object value) {
		// Null removes a field set earlier, so a setter can clear it.
		if (value == null)
			fields.remove(name);
		else
			fields.put(name, String.valueOf(value));
	}
	
	/**
	 * Writes the bytes that follow the fields. Requests whose payload the caller writes itself
	 * (after writeTo, on the same stream) keep this empty.
	 */
	void writePayload(DataOutputStream output) throws IOException {
	}
	
	/**
	 * Writes the frame and the payload. The stream is flushed but not closed, so a caller may
	 * write its own payload after it.
	 */
	public void writeTo(OutputStream output) throws IOException {
		DataOutputStream data = new DataOutputStream(output);
		writeFrame(data, getRequestCode(), jobNumber, syncToken, fields);
		writePayload(data);
		data.flush();
	}
	
	static void writeFrame(DataOutputStream data, int requestCode, int jobNumber, long syncToken, Map<String, String> fields) throws IOException {
		data.writeInt(requestCode);
		data.writeInt(jobNumber);
		data.writeLong(syncToken);
		// The count is taken from the map, so it always matches the pairs written.
		data.writeInt(fields.size());
		for (Map.Entry<String, String> field : fields.entrySet()) {
			data.writeUTF(field.getKey());
			// writeUTF takes at most 65535 encoded bytes per name or value; longer text throws.
			data.writeUTF(field.getValue());
		}
	}
	
	
	/**
	 * Path of the file below the top folder, with '/' separators; the file name when the file does
	 * not lie below the top folder, or there is none (a single file sent on its own).
	 */
	static String relativePath(File topFolder, File file) {
		if (topFolder == null)
			return file.getName();
		String topPath = topFolder.getAbsolutePath();
		// The separator is appended so "/a/bc" does not count as lying below "/a/b".
		String prefix = topPath.endsWith(File.separator) ? topPath : topPath + File.separator;
		String path = file.getAbsolutePath();
		// The strict length test sends the top folder itself under its plain name.
		if (path.length() > prefix.length() && path.startsWith(prefix))
			return path.substring(prefix.length()).replace(File.separatorChar, '/');
		return file.getName();
	}
}

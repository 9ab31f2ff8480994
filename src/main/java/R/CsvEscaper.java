/*
 * Escapes text for CSV by streaming it through TextEscaper into an in-memory writer, in a strict
 * or a lenient mode. Null input gives null.
 */
package R;

import java.io.IOException;
import java.io.StringWriter;

public final class CsvEscaper {
	private static final char[] specialChars = { ',', '\"', '\r', '\n' };
	
	public static String escapeCsv(final String str) {
		if (str == null) {
			return null;
		}
		try {
			// The buffer starts at one and a half times the input length. An empty string gives
			// capacity zero, which StringWriter accepts.
			final StringWriter writer = new StringWriter((int) (str.length() * 1.5));
			TextEscaper.INSTANCE.escape(writer, str);
			return writer.toString();
		} catch (IOException ioe) {
			// Write failures are rethrown unchecked, so callers need no IOException handling.
			throw new WrappedException(ioe);
		}
	}
	
	public static String escapeCsvLenient(final String str) {
		if (str == null) {
			return null;
		}
		try {
			final StringWriter writer = new StringWriter((int) (str.length() * 1.5));
			TextEscaper.INSTANCE.escapeLenient(writer, str);
			return writer.toString();
		} catch (IOException ioe) {
			throw new WrappedException(ioe);
		}
	}
}

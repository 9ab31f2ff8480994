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
			final StringWriter writer = new StringWriter((int) (str.length() * 1.5));
			final String s2 = str;
			if (s2 != null) {
				TextEscaper.INSTANCE.escape(writer, s2);
			}
			return writer.toString();
		} catch (IOException ioe) {
			throw new WrappedException(ioe);
		}
	}
	
	public static String escapeCsvLenient(final String str) {
		if (str == null) {
			return null;
		}
		try {
			final StringWriter writer = new StringWriter((int) (str.length() * 1.5));
			final String s = str;
			if (s != null) {
				TextEscaper.INSTANCE.escapeLenient(writer, s);
			}
			return writer.toString();
		} catch (IOException ioe) {
			throw new WrappedException(ioe);
		}
	}
}

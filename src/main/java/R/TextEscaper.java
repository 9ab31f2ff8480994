package R;

import java.io.IOException;
import java.io.Writer;

/**
 * CSV escaping: a value holding a separator, a quote or a line break is written in quotes, with its
 * quotes doubled. The lenient form lets commas and quotes pass and quotes only a line break.
 */
public final class TextEscaper {
	/**
	 * The single shared instance holds no state, so every caller can use it.
	 */
	public static final TextEscaper INSTANCE = new TextEscaper();
	
	private TextEscaper() {
	}
	
	public void escape(final Writer writer, final String str) throws IOException {
		write(writer, str, ",\"\r\n");
	}
	
	public void escapeLenient(final Writer writer, final String str) throws IOException {
		write(writer, str, "\r\n");
	}
	
	private static void write(final Writer writer, final String str, final String quoteWhen) throws IOException {
		boolean quote = false;
		// The scan stops at the first character that forces quoting.
		for (int i = 0; i < str.length() && !quote; i++) {
			quote = quoteWhen.indexOf(str.charAt(i)) >= 0;
		}
		if (!quote) {
			writer.write(str);
			return;
		}
		writer.write('"');
		// Quotes are doubled, so a"b becomes "a""b". In lenient mode a quote is doubled only when
		// a line break forces quoting.
		writer.write(str.replace("\"", "\"\""));
		writer.write('"');
	}
}

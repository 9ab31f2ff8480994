package protocol;

import java.io.DataInputStream;

/**
 * Reply 5: a text for the client (a notice, or the job settings when a job starts).
 */
public class TextResponse extends ServerResponse {
	
	private String text;
	
	TextResponse() {
	}
	
	/**
	 * Reads only the parsed field; nothing more is taken from input.
	 */
	@Override
	void readBody(DataInputStream input) {
		text = getField("text");
	}
	
	public String getText() {
		return text;
	}
}

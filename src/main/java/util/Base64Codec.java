package util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (standard alphabet, with padding) of bytes as characters, and back.
 */
public final class Base64Codec {
	
	private Base64Codec() {
	}
	
	public static char[] encode(byte[] data) {
		// Base64 output is ASCII only. Example: bytes 1, 2, 3 encode to "AQID".
		return new String(Base64.getEncoder().encode(data), StandardCharsets.US_ASCII).toCharArray();
	}
	
	/**
	 * @throws IllegalArgumentException when the text is not Base64
	 */
	public static byte[] decode(char[] text) {
		return Base64.getDecoder().decode(new String(text));
	}
}

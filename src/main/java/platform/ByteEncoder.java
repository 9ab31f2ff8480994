package platform;

/**
 * Byte and platform helpers.
 */
public final class ByteEncoder {
	
	private ByteEncoder() {
		
	}
	
	/**
	 * @return the 4 bytes of the value, big-endian (read back by ChecksumUtils.readInt)
	 */
	public static byte[] encodeInt(int value) {
		return new byte[] {
			(byte) (value >>> 24),
			(byte) (value >>> 16),
			(byte) (value >>> 8),
			(byte) value };
	}
	
	/**
	 * @return the 8 bytes of the value, big-endian (read back by ChecksumUtils.readLong)
	 */
	public static byte[] encodeLong(long value) {
		byte[] result = new byte[8];
		
		for (int i = 7; i >= 0; i--) {
			result[i] = (byte) value;
			value >>>= 8;
		}
		
		return result;
	}
}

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
	
	/**
	 * Reply of a form post whose body is read as a stream (HttpClient.post): the body and the
	 * connection's error stream, which is an empty stream when there is none.
	 */
	public static final class PostResult {
		
		private final java.io.InputStream inputStream;
		private final java.io.InputStream errorStream;
		
		public PostResult(java.io.InputStream inputStream, java.io.InputStream errorStream) {
			this.inputStream = inputStream;
			this.errorStream = errorStream;
		}
		
		public java.io.InputStream getInputStream() {
			return inputStream;
		}
		
		public java.io.InputStream getErrorStream() {
			return errorStream;
		}
	}
}

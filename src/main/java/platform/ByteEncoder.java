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
		// >>> shifts in zeros and the cast keeps the low 8 bits. For example, 0x01020304 gives {1,
		// 2, 3, 4}, and -1 gives four 0xFF bytes.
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
		
		// Fills from the last byte back, taking the low byte each round, so the highest byte lands
		// in result[0]. For example, 258 gives {0, 0, 0, 0, 0, 0, 1, 2}.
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
	
	/**
	 * @return the setter of Windows file attributes (no-op elsewhere)
	 */
	public static FileAttributes getFileAttributes() {
		return new FileAttributes();
	}
	
	public static filesystem.LinkChecker getLinkChecker() {
		return new filesystem.LinkChecker();
	}
	
	/**
	 * @return a setter that copies the owner (and, where the file system has POSIX groups, the
	 *         group) of the template file to the target
	 */
	public static fileio.OwnershipSetter getOwnershipSetter() {
		return (target, template) -> {
			// The owner is set before the group. If setting the owner throws, the group is left as
			// it was.
			java.nio.file.Files.setOwner(target.toPath(), java.nio.file.Files.getOwner(template.toPath()));
			java.nio.file.attribute.PosixFileAttributeView templateView = java.nio.file.Files.getFileAttributeView(template.toPath(),
					java.nio.file.attribute.PosixFileAttributeView.class);
			java.nio.file.attribute.PosixFileAttributeView targetView = java.nio.file.Files.getFileAttributeView(target.toPath(),
					java.nio.file.attribute.PosixFileAttributeView.class);
			// The views are null on file systems without POSIX attributes, so there only the owner
			// is copied.
			if (templateView != null && targetView != null)
				targetView.setGroup(templateView.readAttributes().group());
		};
	}
	
	/**
	 * @return the hardware address of the named network interface (or of the first one that has an
	 *         address) as upper-case hex digits, empty when there is none
	 */
	public static String normalizeNic(String interfaceName) {
		try {
			// A null or empty name starts with no interface, so the loop picks the first one that
			// has an address.
			java.net.NetworkInterface nic = (interfaceName == null || interfaceName.length() == 0) ? null : java.net.NetworkInterface.getByName(interfaceName);
			java.util.Enumeration<java.net.NetworkInterface> all = java.net.NetworkInterface.getNetworkInterfaces();
			// Also reached when the named interface is unknown (getByName gives null) or has no
			// address. If none has an address, the result is "".
			while ((nic == null || nic.getHardwareAddress() == null) && all != null && all.hasMoreElements())
				nic = all.nextElement();
			byte[] address = nic == null ? null : nic.getHardwareAddress();
			// Bytes become hex without separators, e.g. {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E} gives
			// "001A2B3C4D5E".
			return address == null ? "" : java.util.HexFormat.of().withUpperCase().formatHex(address);
		} catch (java.net.SocketException e) {
			return "";
		}
	}
	
	/**
	 * @return true for the client's own files kept in backed-up folders (the folder caches)
	 */
	public static boolean isInternalFile(String name) {
		// An exact, case-sensitive match on the bare name.
		return name.equals(".cache") || name.equals(".TWScache");
	}
}

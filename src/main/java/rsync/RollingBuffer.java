package rsync;

import app.error.MessageException;

/**
 * The bytes of the client file that ChecksumUtils.findMatches is trying to match: at most
 * blockSize bytes; push drops the oldest byte once the buffer is full.
 */
public final class RollingBuffer {
	
	private final byte[] data;
	
	// Index of the oldest byte in data.
	private int start = 0;
	
	private int size = 0;
	
	public RollingBuffer(int blockSize, byte[] firstBlock) throws MessageException {
		
		if (blockSize <= 0) {
			throw new MessageException("Invalid block size: " + blockSize);
		}
		
		// An empty first block is allowed; the buffer then starts with size 0.
		if (firstBlock == null || firstBlock.length > blockSize) {
			throw new MessageException("The first block must hold at most " + blockSize + " bytes.");
		}
		
		data = new byte[blockSize];
		System.arraycopy(firstBlock, 0, data, 0, firstBlock.length);
		size = firstBlock.length;
	}
	
	public int size() {
		return size;
	}
	
	// The bytes in the order they were pushed, oldest first.
	public byte[] toArray() {
		byte[] result = new byte[size];
		// Example: capacity 4, start 2, size 4 copies data[2..3], then data[0..1].
		int firstPart = Math.min(size, data.length - start);
		
		System.arraycopy(data, start, result, 0, firstPart);
		System.arraycopy(data, 0, result, firstPart, size - firstPart);
		
		return result;
	}
	
	public void clear() {
		start = 0;
		size = 0;
	}
	
	public void push(byte oneByte) {
		
		if (size < data.length) {
			data[(start + size) % data.length] = oneByte;
			size++;
		} else {
			// Full: the new byte overwrites the oldest one and start moves past it.
			data[start] = oneByte;
			start = (start + 1) % data.length;
		}
	}
}

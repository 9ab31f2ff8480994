package rsync;

/**
 * Adler-32 over a window of bytes that can be rolled one byte at a time.
 * <p>
 * update(byte[], int, int) sets the window to exactly the given bytes (it needs no reset()
 * first) and its value equals java.util.zip.Adler32 over them. update(byte) then drops the
 * oldest byte of the window and appends the new one, so value() is always the Adler-32 of the
 * last window-length bytes.
 */
public final class RollingAdler32 {
	
	private static final int MOD = 65521;
	
	private byte[] window = new byte[0];
	
	// Index of the oldest byte in window.
	private int oldest = 0;
	
	private int a = 1, b = 0;
	
	public RollingAdler32() {
		
	}
	
	public void reset() {
		window = new byte[0];
		oldest = 0;
		a = 1;
		b = 0;
	}
	
	public void update(byte[] data, int offset, int length) {
		window = new byte[length];
		System.arraycopy(data, offset, window, 0, length);
		oldest = 0;
		
		long sumA = 1, sumB = 0;
		
		for (int i = 0; i < length; i++) {
			sumA = (sumA + (data[offset + i] & 0xff)) % MOD;
			sumB = (sumB + sumA) % MOD;
		}
		
		a = (int) sumA;
		b = (int) sumB;
	}
	
	public void update(byte oneByte) {
		
		// An empty window, including one set by update with length 0, cannot roll.
		if (window.length == 0) {
			throw new IllegalStateException("No window to roll: call update(byte[], int, int) first.");
		}
		
		int out = window[oldest] & 0xff;
		int in = oneByte & 0xff;
		
		window[oldest] = oneByte;
		oldest = (oldest + 1) % window.length;
		
		// a' = a - out + in, b' = b - n * out + a' - 1 (all mod 65521)
		long newA = ((long) a - out + in) % MOD;
		
		if (newA < 0) {
			newA += MOD;
		}
		
		// n is reduced mod 65521 first, which leaves the result mod 65521 the same. Example with n
		// = 4, a = 10, b = 30, out 2, in 5: a' = 13, b' = 30 - 8 + 13 - 1 = 34.
		long newB = ((long) b - (long) (window.length % MOD) * out + newA - 1) % MOD;
		
		if (newB < 0) {
			newB += MOD;
		}
		
		a = (int) newA;
		b = (int) newB;
	}
	
	public int value() {
		// Example: the empty window, a = 1 and b = 0, gives 1.
		return (b << 16) | a;
	}
}

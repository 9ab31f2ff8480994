package protocol;

/**
 * Header of one chunk of a file sent in several requests; the caller writes the chunk's bytes
 * after it (raw, or a zip with the single entry "PDChunk.dat" when the compressed size is not 0).
 * The server joins the chunks after the last one.
 */
public class ChunkUploadRequest extends Request {
	
	/**
	 * Written as the first int of the frame; it tells the server that the body is a chunk.
	 */
	public static final int REQUEST_CODE = 8;
	
	/**
	 * Largest body sent in one request and the length of each chunk. The callers compute with
	 * int arithmetic (chunk size * 90), so it stays below 23,860,929.
	 */
	public static int maxChunkSize = 10 * 1024 * 1024;
	
	public ChunkUploadRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	/**
	 * @return the number of chunks of maxChunkSize needed for the given size
	 */
	public static int getChunkCount(long size) {
		// Rounds up, and the sum is long, so it cannot overflow. With 10 MiB chunks, 20,971,520
		// bytes give 2 chunks, one byte more gives 3, and 0 bytes give 0.
		return (int) ((size + maxChunkSize - 1) / maxChunkSize);
	}
	
	public void setSyncToken(long syncToken) {
		// Changes the token written into the frame by the next writeTo.
		this.syncToken = syncToken;
	}
	
	/**
	 * 4 whole file, 6 delta, 7 appended bytes.
	 */
	public void setProtocol(int protocol) {
		setField("protocol", protocol);
	}
	
	/**
	 * 1-based.
	 */
	public void setChunkNumber(int chunkNumber) {
		setField("chunk", chunkNumber);
	}
	
	public void setChunkSize(int chunkSize) {
		setField("chunkSize", chunkSize);
	}
	
	public void setTotalChunks(int totalChunks) {
		setField("totalChunks", totalChunks);
	}
	
	/**
	 * Length of the zipped chunk, or 0 when the raw bytes follow.
	 */
	public void setCompressedSize(int compressedSize) {
		setField("compressedSize", compressedSize);
	}
}

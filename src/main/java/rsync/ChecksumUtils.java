/*
 * Rebuilds one file from another in the manner of rsync by sending only blocks that differ. One
 * side cuts its file into fixed blocks and records an Adler-32 value and an MD5 digest per block
 * (writeChecksums, readChecksums). The other side indexes those records by Adler value
 * (buildHashMap), slides a window over its own file to find blocks it shares (findMatches,
 * tryMatch), and writes a delta of block copies and literal bytes (writeDeltaStream). The first
 * side replays that delta against its original file (patchFile, applyDelta). Match results live in
 * the shared BlockHash objects of the map, which resetHolders clears before the map is matched
 * again.
 */
package rsync;

import app.error.CodedException;
import app.error.MessageException;
import platform.ByteEncoder;
import app.listener.StringHandler;
import util.FileUtils;
import logging.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ChecksumUtils {

	/**
	 * Optional progress sink set through setMonitor; while it is null, findMatches reports nothing
	 * to it.
	 */
	private SyncMonitor monitor = null;
	
	/**
	 * Set by tryMatch once every holder with Adler value 0 is taken, so later windows whose value
	 * is 0 skip the lookup; findMatches clears it at the start of each run.
	 */
	private boolean adlerExhausted = false;

	public ChecksumUtils() {

	}

	/**
	 * Compares two digests byte by byte; arrays of different lengths are never equal.
	 */
	private static boolean arraysEqual(byte[] source, byte[] target) {

		if (source.length != target.length) {
			return false;
		}

		for (int i = 0; i < source.length; i++) {

			if (source[i] != target[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the block checksums without keeping the serialized form: the stream goes to a memory
	 * buffer sized at 20 bytes per block (a 4-byte Adler value and a 16-byte MD5), and that buffer
	 * is dropped.
	 */
	public final BlockChecksum[] checksumFile(File inputFile, int blockSizeInBytes) throws IOException {

		int  totalBlocks = blockCount(inputFile.length(), blockSizeInBytes);

		ByteArrayOutputStream memoryBuffer = new ByteArrayOutputStream(totalBlocks * 20);

		return writeChecksums(memoryBuffer, inputFile, blockSizeInBytes);
	}

	/**
	 * Writes the block count, then one record per block holding its Adler value and its 16-byte
	 * MD5; readChecksums reads this layout back in the same order.
	 */
	public final BlockChecksum[] writeChecksums(OutputStream output, 	File inputFile, 
		int blockSizeInBytes) throws IOException {

		// The count comes from the file length before reading, so the array holds one entry per
		// full block plus one for a partial tail; an empty file gives zero blocks and writes only
		// the count.
		int totalBlocks = blockCount(inputFile.length(), blockSizeInBytes);

		output.write(ByteEncoder.encodeInt(totalBlocks));

		BlockChecksum[] blocks = new BlockChecksum[totalBlocks];

		for (int i = 0; i < totalBlocks; i++) {
			
			blocks[i] = new BlockChecksum();
		}

		FileInputStream input = new FileInputStream(inputFile);

		byte[] oneBlock = new byte[blockSizeInBytes];

		RollingAdler32 adler = new RollingAdler32();

		MessageDigest md5 = null;

		try {

			md5 = MessageDigest.getInstance("MD5");

		} catch (NoSuchAlgorithmException e) {

			Logger2.log(30000, this, "MD5 algorithm was NOT found, which is weird.");
		}

		int bytesRead = 0, currentIndex = 0;

		try {

			// A read shorter than the block size is taken as the final block. The loop breaks
			// after it, so no later block can write past the array.
			while ((bytesRead = input.read(oneBlock)) != -1) {

				if (bytesRead < blockSizeInBytes) {

					// The short block is copied into an array of exactly bytesRead bytes because
					// md5.update below digests the whole array. Without the copy, stale bytes from
					// the previous block would enter the tail's digest.
					byte[] lastBlock = new byte[bytesRead];

					System.arraycopy(oneBlock, 0, lastBlock, 0, bytesRead);

					oneBlock = lastBlock;
				}

				// The Adler state is reset for each block, so every value covers that block alone.
				// Example with block size 1000 and a file of 2500 bytes: values for bytes 0-999,
				// 1000-1999 and 2000-2499.
				adler.reset();
				adler.update(oneBlock, 0, bytesRead);

				int oneAdler = adler.value();

				output.write(ByteEncoder.encodeInt(oneAdler));

				blocks[currentIndex].adler32 = oneAdler;

				md5.reset();
				md5.update(oneBlock);

				byte[] oneMd5 = md5.digest();

				output.write(oneMd5);

				// Copies the digest into the block's own md5 array rather than keeping the digest
				// array.
				System.arraycopy(oneMd5, 0, blocks[currentIndex].md5, 0, 16);

				currentIndex++;

				if (bytesRead < blockSizeInBytes) {
					
					break;
				}
			}

		} catch (final IOException e) {
			
			throw e;
		} finally {
		
			input.close();
		}

		return blocks;
	}

	/**
	 * Flattens every per-Adler list into one list and sorts it by BlockHash's natural ordering.
	 * The blockType argument does not take part in the result.
	 */
	public static List<BlockHash> collectHolders(Map<Integer, List<BlockHash>> hashedBlocks, byte blockType) {

		Iterator<List<BlockHash>> values = hashedBlocks.values().iterator();

		List<BlockHash> result = new ArrayList<BlockHash>(100);

		List<BlockHash> holders;

		while (values.hasNext()) {

			holders = values.next();

			for (int i = 0; i < holders.size(); i++) {
				
				result.add(holders.get(i));
			}
		}
		
		Collections.sort(result);
		
		return result;
	}

	/**
	 * Groups blocks by Adler value, since different blocks can share one. Each list keeps its
	 * BlockHash entries in block order, with the server index and that block's digest. Initial
	 * capacity is the block count under 100 blocks, otherwise 90% of it: 1000 blocks gives 900.
	 */
	public final Map<Integer, List<BlockHash>> buildHashMap(BlockChecksum[] blocks) {

		int totalBlocks = blocks.length;

		int ninetyPercentLength = totalBlocks < 100 ? totalBlocks : totalBlocks * 90 / 100;

		HashMap<Integer, List<BlockHash>> theMap = new HashMap<Integer, List<BlockHash>>(ninetyPercentLength);

		List<BlockHash> md5Holders = null;

		BlockHash oneHolder;

		for (int i = 0; i < totalBlocks; i++) {

			// Blocks with the same Adler value join the list already stored for it, so a
			// duplicated block yields one list with several holders.
			md5Holders = theMap.get(new Integer(blocks[i].adler32));

			oneHolder = new BlockHash();

			oneHolder.serverBlockIndex = i;

			oneHolder.md5Digest = blocks[i].md5;

			if (md5Holders == null) {

				md5Holders = new ArrayList<BlockHash>(10);

				theMap.put(new Integer(blocks[i].adler32),
					md5Holders);
			}

			md5Holders.add(oneHolder);
		}

		return theMap;
	}
	
	/**
	 * Picks a block size from the larger of the two files so that the block count stays near the
	 * limit in max.rsync.block.array.size (default 65000).
	 */
	public static int blockSizeFor(long sourceFileLength, long targetFileLength)
    {
        
        long maxSize = sourceFileLength > targetFileLength ? sourceFileLength : targetFileLength;
        
        int maxBlockArraySize = Integer.parseInt(System.getProperty("max.rsync.block.array.size", "65000"));
        
        // If the larger file is less than maxBlockArraySize * 1000 bytes then the block size is 1000.
        if (maxSize < (maxBlockArraySize * 1000))
        {
	        return 1000;    
	    }
        
        // Otherwise spread the larger file over maxBlockArraySize blocks.
        long blockSize = maxSize / maxBlockArraySize;
        return(int) blockSize;
    }
    
    /**
     * Walks the client-to-server mapping from the last client block backward and returns the
     * offset just past the latest mapped block with a recorded client position. Returns -1 if
     * there is none. writeDeltaStream sends the file's tail from this offset.
     */
    private long lastMatchedOffset(List<Integer> clientServerBlockMapping, List<BlockHash> holders)
    {
        int serverIndex;
        for (int i = (clientServerBlockMapping.size() - 1); i >= 0; i--)
        {
            // Negative entries are client blocks with no server match, so they carry no position.
            if (clientServerBlockMapping.get(i) < 0)
                continue;
                
            // The mapped server index also serves as a position in holders, so the list must be
            // ordered such that position i holds server block i.
            if ((serverIndex = clientServerBlockMapping.get(i)) < holders.size())
            {
                if (holders.get(serverIndex).clientFilePosition >= 0)
                {
                    // End offset of the block: a holder at position 4000 with length 1000 gives
                    // 5000.
                    return holders.get(serverIndex).clientFilePosition + holders.get(serverIndex).blockLength;
                }
            }
            else
            {
                Logger2.log(30000, this, "Server block index is greater than size of the holder array containing MD5AndIndexHolder objects.");
            }
        }
        
        return -1;
    }

	/**
	 * Rounds up so that a partial tail counts as a block: 2500 bytes in 1000-byte blocks gives 3,
	 * 2000 gives 2, 0 gives 0. blockSizeInBytes must be positive, since zero makes the modulo
	 * throw ArithmeticException.
	 */
	public static int blockCount(long fileLength, int blockSizeInBytes) {

		if (fileLength % blockSizeInBytes == 0) {

			return (int) (fileLength / blockSizeInBytes);

		} else {
			
			return (int) (fileLength / blockSizeInBytes) + 1;
		}
	}

	/**
	 * Parses the layout writeChecksums produces. It returns null instead of throwing when the data
	 * is short or unreadable, so callers must check for null.
	 */
	public final BlockChecksum[] readChecksums(InputStream input) {

		int blocksReadSoFar = 0;
		
		int totalBlocks = 0;

		try {

			// readInt yields -2000 when the stream ends within the count. That value is negative,
			// so an empty or truncated header is rejected by the check below.
			totalBlocks = readInt(input);

			if (totalBlocks < 0) {

				throw new CodedException("Invalid block count: " + totalBlocks);
			}

			List<BlockChecksum> checkSumBlocks = new ArrayList<BlockChecksum>();

			byte[] digest = new byte[16];
			
			int oneByte;
			
			for (int i = 0; i < totalBlocks ; i++) {

				BlockChecksum block = new BlockChecksum();

				// If the stream ends inside an Adler field the stored value is -2000. The digest
				// read that follows then finds end of stream and throws, so the partial block is
				// never added.
				block.adler32 = readInt(input);

				for (int j = 0; j < 16; j++) {

					if ( (oneByte = input.read()) == -1) {

						throw new CodedException("Expected to read md5 signature but data ended prematurely.");

					} else {

						digest[j] = (byte) oneByte;
					}
				}

				// One shared digest buffer is reused for every block, so each block's bytes are
				// copied into that block's own md5 array.
				System.arraycopy(digest, 0, block.md5, 0, 16);
				checkSumBlocks.add(block);
				blocksReadSoFar++;
			}

			return checkSumBlocks.toArray(new BlockChecksum[checkSumBlocks.size()]);

		} catch (CodedException e) {

			Logger2.log(40000, this, "Error occurred after reading " + blocksReadSoFar + " blocks. Total blocks " +  
				totalBlocks + ". " + e.getMessage(), e);
			
			return null;

		} catch (IOException e) {

			Logger2.log(40000, this, "Error occurred after reading " + blocksReadSoFar + " blocks. Total blocks " +  
					totalBlocks + ". " + e.getMessage(), e);
				
			return null;
		
		}
	}

	/**
	 * Rebuilds targetFile from fileToPatch and a delta file. The delta starts with an 8-byte
	 * timestamp, then commands for applyDelta. The target's modification time is set to that
	 * timestamp only after every stream is closed.
	 */
	public final void patchFile(	
		BlockChecksum[] blocks,
		int blockSize,
		File deltaFile,
		File fileToPatch,
		File targetFile) throws IOException {

		FileInputStream fInput = new FileInputStream(deltaFile);

		BufferedInputStream deltaInput = new BufferedInputStream(fInput);

		RandomAccessFile originalFileToPatch = null;

		FileOutputStream fOutput = null;

		BufferedOutputStream output = null;

		long lastModified = 0;

		try {

			originalFileToPatch = new RandomAccessFile(fileToPatch, "r");

			fOutput = new FileOutputStream(targetFile);

			output = new BufferedOutputStream(fOutput);

			// The timestamp is read before applyDelta, since writeDeltaStream writes it ahead of
			// every command.
			lastModified = readLong(deltaInput);

			applyDelta(	blockSize,deltaInput, originalFileToPatch,output,null);

		} catch (CodedException e) {
			
			Logger2.log(40000, this, e.getMessage(), e);

			// A truncated or corrupt delta leaves the target incomplete: the caller must not use it.
			throw new IOException(e.getMessage(), e);
		} finally {

			// Closes the delta and output streams and the original file in every case, including
			// the exception path, so none of them stays open.
			deltaInput.close();
			if (output != null)
				output.close();
			
			if (fOutput != null)
				fOutput.close();
			fInput.close();
			
			if (originalFileToPatch != null)
				originalFileToPatch.close();
		}
		
		targetFile.setLastModified(lastModified);
		
	}

	/**
	 * Replays delta commands until the stream ends. Each command is three ints (original block,
	 * new block, action) and a long data length, followed by that many literal bytes. Returns a
	 * running byte count.
	 */
	public final long applyDelta(
		int blockSize,
		InputStream input, 
		RandomAccessFile original, 
		OutputStream target, 
		StringHandler progressViewer) throws IOException, CodedException {
        
        int originalBlockNumber, newBlockNumber, insertionPoint;

        long totalBytesRead = 0, dataLength, filePosition;
                
        // readInt's -2000 marks end of stream. A command cut off in its first three ints ends the
        // loop quietly, while a cut in the length makes readLong throw.
        while ((originalBlockNumber = readInt(input)) != -2000)
        {
            newBlockNumber  = readInt(input);

            if (newBlockNumber == -2000)
                break;

            insertionPoint  = readInt(input);

            if (insertionPoint == -2000)
                break;

            dataLength      = readLong(input);
            
            totalBytesRead += dataLength + 12;
            
            Logger2.log(10000, "ChecksumUtils", "Original block number = " + originalBlockNumber + ", " +
                        "new block number = " + newBlockNumber + ", insertion point = " + insertionPoint + ", " +
                        "dataLength = " + dataLength);
                        
            switch (insertionPoint)
            {
                // Actions 1 and 2 first write the literal bytes that precede a block, then copy
                // one whole block of the original starting at newBlockNumber * blockSize.
                case 1: 
                case 2:
                    copyLiteral(input, target, dataLength);
                    
                    // A negative new block number means the command carries literal bytes only and
                    // copies no block.
                    if (newBlockNumber < 0)
                        break;
                            
                    // The product is taken as a long, so a large block number cannot wrap around
                    // int. Example: block 3 with block size 1000 seeks to byte 3000.
                    if ((filePosition = (long)newBlockNumber * blockSize) < 0)
                    {
                        Logger2.log(30000, this, "File position is invalid. "
                                + "Block number " + newBlockNumber + ", block size = " + blockSize);
                        
                        break;
                    }
    
                    original.seek(filePosition);
                    
                    // A block near the end of the original may be shorter than blockSize.
                    // copyFromOriginal stops at end of file, so only the bytes present are copied.
                    copyFromOriginal(original, target, blockSize);
                    
                    break;
                    
                // Action 3 appends literal bytes only; writeDeltaStream uses it for the file's
                // trailing data.
                case 3:
                    copyLiteral(input, target, dataLength);
                    
                    break;
                
                case 4:
                    // deleting block    
                    
                    break;
                    
                default:
                                        
            }
        }
        
        target.flush();
        
        return totalBytesRead;
    }

    /**
     * Copies exactly dataLength bytes from the delta to the target. A stream that ends early
     * throws, which patchFile turns into an IOException.
     */
    private static void copyLiteral(InputStream input, OutputStream target, long dataLength) throws IOException, CodedException
    {
        int oneDataByte;
        long i = 0;
        
        for (i = 0; i < dataLength; i++)
        {
            if ( (oneDataByte = input.read()) == -1)
            {
                if (dataLength == Long.MAX_VALUE)
                    // An open-ended literal simply ends with the input.
                    return;
                    
                throw new CodedException("The input file ended prematurely on the server's end. " + 
                        "Expected data length: " + dataLength + ", actual length: " + i);
            }

            target.write(oneDataByte);
        }
    }

	/**
	 * Copies up to bytesToRead bytes from the original's current position in 4096-byte chunks and
	 * returns how many were copied. A value of -1 copies to end of file.
	 */
	private long copyFromOriginal(RandomAccessFile original, 
		OutputStream target, 
		long bytesToRead) throws IOException
	{
		long totalReadFromOriginal = 0;

		byte[] buffer = new byte[4096];

		int bytesRead;

		if (bytesToRead != -1)
		{
			int byteLeftToRead;

			while (true)
			{
				// Figure out how many bytes we need to read
				if ((totalReadFromOriginal + 4096) < bytesToRead)
					byteLeftToRead = 4096;
				else
					byteLeftToRead = (int)(bytesToRead - totalReadFromOriginal);

				if (byteLeftToRead == 0)
					break;
				else if (byteLeftToRead < 0)
				{
					Logger2.log(30000, this, "Number of bytes left to read " +
						"is in negative. Total bytes needed to be read = , read so far = " +
						totalReadFromOriginal + ", byte left to be read = " + 
						byteLeftToRead);
				}

				// End of file before bytesToRead ends the copy, so the count returned can be
				// smaller than requested.
				if ((bytesRead  = original.read(buffer, 0, byteLeftToRead)) != -1)
				{
					target.write(buffer, 0, bytesRead);

					totalReadFromOriginal += bytesRead;
				}
				else
					break;
			}

			return totalReadFromOriginal;
		}

		while  ((bytesRead = original.read(buffer)) != -1)
		{
			target.write(buffer, 0, bytesRead);

			totalReadFromOriginal += bytesRead; 
		}

		return totalReadFromOriginal;
	}

	/**
	 * Reads four bytes as a big-endian int. End of stream returns -2000 instead of throwing, and
	 * applyDelta and readChecksums treat that value as end of data.
	 */
	public static int readInt(InputStream input) throws CodedException, 
			IOException {

		byte[] fourBytes = new byte[4];
		
		int oneByte;

		for (int i = 0; i < 4; i++) {

			if ( (oneByte = input.read()) == -1) {

				return -2000;
			}

			fourBytes[i] = (byte) oneByte;
		}

		// Big-endian
		return (0xff & fourBytes[0]) << 24 | (0xff & fourBytes[1]) << 16
				| (0xff & fourBytes[2]) << 8 | 0xff & fourBytes[3];
	}

    /**
     * Unlike readInt, end of stream throws here, so a cut-off length or timestamp is reported as
     * an error.
     */
    public static long readLong(InputStream input) throws CodedException, IOException
    {
        byte[] eightBytes = new byte[8];
        int oneByte;
        
        for (int i = 0; i < 8; i++)
        {
            if ( (oneByte = input.read()) == -1)
                throw new CodedException("EOF reached.");
                
            eightBytes[i] = (byte)oneByte;
        }
        
        // Big-endian
        return (long) (0xff & eightBytes[0]) << 56 | (long) (0xff & eightBytes[1]) << 48
                | (long) (0xff & eightBytes[2]) << 40 | (long) (0xff & eightBytes[3]) << 32
                | (long) (0xff & eightBytes[4]) << 24 | (long) (0xff & eightBytes[5]) << 16
                | (long) (0xff & eightBytes[6]) << 8 | 0xff & eightBytes[7];
    }

	/**
	 * Returns every holder to the unmatched state read by tryMatch, hasEmptySlot and
	 * createClientServerBlockMappings. Position -1, length 0 and client index -2 mark a holder as
	 * unassigned.
	 */
	public static void resetHolders(Map<Integer, List<BlockHash>> hashedBlocks) {

		Iterator<List<BlockHash>> values = hashedBlocks.values().iterator();

		List<BlockHash> holders;

		while (values.hasNext()) {

			holders = values.next();

			for (int i= 0; i < holders.size(); i++) {

				holders.get(i).matched = false;
				holders.get(i).clientFilePosition = -1;
				holders.get(i).blockLength = 0;
				holders.get(i).clientBlockIndex = -2;
			}
		}
	}

	/**
	 * Writes one text line per holder, in collectHolders order, with its server and client
	 * indexes, dangling bytes, client position, and a NOMATCH mark when it is not fully matched.
	 * Lines end in CRLF.
	 */
	public final void writeReport(Map<Integer, List<BlockHash>> hashedBlocks, 
		File targetFile) throws IOException {

		List<BlockHash> holders = collectHolders(hashedBlocks, 
			(byte) 3);

		FileOutputStream fOutput = new FileOutputStream(targetFile);

		BufferedOutputStream output = new BufferedOutputStream(fOutput);

		String data;

		byte[] NL = "\r\n".getBytes();

		for (int i = 0 ; i < holders.size(); i++) {

			data = "Server block index: " + holders.get(i).serverBlockIndex +
				" Client block index: " + holders.get(i).clientBlockIndex +
				" Dangling bytes: " + holders.get(i).danglingBytes + 
				", client file position: " + holders.get(i).clientFilePosition + 
				((holders.get(i).matched) ? "" : " NOMATCH");

			output.write(data.getBytes());

			output.write(NL);
		}

		output.close();
	}
    
    /**
     * Looks up the window's current Adler value. On a hit with a free holder it confirms with an
     * MD5 of the window and records where on the client the block sits. It then clears the buffer
     * so the next window starts after the matched bytes.
     */
    private boolean tryMatch(int blockSize,
        int completeBlockSize, 
        Map<Integer, List<BlockHash>> hashedBlocks, 
        RollingBuffer dataBuffer,
        RollingAdler32 adler,
        long endingByteLocationOnClient,
        long danglingBytes)
    {
        boolean matched = false;
        
        int currentAdler32;
        
        // Once all zero-value holders are taken, a zero value cannot match, so the map lookup is
        // skipped.
        if ( (currentAdler32 = adler.value()) == 0 && adlerExhausted)
            return false;
            
        List<BlockHash> holders;
        
        if ( (holders = hashedBlocks.get(new Integer(currentAdler32))) != null)
        {   
            // A free holder is one whose blockLength is still 0. Without one, the costly MD5 below
            // is skipped.
            boolean foundAnEmptySlot = hasEmptySlot(holders);
            
            if (currentAdler32 == 0 && adlerExhausted == false && foundAnEmptySlot == false)
            {
                adlerExhausted = true;
                
                Logger2.log(20000,"ChecksumUtils", "Adler zero has been exhausted. Holder size: " + 
                        holders.size());
            }
            
            if (foundAnEmptySlot == false)
                return false;
            
            byte[] md5Signature = FileUtils.computeMd5(dataBuffer.toArray());
            
            int serverBlockIndex;
            long startingByteLocationOnClient;
            
            for (int i = 0; i < holders.size(); i++)
            {
                // Holders already matched, or already claimed with bytes before them, are skipped,
                // so one server block pairs with at most one client position.
                if (holders.get(i).matched == true || holders.get(i).danglingBytes != 0)
                    continue;
                
                if (arraysEqual(md5Signature, holders.get(i).md5Digest))
                {
                    holders.get(i).danglingBytes = danglingBytes;
                    
                    // A match preceded by non-matching bytes stays unmatched. writeDeltaStream
                    // then sends those preceding bytes as literals ahead of the block copy.
                    if (danglingBytes > 0)
                        holders.get(i).matched = false;
                    else
                        holders.get(i).matched = true;
                        
                    serverBlockIndex = holders.get(i).serverBlockIndex;
                    
                    int clientBlockIndex;
                    
                    // For a full window the index is the block that ends at the window's last
                    // byte: block size 1000 and last byte 2999 give 3000/1000 - 1 = 2. For a
                    // shorter tail window the index is counted in full blocks: last byte 3449
                    // gives 3450/1000 = 3.
                    if (completeBlockSize != blockSize)
                        clientBlockIndex = (int)((endingByteLocationOnClient + 1) / completeBlockSize);
                    else
                        clientBlockIndex = (int)((endingByteLocationOnClient + 1) / blockSize) - 1;
                    
                    holders.get(i).clientBlockIndex = clientBlockIndex;
                    
                    // The window starts blockSize - 1 bytes before its last byte: last byte 2999
                    // and size 1000 give 2000. A negative result is clamped to 0.
                    if ((startingByteLocationOnClient = endingByteLocationOnClient - blockSize + 1) < 0)
                    {
                        startingByteLocationOnClient = 0;
                    }
                    
                    holders.get(i).clientFilePosition = startingByteLocationOnClient;
                    
                    holders.get(i).blockLength = blockSize;
                    
                    if (Logger2.isDebugEnabled("ChecksumUtils"))
                    	Logger2.log(10000, "ChecksumUtils", "Server Block: " + serverBlockIndex + ", " +
                                            "clientBlockIndex = " + clientBlockIndex + ", " +
                                            "startingByteLocationOnClient = " + startingByteLocationOnClient + ", " + 
                                            "blockLenght = " + blockSize);
                    
                    dataBuffer.clear();
                    
                    return true;
                }
            }
        }
            
        return matched;
    }
    
    // With smartMatch the matching is checked every MB and may be aborted by analyze().
    public final int findMatches(File inputFile,
				Map<Integer, List<BlockHash>> hashedBlocks, 
				int blockSize,
	            StatusViewer   statusViewer,
				int totalBlocksOnServer,
	            boolean skipLastBlock,
				boolean smartMatch) throws IOException 
	{
					    
		FileInputStream fStream = new FileInputStream(inputFile);

		BufferedInputStream inputStream = new BufferedInputStream(fStream);
		
		try {
		
	        int matchedCount = 0, percentBlockMatch = 0;

	        long endingByteIndexOnClientSide;
        
	        long lastDanglingUpdate = 0;
		
		    if (monitor != null)
		    {
		        monitor.setStartTime(System.currentTimeMillis());
		        monitor.setFile(inputFile);
		        monitor.setBlockSize(blockSize);
		        monitor.setTotalBlocksOnServer(totalBlocksOnServer);
		    }
		
			byte[] readingBuffer = new byte[blockSize];
		
			int bytesRead, oneByte;
        
	        long totalBytesReadFromInputFile = 0;
		
			// Fills the first window. A file shorter than one block returns 0 without trying any
			// match.
			for (int i = 0; i < blockSize; i++) 
			{
				if ( (oneByte = inputStream.read()) == -1) 
				{
					fStream.close();
				
					inputStream.close();
				
					return 0;
				}
			
				readingBuffer[i] = (byte)oneByte;
				totalBytesReadFromInputFile += 1;
			}
		
	        bytesRead = blockSize;
        
	        endingByteIndexOnClientSide = 0; 
        
	        endingByteIndexOnClientSide += bytesRead - 1;
        
			RollingBuffer dataBuffer;
        
			try {
		
		        dataBuffer = new RollingBuffer(blockSize, readingBuffer);
        
			} catch (MessageException e)
			{
				Logger2.log(1, this, e.getMessage(), e);
			
				inputStream.close();
				return 0;
			}
        
	        long danglingBytes = 0;
		
	        matchedCount = 0;
        
	        int dataBufferSize;
        
	        // The file holds at least one full block here, so this count is at least 1 and the
	        // percent below cannot divide by zero.
	        int totalBlocksOnClient = (int)(inputFile.length() / blockSize);
	        int currentBlock;
                
	        RollingAdler32 adler = new RollingAdler32();
        
	        adler.update(readingBuffer, 0, blockSize);
        
	        adlerExhausted = false;
        
			while (true) 
			{			
			    dataBufferSize = dataBuffer.size();
		    
			    // Matching is only tried while the window is full. After a match clears the
			    // buffer, it refills byte by byte before the next attempt.
			    if (dataBufferSize == blockSize)
			    {
			        int newPercent;
		        
			        if (statusViewer != null)
			        {
			            currentBlock = (int)(totalBytesReadFromInputFile / blockSize); 
		            
			            // Progress is reported only when the whole percent changes: block 37 of
			            // 200 gives 18%, reported once.
			            newPercent = (currentBlock * 100 / totalBlocksOnClient);
		            
			            if (newPercent != percentBlockMatch)
			            {
			                percentBlockMatch = newPercent;
		                
			                statusViewer.updateProgress(totalBlocksOnClient, currentBlock);
			            }
			        }
		        
	                // With skipLastBlock, stop once all but the last server block have matched.
	                if (skipLastBlock == true && matchedCount >= (totalBlocksOnServer - 1))
	                {   
	                    Logger2.log(10000, "ChecksumUtils", "Have to break after last block. MC = " + matchedCount + ", " + 
	                            "TB - 1 = " + totalBlocksOnServer);
                    
	                    break;
	                }
                
	                boolean matched = tryMatch(blockSize,
	                                blockSize,
	                                hashedBlocks,
	                                dataBuffer,
	                                adler,
	                                endingByteIndexOnClientSide,
	                                danglingBytes);
                                
	                if (matched)
	                {
	                    matchedCount++;
                    
	                    if (monitor != null)
	                    {
	                        monitor.setDanglingBytes(0L);
	                        monitor.setMatchedCount(matchedCount);
	                    }
                    
	                    danglingBytes = 0;
	                }
	                else
	                {
	                    // Each failed full window adds one byte to the run of non-matching data in
	                    // front of the next match.
	                    if (dataBufferSize >= blockSize) 
	                        danglingBytes += 1;
	                }
			    }
				
				// At end of file the bytes still in the buffer, shorter than a block, are tried as
				// the server's last partial block. Their own length is passed as the block size
				// and the full block size is passed separately.
				if ( (bytesRead = inputStream.read()) == -1) 
				{
					// End of file: try to match what is left in the buffer as the last block.
				
					if (dataBuffer.size() != 0)
					{
						adler.update(	dataBuffer.toArray(), 
								0,
								dataBuffer.toArray().length);
					
						boolean matched = tryMatch(dataBuffer.size(),
	                        blockSize,
	                        hashedBlocks,
	                        dataBuffer,
	                        adler,
	                        endingByteIndexOnClientSide,
	                        danglingBytes);
                        
	                    if (matched)
	                    {
	                        matchedCount++;
	                    }
					}
								
					break;
				}
			
		        oneByte = bytesRead;
				endingByteIndexOnClientSide += 1;
				totalBytesReadFromInputFile += 1;
					
				// Pushing the new byte and rolling the Adler value must happen together so that
				// the value keeps matching the window's contents.
				dataBuffer.push((byte)oneByte);
			
				adler.update((byte)oneByte);
			
				// The monitor is updated at most once every 5 seconds.
				if (monitor != null && lastDanglingUpdate < (System.currentTimeMillis() - 5000))
		        {
				    lastDanglingUpdate = System.currentTimeMillis();
			    
		            monitor.setDanglingBytes(danglingBytes);
		            monitor.setBytesRead(totalBytesReadFromInputFile);
		        }
		
		        // With smartMatch, analyze is consulted each time the byte count reaches a whole
		        // number of mebibytes (a multiple of 1048576). A result of 0 stops the scan with
		        // the matches found so far.
		        if ((smartMatch && ( (totalBytesReadFromInputFile % 1048576) == 0 /* (MB) */)) && 
		            analyze(inputFile, danglingBytes, blockSize, matchedCount, totalBlocksOnServer) == 0)
		        {
		            break;
		        }
			} // while
			
			return matchedCount;
		
		} finally {

			inputStream.close();
		}
	}

	// Returns 0 when block matching should be aborted, 1 to go on.
	private int analyze(File file,
		long danglingBytes,
		int blockSize,
		int matchedCount,
		int totalBlocksOnServer)
	{
		// With no server blocks there is nothing to match, so matching stops at once.
		if (totalBlocksOnServer == 0)
			return 0;

		// Files under 100 MiB, or runs with use.smart.rsync set to false, always continue.
		if (file.length() < 104857600L || System.getProperty("use.smart.rsync", "true").equals("false"))
			return 1;

		int percentMatchedSoFar = matchedCount * 100 / totalBlocksOnServer;

		long danglingPercent = danglingBytes * 100L / file.length();

		if (Logger2.isDebugEnabled(this))
			Logger2.log(10000, "ChecksumUtils", "TBOS: " + totalBlocksOnServer + ", MC: " + matchedCount + ", BS: " +
					blockSize + ", NDB: " + danglingBytes + ", PMSF: " + percentMatchedSoFar + ", DP: " +
					danglingPercent);

		int maxDiskThreshold = Integer.parseInt(System.getProperty("max.disk.threshold.smart.matching", "6000"));
		int maxDanglingThreshold = Integer.parseInt(System.getProperty("max.dangling.threshold.smart.matching", "50"));

		// Aborts when the current run of non-matching bytes exceeds a share of the file (default
		// 50%) or a size in MiB (default 6000). Example: a 200 MiB file with 120 MiB unmatched
		// gives 60%, which is above 50, so matching stops.
		if (danglingPercent > maxDanglingThreshold || danglingBytes > 1048576L * maxDiskThreshold)
		{
			Logger2.log(20000, this, "More than " + maxDanglingThreshold + "% or " + maxDiskThreshold +
					"MB of consecutive non-matching blocks found. Aborting block matching for " +
					file.getName() + ". DP = " + danglingPercent + ", NDB = " + danglingBytes);

			return 0;
		}
		else if (percentMatchedSoFar > 95 && danglingBytes > 1536L * 1048576)
		{
			Logger2.log(20000, this, "More than 95% of the client file matches with the server and more than 1.5GB of consecutive non-matching data found.Aborting block matching for " +
					file.getName());

			return 0;
		}

		return 1;
	}

	/**
	 * Writes the delta for inputFile into outputFile. The input file's own modification time is
	 * placed first, which patchFile later applies to the rebuilt file.
	 */
	public final void writeDeltaFile(File inputFile,
		File outputFile,
		Map<Integer, List<BlockHash>> hashedBlocks,
		List<BlockHash> holders,
		int blockSize, 
		OutputStream debug) throws IOException {

		FileOutputStream foStream = new FileOutputStream(outputFile, false);
		
		RandomAccessFile input = new RandomAccessFile(inputFile, "r");
		BufferedOutputStream output = new BufferedOutputStream(foStream);

		try {

			writeDeltaStream(	
					inputFile.lastModified(),
					input, 
					output, 
					holders,
					inputFile.length(),
					debug);
		
		} finally {

			input.close();
			
			output.close();
			
			foStream.close();
		}
	}

	/**
	 * Emits commands in client block order, then one final command for the bytes after the last
	 * matched block. Returns the bytes written, counting 20 header bytes per command plus its
	 * data, and leaving out the 8-byte date.
	 */
	public final long writeDeltaStream(long fileDate,
            RandomAccessFile input,
            OutputStream output,
            List<BlockHash> holders,
            long clientFileSize,
            OutputStream debug) throws IOException
        {
            long totalBytesSentToServer = 0;
            
            output.write(ByteEncoder.encodeLong(fileDate));
            
            List<Integer> clientServerBlockMapping = createClientServerBlockMappings(holders);
            
            int cBlock;
            long lastBlockStartingPoint;
            
            int blockNumber;
            
            long bytesReadFromLocalFile = 0, localFilePointer, currentFilePointerInClientFile, remainingBytesToRead;
            
            for (cBlock = 0; cBlock < clientServerBlockMapping.size(); cBlock++)
            {
                // Each mapping entry is the server block found at that client block. The entry is
                // also used as the position in holders, so holders must be ordered by server block
                // index.
                if ((blockNumber = clientServerBlockMapping.get(cBlock)) < 0)
                    // This is for the blocks that the server does not have.
                    continue;
                    
                if (holders.get(blockNumber).isExactMatch() == true)
                {
                    bytesReadFromLocalFile = holders.get(blockNumber).danglingBytes;

                    totalBytesSentToServer += writeBlockCommand(	input, 
                                                    output, 
                                                    holders.get(blockNumber).serverBlockIndex,
                                                    holders.get(blockNumber).serverBlockIndex,
                                                    2, // copy block itself
                                                    bytesReadFromLocalFile,
                                                    debug,
                                                    cBlock);
                }
                else if (holders.get(blockNumber).matched == true)
                {
                    if (holders.get(blockNumber).clientBlockIndex >= 0)
                    {
                        bytesReadFromLocalFile = holders.get(blockNumber).danglingBytes;
                        
                        totalBytesSentToServer += writeBlockCommand(	input, 
                            output, 
                            holders.get(blockNumber).serverBlockIndex,
                            blockNumber,
                            2, // copy the block itself
                            bytesReadFromLocalFile,
                            debug,
                            cBlock);
                    }
                    else 
                    {
                        Logger2.log(30000, this, "I should never come here " +
                                        "because this case is handled in the next 'else' below.");
                    }
				}
				else 
				{
					// Send the dangling bytes that precede the matched block.

					localFilePointer = holders.get(blockNumber).clientFilePosition - 
						holders.get(blockNumber).danglingBytes;

                    input.seek(localFilePointer);
                    
                    totalBytesSentToServer += writeBlockCommand(	input, 
                                    output, 
                                    holders.get(blockNumber).serverBlockIndex,
                                    blockNumber,
                                    2,
                                    holders.get(blockNumber).danglingBytes,
                                    debug,
                                    cBlock);
                }
            }
            
            // The tail starts after the latest matched block, or at byte 0 when nothing matched,
            // in which case the whole file is sent as literal data.
            if ((lastBlockStartingPoint = lastMatchedOffset(
						clientServerBlockMapping, holders)) == -1)
			{
				lastBlockStartingPoint = 0;
			}

			if (lastBlockStartingPoint < clientFileSize)
			{
				currentFilePointerInClientFile = lastBlockStartingPoint;
				remainingBytesToRead = clientFileSize - currentFilePointerInClientFile;

				input.seek(currentFilePointerInClientFile);

				// The tail command uses holders.size() as its original index and -1 as its block.
				// applyDelta's action 3 copies its bytes without looking at either index.
				totalBytesSentToServer += writeBlockCommand(	input, 
										output, 
										holders.size(),
										-1,
										3, // after
										remainingBytesToRead,
										debug,
										clientServerBlockMapping.size());
			}
            
            return totalBytesSentToServer;
    }
    
    /**
     * Writes one command header: three ints and a long, 20 bytes in all. It then copies
     * totalBytesOfDelta bytes from the input's current position. The return value counts the
     * header and the requested length even when fewer bytes were read.
     */
    private long writeBlockCommand(RandomAccessFile input,
                OutputStream output, 
                int originalServerBlockIndex,
                int modifiedServerBlockIndex,
                int insertionPosition, 
                long totalBytesOfDelta,
                OutputStream debug,
                int indexOnClient) throws IOException
        {
            // original block number
            output.write(ByteEncoder.encodeInt(originalServerBlockIndex));

            // modified block number
            output.write(ByteEncoder.encodeInt(modifiedServerBlockIndex));

            // insertion position
            output.write(ByteEncoder.encodeInt(insertionPosition));

            // Data length
            output.write(ByteEncoder.encodeLong(totalBytesOfDelta));
            
            if (debug != null)
            {
                // The debug line shows indexes counted from 1 and names each action: 1 before, 2
                // itself, 3 after, 4 delete.
                String buffer = "Index: " + (indexOnClient + 1) + ", Original block: " + (originalServerBlockIndex + 1) + ", modified " +
                        "block: " + (modifiedServerBlockIndex + 1) + ", action:" + 
						(insertionPosition == 1 ? "BEFORE" : 
							(insertionPosition == 2 ? "ITSELF" : 
								(insertionPosition == 3 ? "AFTER" : 
									(insertionPosition == 4 ? "DELETE" : "ERROR")))) + 
									", totalBytesToRead: " + totalBytesOfDelta + "\r\n";
                                    
                debug.write(buffer.getBytes());
            }
            
            // Now write the data
            long bytesReadFromLocalFile, totalBytesRead = 0;
            
            byte[] buffer = new byte[4096];
            
            int byteLeftToRead;
            
            while (true)
            {
                // Figure out how many bytes we need to read
                if ((totalBytesRead + 4096) < totalBytesOfDelta)
                    byteLeftToRead = 4096;
                else
                    byteLeftToRead = (int)(totalBytesOfDelta - totalBytesRead);
                    
                if (byteLeftToRead == 0)
                    break;
                else if (byteLeftToRead < 0)
                {
                    Logger2.log(30000, this, "Number of bytes left to read " +
                        "is in negative. Total bytes needed to be read = , read so far = " +
                        totalBytesRead + ", byte left to be read = " + 
                        byteLeftToRead);
                }
                
                if ( (bytesReadFromLocalFile = input.read(buffer, 0, byteLeftToRead)) != -1)
                {
                    output.write(buffer, 0, (int)bytesReadFromLocalFile);
                    
                    totalBytesRead += bytesReadFromLocalFile;
                }
                else
                    break;
            }
            
            if (totalBytesRead != totalBytesOfDelta)
            {
                Logger2.log(30000, this, "Unable to read entire block of data. " +
                        "Wanted to read " + totalBytesOfDelta + ", actually read " + 
                        totalBytesRead);
					}
            
            return (totalBytesOfDelta + 20);
    }
    
    /**
     * Builds a list indexed by client block, holding the matched server block index or -1. It
     * starts with one -1 per holder and grows when a client index lies beyond its end.
     */
    private List<Integer> createClientServerBlockMappings(List<BlockHash> holders)
    {
        List<Integer> mappedNumbers = new ArrayList<Integer>(holders.size());
        
        for (int i = 0; i < holders.size(); i++)
            mappedNumbers.add(new Integer(-1));
            
        int serverIndex, clientIndex, missingEntries, added;
        
        for (int i = 0; i < holders.size(); i++)
        {
            if ((clientIndex = holders.get(i).clientBlockIndex) >= 0)
            {
                serverIndex = holders.get(i).serverBlockIndex;
            }
            else
            {
                serverIndex = -1;
            }
            
            if (holders.get(i).clientBlockIndex >= mappedNumbers.size())
            {
                // Pads the list with -1 up to the client index and puts the server index in that
                // last slot. Example: size 3 and client index 5 add -1 at positions 3 and 4 and
                // the server index at 5.
                missingEntries = holders.get(i).clientBlockIndex - mappedNumbers.size() + 1;
                
                for (added = 0; added < missingEntries; added++)
                {
                    if (mappedNumbers.size() == holders.get(i).clientBlockIndex)
                    {
                        mappedNumbers.add(new Integer(holders.get(i).serverBlockIndex));
                    }
                    else
                        mappedNumbers.add(new Integer(-1));
                }
                    
                Logger2.log(10000, "ChecksumUtils", "The new file on the client is much larger " + 
                            "than the server. clientBlockIndex = " + holders.get(i).clientBlockIndex + 
                            " and size = " + holders.size());
            }
            else
            {   
                // Holders with no client block (index -2 after a reset) leave the list as it is.
                if (holders.get(i).clientBlockIndex >= 0)
                    mappedNumbers.set(holders.get(i).clientBlockIndex, new Integer(holders.get(i).serverBlockIndex));
                    
                if (clientIndex >= 0)
                {
                    if ( mappedNumbers.get(clientIndex) != serverIndex)
                        Logger2.log(30000, this, "ALARM, ALARM, ALARM... Inside createClientServerBlockMappings" +
                                " method.");
                }
            }
        }
        
        return mappedNumbers;
    }
    
	/**
	 * A holder with blockLength 0 has never been assigned by tryMatch since the last reset.
	 */
	private static boolean hasEmptySlot(List<BlockHash> holders) 
	{
		for (int i = 0; i < holders.size(); i++) 
		{
			if (holders.get(i).blockLength == 0)
				return true;
		}

		return false;
	}

	/**
	 * Attaches the monitor that findMatches updates; passing null turns reporting off.
	 */
	public final void setMonitor(SyncMonitor theMonitor)
	{
	    monitor = theMonitor;
	}
    
}

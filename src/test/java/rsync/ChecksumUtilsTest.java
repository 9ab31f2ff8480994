package rsync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.error.CodedException;
import platform.ByteEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumUtilsTest {
	
	@TempDir
	File dir;
	
	// The local delta sync of ConsoleClient.syncFile: checksums of the target, block matching on
	// the source, delta file, patch of the target into a new file.
	@Test
	void deltaRebuildsTheSourceFromTheTarget() throws Exception {
		// The fixed seed makes the data, and so the delta size, repeatable.
		Random random = new Random(42);
		byte[] target = new byte[200_555];
		random.nextBytes(target);
		
		ByteArrayOutputStream changed = new ByteArrayOutputStream();
		// The changes are: bytes 10 000 to 10 049 replaced, 300 bytes inserted at 70 500, and
		// bytes 140 000 to 141 233 removed. The source ends up 199 621 bytes long against the
		// target's 200 555.
		changed.write(target, 0, 10_000);
		byte[] replaced = new byte[50];
		random.nextBytes(replaced);
		changed.write(replaced);
		changed.write(target, 10_050, 70_500 - 10_050);
		byte[] inserted = new byte[300];
		random.nextBytes(inserted);
		changed.write(inserted);
		changed.write(target, 70_500, 140_000 - 70_500);
		// 1234 bytes removed
		changed.write(target, 141_234, target.length - 141_234);
		byte[] source = changed.toByteArray();
		
		File sourceFile = new File(dir, "source.bin");
		File targetFile = new File(dir, "target.bin");
		File deltaFile = new File(dir, "delta.bin");
		File tempFile = new File(dir, "rebuilt.tmp");
		Files.write(sourceFile.toPath(), source);
		Files.write(targetFile.toPath(), target);
		
		ChecksumUtils csUtils = new ChecksumUtils();
		// The block size comes from both lengths. patchFile must be given the same size and the
		// same target checksums that the delta was built against.
		int blockSize = ChecksumUtils.blockSizeFor(sourceFile.length(), targetFile.length());
		BlockChecksum[] md5Info = csUtils.checksumFile(targetFile, blockSize);
		Map<Integer, List<BlockHash>> hMap = csUtils.buildHashMap(md5Info);
		List<BlockHash> fullBlocks = ChecksumUtils.collectHolders(hMap, (byte) 3);
		csUtils.findMatches(sourceFile, hMap, blockSize, null, md5Info.length, false, true);
		csUtils.writeDeltaFile(sourceFile, deltaFile, hMap, fullBlocks, blockSize, null);
		csUtils.patchFile(md5Info, blockSize, deltaFile, targetFile, tempFile);
		
		assertArrayEquals(source, Files.readAllBytes(tempFile.toPath()));
		// The unchanged blocks were found, so the delta carries only the changes.
		assertTrue(deltaFile.length() < 10_000, "delta size " + deltaFile.length());
		
		// A delta cut in its date or in its last command must not pass for a good patch.
		byte[] delta = Files.readAllBytes(deltaFile.toPath());
		// A cut at 4 leaves only half of the delta's leading long, and length - 1 drops the last
		// byte.
		for (int cut : new int[] {4, delta.length - 1}) {
			Files.write(deltaFile.toPath(), Arrays.copyOf(delta, cut));
			assertThrows(IOException.class, () -> csUtils.patchFile(md5Info, blockSize, deltaFile, targetFile, tempFile), "cut at " + cut);
		}
	}
	
	// A delta that ends inside a command header stops: it either throws or ends after the
	// commands before the cut, and writes nothing of the cut command.
	@Test
	void deltaCutInsideACommandHeaderStops() throws Exception {
		File originalFile = new File(dir, "original.bin");
		// At block size 4 this original has two blocks, "ABCD" and "EFGH".
		Files.write(originalFile.toPath(), "ABCDEFGH".getBytes("US-ASCII"));
		
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		// The command layout is three ints, then the literal's length as a long, then the literal.
		writeCommand(first, 0, 1, 2, "xy");
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		writeCommand(second, 2, -1, 3, "end");
		// The header before the literal is 4 + 4 + 4 + 8 = 20 bytes, so every cut from 1 to 19
		// ends inside it.
		byte[] secondHeader = second.toByteArray();
		
		for (int cut = 1; cut < 20; cut++) {
			ByteArrayOutputStream delta = new ByteArrayOutputStream();
			delta.write(first.toByteArray());
			delta.write(secondHeader, 0, cut);
			ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
			
			try (RandomAccessFile original = new RandomAccessFile(originalFile, "r")) {
				new ChecksumUtils().applyDelta(4, new ByteArrayInputStream(delta.toByteArray()), original, rebuilt, null);
				// When no error is thrown, the output must be exactly the first command's: the
				// literal "xy" and then block 1.
				assertArrayEquals("xyEFGH".getBytes("US-ASCII"), rebuilt.toByteArray(), "cut at header byte " + cut);
			} catch (CodedException | IOException e) {
				// stopping with an error is fine too
			}
		}
	}
	
	private static void writeCommand(ByteArrayOutputStream out, int originalBlock, int newBlock, int insertion, String literal) throws IOException {
		byte[] data = literal.getBytes("US-ASCII");
		out.write(ByteEncoder.encodeInt(originalBlock));
		out.write(ByteEncoder.encodeInt(newBlock));
		out.write(ByteEncoder.encodeInt(insertion));
		out.write(ByteEncoder.encodeLong(data.length));
		out.write(data);
	}
}

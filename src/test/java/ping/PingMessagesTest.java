/*
 * Checks the text forms used by the ping code: FileInfo's serialized line, which must survive its
 * own parser unchanged and reject malformed lines, and PingData's XML, written for the client and
 * parsed from the server's reply.
 */
package ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.error.MessageException;
import data.Profile;

class PingMessagesTest {

	@Test
	void fileInfoRoundTrip(@TempDir Path dir) throws Exception {
		// The '|' in the name checks that a path holding the field separator still round-trips;
		// 2048 zero bytes give the "2 KB" size text.
		File file = Files.write(dir.resolve("a|b.txt"), new byte[2048]).toFile();
		FileInfo info = new FileInfo(file);
		FileInfo copy = new FileInfo(info.serialize());
		assertEquals(info.serialize(), copy.serialize());
		assertEquals(file.getAbsolutePath(), copy.getPath());
		assertTrue(copy.toString().endsWith("2 KB  " + file.getAbsolutePath()), copy.toString());
		assertTrue(new FileInfo(dir.toFile()).toString().contains("<DIR>"));
	}

	@Test
	void fileInfoRefusesBadText() {
		// Each line breaks one rule: one field fewer than the others, a non-number in the second
		// field, and 2 rather than 1 in the first.
		assertThrows(MessageException.class, () -> new FileInfo("1|12|34|0"));
		assertThrows(MessageException.class, () -> new FileInfo("1|x|34|0|/a"));
		assertThrows(MessageException.class, () -> new FileInfo("2|12|34|0|/a"));
	}

	@Test
	void pingDataWritesTheClientAndReadsTheReply() {
		PingData ping = new PingData();
		ping.setHostName("host1");
		ping.setPingId(77);
		ping.setManagedDataResult("done");
		ping.setTempPathOnClient("/tmp");
		ping.addProfile(new Profile(1000L, 2000L, "daily", "localhost", "demo"));
		String xml = ping.toXml();
		assertTrue(xml.contains("<hostName>host1</hostName>"), xml);
		assertTrue(xml.contains("<pingId>77</pingId>"), xml);
		assertTrue(xml.contains("<profileName>daily</profileName>"), xml);
		assertTrue(xml.contains("<nextRun>2000</nextRun>"), xml);

		PingData reply = new PingData();
		// The leading newline shows that parse accepts text before the root element; "not xml"
		// must give false rather than throw.
		assertTrue(reply.parse("\n<PingDataS2C><returnCodeS2C>3</returnCodeS2C><payload>run</payload><pingId>77</pingId></PingDataS2C>"));
		assertEquals(3, reply.getReturnCode());
		assertEquals("run", reply.getPayload());
		assertFalse(reply.parse("not xml"));
	}
}

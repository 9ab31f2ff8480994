package examples;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import data.Profile;
import ping.FileInfo;
import ping.PingData;

/**
 * The ping messages: the PingData XML a client sends and the server's reply it parses, and the
 * FileInfo text line of a file (serialize, parse back, and the listing line of toString).
 */
public final class PingExample {

	public static void main(String[] args) throws Exception {
		// Log lines: warnings and errors only
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		PingData ping = new PingData();
		ping.setHostName("host1");
		ping.setBuildNumber(900);
		ping.setPingId(7);
		// Both times are one hour (3 600 000 ms) either side of now. The test shows that the
		// second one is written as nextRun.
		ping.addProfile(new Profile(System.currentTimeMillis() - 3600000L, System.currentTimeMillis() + 3600000L, "docs", "localhost", "user@demo.example"));
		System.out.println("== PingData.toXml()");
		System.out.println(ping.toXml());

		PingData reply = new PingData();
		// This is the reply root as parse reads it. parse returns whether the text was read, and
		// the test shows false for text that is not XML.
		String replyXml = "<PingDataS2C><returnCodeS2C>1</returnCodeS2C><payload>hello</payload><pingId>7</pingId></PingDataS2C>";
		System.out.println("== PingData.parse(" + replyXml + ")");
		System.out.println("parsed " + reply.parse(replyXml) + ": return code " + reply.getReturnCode() + ", payload " + reply.getPayload());

		// With no argument, the path is relative to the working directory.
		File file = new File(args.length > 0 ? args[0] : "pom.xml");
		String line = new FileInfo(file).serialize();
		System.out.println("== FileInfo(" + file + ").serialize()");
		System.out.println(line);
		// The String constructor parses the serialized line back, and the path survives the round
		// trip.
		FileInfo parsed = new FileInfo(line);
		System.out.println("== new FileInfo(line): path " + parsed.getPath() + "; toString():");
		System.out.println(parsed);
	}
}

package net;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import app.listener.SocketHandler;
import logging.Logger2;
import ping.FileInfo;
import util.FileUtils2;

/**
 * One text session on an accepted socket: opens the socket's reader and stream and hands them to
 * the subclass's command loop. Offers the commands every session has: garbage collection, the
 * environment (system properties), written to the session or to a temporary file, and folder
 * listings. Lines end with CRLF.
 */
public abstract class ServerConnectionHandler implements SocketHandler {

	private static final String NL = "\r\n";

	/** Ends the command loop; set when the session is closed. */
	protected volatile boolean stopRequested = false;

	private final Socket socket;

	public ServerConnectionHandler(Socket socket) {
		this.socket = socket;
	}

	protected abstract void writeStatus(OutputStream out);

	protected abstract void writeHelp(OutputStream out);

	protected abstract void runCommandLoop(BufferedReader in, OutputStream out);

	@Override
	public void run() {
		try {
			// Reads with the platform's default charset, the same one write uses for the replies.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			Logger2.log(20000, this, "Status session opened from " + getRemoteAddress());
			runCommandLoop(in, out);
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to open the session from " + getRemoteAddress() + ". " + e.getMessage());
		} finally {
			// The socket is closed however the command loop ends. Closing a socket that
			// closeSession already closed has no effect.
			try {
				socket.close();
			} catch (IOException e) {
				Logger2.log(10000, this, "Unable to close the socket. " + e.getMessage());
			}
		}
	}

	/**
	 * Ends the session: stops the command loop and closes the reader, the stream and the socket.
	 */
	public void closeSession(BufferedReader in, OutputStream out) {
		// Set first, so the command loop sees the stop even if a close below fails.
		stopRequested = true;
		try {
			// A failing close skips the later ones here; run's finally still closes the socket.
			in.close();
			out.close();
			socket.close();
		} catch (IOException e) {
			Logger2.log(10000, this, "Unable to close the session. " + e.getMessage());
		}
		Logger2.log(20000, this, "Status session closed for " + getRemoteAddress());
	}

	/**
	 * Runs the garbage collector and writes the free memory before and after.
	 */
	public void runGarbageCollector(OutputStream out) {
		// Read before the collection; the after-value is read while the reply is built.
		String before = FileUtils2.freeMemory();
		System.gc();
		write(out, "Garbage collector finished. Free memory before: " + before + ", after: " + FileUtils2.freeMemory() + NL);
	}

	public String getRemoteAddress() {
		return String.valueOf(socket.getRemoteSocketAddress());
	}

	/**
	 * Writes the environment to a new file in the temp folder and tells its path.
	 */
	public void writeEnvToTmp(OutputStream out) {
		try {
			// Each call makes a new uniquely named env*.txt file, and nothing here deletes it.
			File file = File.createTempFile("env", ".txt");
			// The empty filter matches every property name.
			Files.write(file.toPath(), buildEnv("").getBytes(StandardCharsets.UTF_8));
			write(out, "Environment written to " + file.getAbsolutePath() + NL);
		} catch (IOException e) {
			write(out, "Unable to write the environment to the temp folder. " + e.getMessage() + NL);
		}
	}

	/**
	 * Command "dir &lt;path&gt;": one line per entry of the folder (ping.FileInfo text), sorted by
	 * name, or the line of the file itself.
	 */
	public void writeDirListing(OutputStream out, String cmdLine) {
		// Drops the first four characters ("dir "). A line shorter than four characters throws
		// StringIndexOutOfBoundsException. An empty path becomes File(""), which does not exist,
		// so it gets "Invalid path.".
		File target = new File(cmdLine.substring(4).trim());
		if (!target.exists()) {
			write(out, "Invalid path." + NL);
			return;
		}
		// listFiles gives null when the folder cannot be read; an empty folder gives an empty
		// array and "Total entries: 0".
		File[] entries = target.isDirectory() ? target.listFiles() : new File[] { target };
		if (entries == null) {
			write(out, "Unable to list " + target.getAbsolutePath() + NL);
			return;
		}
		// Sorted by path name; File's ordering follows the platform's case rules.
		Arrays.sort(entries);
		StringBuilder sb = new StringBuilder();
		for (File entry : entries) {
			sb.append(new FileInfo(entry).toString()).append(NL);
		}
		sb.append("Total entries: ").append(entries.length).append(NL);
		write(out, sb.toString());
	}

	/**
	 * Command "env [text]": the system properties sorted by name, only those whose name contains
	 * the text (ignoring case) when one follows the command.
	 */
	public void writeEnv(OutputStream out, String cmdLine) {
		// Drops "env". The bare command leaves an empty filter and so lists every property.
		write(out, buildEnv(cmdLine.substring(3).trim()));
	}

	private static String buildEnv(String filter) {
		Properties props = System.getProperties();
		// The TreeMap sorts names case-sensitively, so upper-case names come before lower-case
		// ones.
		Map<String, String> sorted = new TreeMap<String, String>();
		for (String name : props.stringPropertyNames()) {
			if (name.toLowerCase().contains(filter.toLowerCase())) {
				sorted.put(name, props.getProperty(name));
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append(NL);
		}
		return sb.toString();
	}

	private void write(OutputStream out, String text) {
		try {
			// Uses the default charset. A failed write is only logged, and the session goes on.
			out.write(text.getBytes());
			out.flush();
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to write to the status client. " + e.getMessage());
		}
	}
}

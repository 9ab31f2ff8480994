/*
 * Starts the whole client service once for the class and stops it after all tests. startService
 * writes a ClientConfig.xml with two free ports, clears the ClientConfig singleton so that file is
 * read, starts Loader on its own thread and waits until the job monitor answers a datagram. Tests
 * then use the status console over TCP and the job monitor over UDP, and read the log; stopService
 * waits for the service threads, detaches the log appenders and checks the monitor port is free
 * again.
 */
package com.velronia.syncrify.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.JobMessage;

import monitor.JobMessenger;

/**
 * The service started through Loader on free ports (a ClientConfig.xml of its own, read afresh):
 * its log, the status console over a socket, the job monitor over UDP, and stop.
 */
class ServiceTest {
	@TempDir
	static Path home;
	static Thread service;
	static int statusPort;
	static int monitorPort;

	/**
	 * Clears ClientConfig's private static instance by reflection so the next use reads
	 * ClientConfig.xml anew; done before start and after stop so other test classes in the JVM do
	 * not keep this class's ports.
	 */
	static void resetConfig() throws Exception {
		Field instance = ClientConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@BeforeAll
	static void startService() throws Exception {
		System.setProperty("syncrify.custom.home", home.toString());
		// Both sockets are closed before the service starts; only their port numbers are kept.
		try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
			statusPort = tcp.getLocalPort();
			monitorPort = udp.getLocalPort();
		}
		Properties config = new Properties();
		config.setProperty("statusServerPort", String.valueOf(statusPort));
		config.setProperty("jobMonitoringPort", String.valueOf(monitorPort));
		try (OutputStream out = Files.newOutputStream(home.resolve("ClientConfig.xml"))) {
			config.storeToXML(out, null);
		}
		resetConfig();
		service = new Thread(() -> Loader.start(new String[0]));
		service.start();
		// Up to 100 tries 100 ms apart, each also waiting up to a second for a reply; the loop
		// ends at the first answer, and the tests still run if none comes.
		for (int i = 0; i < 100 && ask("5|0|0|-") == null; i++)
			Thread.sleep(100);
	}

	@AfterAll
	static void stopService() throws Exception {
		Loader.stop(new String[0]);
		// join with a timeout does not fail by itself; the isAlive assertion below does.
		service.join(5000);
		// Worker and job monitor threads are found by name and each given up to 5 seconds to end.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("ServiceTasksWorker") || t.getName().equals("ClientJobMonitorThread"))
				t.join(5000);
		// Removes and closes each RollingFileAppender on the root logger so later code in this JVM
		// no longer writes to this class's log file.
		for (Object appender : Collections.list(Logger.getRootLogger().getAllAppenders()))
			if (appender instanceof RollingFileAppender) {
				Logger.getRootLogger().removeAppender((RollingFileAppender) appender);
				((RollingFileAppender) appender).close();
			}
		resetConfig();
		assertFalse(service.isAlive());
		// The job monitor has ended and let its port go
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ClientJobMonitorThread")));
		// Binding the monitor port again throws if it is still held, so this line is the check.
		new DatagramSocket(monitorPort).close();
	}

	/** One datagram to the job monitor; its answer, or null when none comes. */
	static String ask(String request) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(1000);
			// The length passed is the string's char count, which equals its byte count for the
			// ASCII requests used here.
			socket.send(new DatagramPacket(request.getBytes(), request.length(), InetAddress.getLoopbackAddress(), monitorPort));
			// A reply longer than 512 bytes is cut to the buffer.
			DatagramPacket reply = new DatagramPacket(new byte[512], 512);
			socket.receive(reply);
			return new String(reply.getData(), 0, reply.getLength());
		} catch (SocketTimeoutException e) {
			// Only a timeout becomes null; other socket errors propagate to the caller.
			return null;
		}
	}

	@Test
	void serviceWritesItsLog() throws Exception {
		assertTrue(Files.readString(home.resolve("logs/BKServ.log")).contains("NEW SESSION"));
	}

	@Test
	void statusConsoleAnswersItsCommands() throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), statusPort)) {
			socket.setSoTimeout(10000);
			// All commands go out at once before reading; lines end in CRLF, and dir lists the
			// logs folder, which is expected to hold only BKServ.log.
			socket.getOutputStream().write(("status\r\nh\r\nabort\r\ndir " + home.resolve("logs") + "\r\nquit\r\n").getBytes());
			// The status on connecting and the one asked for; quit ends the stream
			String text = new String(socket.getInputStream().readAllBytes());
			// split gives one part more than the phrase occurs, so 3 means it appears twice.
			assertEquals(3, text.split("Backup is not running").length, text);
			assertTrue(text.contains("h -            Display help"), text);
			assertTrue(text.contains("No active backup in progress. Cannot abort."), text);
			assertTrue(text.contains(home.resolve("logs/BKServ.log") + "\r\nTotal entries: 1\r\n"), text);
		}
	}

	@Test
	void jobMonitorKeepsTheJobsItIsSent() throws Exception {
		// The client's own messenger, as BackupRunner sends the start of a job
		JobMessage added = new JobMessenger().send(new JobMessage(true, 41, "user@demo.example", "http://127.0.0.1:1", "daily"), 3000, true);
		// JobMessage.toString gives the same pipe-separated form that ask returns as text.
		assertEquals("0|-1|0|Ok - job added", added.toString());
		assertEquals("0|-1|0|Ok - message updated", ask("2|41|40|daily|Uploading a.txt"));
		assertEquals("4|41|40|daily|Uploading a.txt", ask("3|41|0|-"));
		assertEquals("6|-1|0|41,", ask("5|0|0|-"));
		// A malformed datagram gets no reply, so ask times out and returns null.
		assertNull(ask("garbage"));
		assertEquals("0|-1|0|Ok - job removed", ask("7|41|user@demo.example|http://127.0.0.1:1|daily"));
		// Once job 41 is removed, the same query answers with the error form.
		assertEquals("-1|-1|0|ERROR", ask("3|41|0|-"));
	}
}

package com.velronia.syncrify.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import app.error.CodedException;
import config.ClientInfo;
import logging.Logger2;
import protocol.ErrorResponse;
import protocol.PingMessageRequest;
import protocol.ServerResponse;

/**
 * Keeps a job alive on the server while the client is busy with a long step (matching blocks,
 * splitting a file, listing a folder): between start() and stop() a thread of its own sends a
 * PingMessageRequest for the job and sync token to the server's binary servlet every
 * {@value #INTERVAL_MS} ms. A failed ping is logged and the next one is tried.
 */
public final class ServerPinger {
	
	static final long INTERVAL_MS = 10000L;
	
	/**
	 * Pings run one after another on the single thread, so a slow one delays the next instead of
	 * overlapping it.
	 */
	private static final int TIMEOUT_MS = 60000;
	
	private final int jobNumber;
	private final long syncToken;
	private final String servletUrl;
	
	private Thread thread = null;
	private volatile boolean running = false;
	
	/**
	 * @param serverUrl the binary servlet URL (…/app?operation=br) or the plain server URL,
	 *        to which /app?operation=br is added
	 */
	public ServerPinger(int jobNumber, long syncToken, String serverUrl) {
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
		if (serverUrl.indexOf("operation=") >= 0)
			this.servletUrl = serverUrl;
		else
			this.servletUrl = serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "app?operation=br";
	}
	
	/**
	 * Starts pinging; a pinger already started goes on as it is.
	 */
	public synchronized void start() {
		// A second start while one is running keeps the existing thread.
		if (thread != null)
			return;
		running = true;
		thread = new Thread(this::pingUntilStopped, "ServerPinger-" + jobNumber);
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Stops pinging; a ping being sent is finished first, no further ping follows.
	 */
	public synchronized void stop() {
		// running is cleared before the interrupt, so the thread exits whether it wakes from sleep
		// or finishes a ping.
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}
	
	private void pingUntilStopped() {
		// The first ping goes out one interval after start, not at once.
		while (running) {
			try {
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException e) {
				// The interrupt from stop ends the thread while it sleeps.
				return;
			}
			if (running)
				ping();
		}
	}
	
	private void ping() {
		try {
			HttpURLConnection connection = new HttpClient().openConnection(servletUrl, 1, TIMEOUT_MS);
			PingMessageRequest request = new PingMessageRequest(jobNumber, syncToken);
			request.setMessage("Still working on job " + jobNumber);
			request.setClientName(ClientInfo.getInstance().getClientName());
			try (OutputStream out = connection.getOutputStream()) {
				request.writeTo(out);
			}
			try (InputStream in = connection.getInputStream()) {
				ServerResponse response = ServerResponse.read(in, null);
				// Type 1 is an error response. Its message is only logged, and pinging goes on.
				if (response.getType() == 1)
					Logger2.log(30000, this, "Server answered the ping for job " + jobNumber + ": " + ((ErrorResponse) response).getMessage());
			}
		} catch (IOException | CodedException e) {
			// Failures are only logged; the loop tries again after the next interval.
			Logger2.log(30000, this, "Unable to ping " + servletUrl + " for job " + jobNumber + ". " + e.getMessage());
		}
	}
}

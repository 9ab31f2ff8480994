package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.ClientState;
import com.velronia.syncrify.client.HttpClient;
import com.velronia.syncrify.client.Profile;
import com.velronia.syncrify.client.SyncriBoxApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import build.BuildInfo;
import logging.Logger2;
import ping.PingData;

/**
 * Service worker that pings the servers: every few minutes each server named by a stored profile
 * gets a ping.PingData with this client's state and the profiles it holds for that server, and
 * the server's reply is read.
 */
public final class ServiceTasksWorkerTwo implements Runnable {

	/** Milliseconds between two rounds of pings. */
	private static final long PING_INTERVAL = 5 * 60 * 1000L;

	private final ServiceTasks tasks;

	public ServiceTasksWorkerTwo(ServiceTasks tasks) {
		this.tasks = tasks;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ServiceTasksWorkerTwo");
		while (!tasks.isStopped()) {
			pingServers();
			tasks.pause(PING_INTERVAL);
		}
		Logger2.log(20000, this, "Service worker two stopped.");
	}

	/**
	 * Pings each server of the stored profiles once.
	 */
	void pingServers() {
		// A LinkedHashMap keeps the servers in profile-name order. Profiles are grouped by the
		// exact URL string, so URLs that differ in any character get separate pings.
		Map<String, List<Profile>> byServer = new LinkedHashMap<String, List<Profile>>();
		for (Profile profile : tasks.getProfiles()) {
			// Profiles with no server URL are not pinged.
			if (profile.getServerUrl().length() == 0) {
				continue;
			}
			if (!byServer.containsKey(profile.getServerUrl())) {
				byServer.put(profile.getServerUrl(), new ArrayList<Profile>());
			}
			byServer.get(profile.getServerUrl()).add(profile);
		}
		for (Map.Entry<String, List<Profile>> entry : byServer.entrySet()) {
			// A failed ping returns null after logging inside ping, and the other servers are
			// still pinged.
			PingData reply = ping(entry.getKey(), entry.getValue());
			if (reply != null) {
				Logger2.log(10000, this, "Ping reply from " + entry.getKey() + ": return code " + reply.getReturnCode() + ", payload: " + reply.getPayload());
			}
		}
	}

	/**
	 * Sends one ping to the server and reads its reply.
	 * 
	 * @return the ping holding the server's reply, or null when the server did not answer with one
	 */
	PingData ping(String serverUrl, List<Profile> profiles) {
		PingData message = new PingData();
		message.setHostName(ClientConfig.getInstance().getHostName());
		message.setRunningSince(ClientState.getInstance().getStartTime());
		message.setMaxClientThread(ClientConfig.getInstance().getThreadCount());
		message.setTempPathOnClient(System.getProperty("java.io.tmpdir"));
		message.setBuildNumber(BuildInfo.getInstance().getBuildNumber());
		message.setEnabled(true);
		message.setRemoteAdminAllowed(false);
		// The ping ID is the send time in milliseconds.
		message.setPingId(System.currentTimeMillis());
		message.setManagedDataResult("");
		for (Profile profile : profiles) {
			// Run times come from this service's memory: last run 0 when the profile has not been
			// started since the service started, next run -1 when none is scheduled.
			message.addProfile(new data.Profile(tasks.getLastRun(profile.getProfileName()), tasks.getNextRun(profile.getProfileName()),
					profile.getProfileName(), profile.getServerName(), profile.getUserId()));
		}

		String url = SyncriBoxApiClient.buildOperationUrl(serverUrl, "ping");
		try {
			HttpURLConnection connection = new HttpClient().openConnection(url, 1, 60000);
			// The header matches the UTF-8 bytes written below.
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// Closing the stream ends the request body before the response code is read.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(message.toXml().getBytes(StandardCharsets.UTF_8));
			}
			// For any status other than 200 the body is not read, and null is returned.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger2.log(30000, this, "Server answered HTTP " + connection.getResponseCode() + " to the ping " + url);
				return null;
			}
			String xml;
			try (InputStream in = connection.getInputStream()) {
				xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// The reply is parsed into the same PingData that was sent, so the object returned is
			// the message overwritten with the server's values.
			if (!message.parse(xml)) {
				Logger2.log(30000, this, "Unreadable ping reply from " + serverUrl);
				return null;
			}
			return message;
		} catch (IOException e) {
			Logger2.log(30000, this, "Unable to ping " + serverUrl + ". " + e.getMessage());
			return null;
		}
	}
}

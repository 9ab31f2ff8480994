package config;

import com.velronia.syncrify.client.ClientConfig;

/**
 * How this client names itself to the server.
 */
public final class ClientInfo {

	private static ClientInfo instance = null;

	private ClientInfo() {
	}

	public static synchronized ClientInfo getInstance() {
		if (instance == null) {
			instance = new ClientInfo();
		}
		return instance;
	}

	/**
	 * @return the host name the client sends to the server (ClientConfig.getHostName())
	 */
	public String getClientName() {
		// The host name is read on each call, so a change in ClientConfig shows at once.
		return ClientConfig.getInstance().getHostName();
	}
}

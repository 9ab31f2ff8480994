package monitor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.JobMessage;

import app.error.CodedException;

/**
 * UDP client of the local job monitor (service.JobMonitorThread): sends a JobMessage as one
 * datagram to the job monitoring port of this machine's loopback address and reads the answer.
 * A job monitoring port of 0 or less means there is no job monitor.
 */
public final class JobMessenger {
	
	/** Size of the monitor's datagrams. */
	private static final int MAX_DATAGRAM = 512;
	
	public JobMessenger() {
	}
	
	/**
	 * @param timeout ms to wait for the answer
	 * @param waitForReply false sends the message without reading an answer
	 * @return the monitor's answer; null when there is no job monitor or no answer was waited for
	 * @throws IOException when sending fails or no answer comes within the timeout
	 * @throws CodedException when the answer is not a job message
	 */
	public JobMessage send(JobMessage message, int timeout, boolean waitForReply) throws IOException, CodedException {
		int port = ClientConfig.getInstance().getJobMonitoringPort();
		// With no monitor, no socket is opened and nothing is sent.
		if (port <= 0)
			return null;
		byte[] data = message.toBytes();
		try (DatagramSocket socket = new DatagramSocket()) {
			// Connected, a receive fails at once (PortUnreachableException) when no monitor listens
			socket.connect(InetAddress.getLoopbackAddress(), port);
			socket.send(new DatagramPacket(data, data.length));
			if (!waitForReply)
				return null;
			socket.setSoTimeout(timeout);
			// An answer longer than 512 bytes is cut to its first 512 bytes; the rest of the
			// datagram is lost.
			DatagramPacket answer = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
			socket.receive(answer);
			// Only the received length is decoded, with the platform's default charset, so the
			// leftover buffer bytes are not part of the text.
			return new JobMessage(new String(answer.getData(), 0, answer.getLength()));
		}
	}
}

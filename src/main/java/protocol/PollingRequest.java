package protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import app.error.CodedException;

/**
 * Both sides of waiting for the server. As a request (code 16) it asks again for the answer the
 * server is still working on; as reply 16 it says the server is still busy, with a status text and
 * the protocol (request code) it is working on.
 */
public class PollingRequest extends ServerResponse {
	
	public static final int REQUEST_CODE = 16;
	
	/**
	 * A separate map, since this class has no setField. Insertion order is kept on the wire.
	 */
	private final Map<String, String> requestFields = new LinkedHashMap<String, String>();
	private String statusText;
	private int protocol;
	
	/**
	 * Used by ServerResponse.read for reply 16.
	 */
	PollingRequest() {
	}
	
	/**
	 * Used to send a poll. read() never sets these for an instance built this way.
	 */
	public PollingRequest(int jobNumber, long syncToken) {
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}
	
	/**
	 * The protocol whose answer is awaited (2 match, 6 delta).
	 */
	public void setPreviousProtocol(int protocol) {
		requestFields.put("previousProtocol", String.valueOf(protocol));
	}
	
	/**
	 * Seconds between polls.
	 */
	public void setInterval(int interval) {
		requestFields.put("interval", String.valueOf(interval));
	}
	
	public void writeTo(OutputStream output) throws IOException {
		DataOutputStream data = new DataOutputStream(output);
		// Uses the same frame layout as every Request, with no payload after the fields.
		Request.writeFrame(data, REQUEST_CODE, jobNumber, syncToken, requestFields);
		data.flush();
	}
	
	@Override
	void readBody(DataInputStream input) throws CodedException {
		statusText = getField("status");
		protocol = getIntField("protocol");
	}
	
	public String getStatusText() {
		return statusText;
	}
	
	public int getProtocol() {
		return protocol;
	}
}

package protocol;

/**
 * Tells the server what the client is doing (for example the file being restored). No payload.
 */
public class PingMessageRequest extends Request {
	
	public static final int REQUEST_CODE = 13;
	
	public PingMessageRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	int getRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setMessage(String message) {
		// Null removes the field; writeTo adds no payload.
		setField("message", message);
	}
	
	public void setClientName(String clientName) {
		setField("clientName", clientName);
	}
}

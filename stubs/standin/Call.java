// Stands in for the backup server, which is not available. Not part of the client.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * One request to the stand-in's {@code /app}: its parameters (query string and, for a form post,
 * the UTF-8 form body) and, for any other post, the unread request body; plus the ways to reply.
 */
public final class Call {

	private final BackupServerStandIn server;
	private final HttpExchange exchange;
	private final Map<String, String> params = new HashMap<String, String>();
	private final boolean formBody;
	private boolean replied;

	Call(BackupServerStandIn server, HttpExchange exchange) throws IOException {
		this.server = server;
		this.exchange = exchange;
		parse(exchange.getRequestURI().getRawQuery());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		formBody = "POST".equalsIgnoreCase(exchange.getRequestMethod()) && contentType != null
				&& contentType.toLowerCase().startsWith("application/x-www-form-urlencoded");
		if (formBody)
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private void parse(String encoded) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public BackupServerStandIn getServer() {
		return server;
	}

	/**
	 * @return the parameter's value, or null when it was not sent
	 */
	public String get(String name) {
		return params.get(name);
	}

	public String get(String name, String defaultValue) {
		String value = params.get(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * @return true when the call's uid and pwd are a login the host's user manager accepts
	 */
	public boolean isLoginAccepted() {
		return server.isLoginAccepted(get("uid"), get("pwd"));
	}

	/**
	 * @return the request body of a post that is not a form (a binary or XML request); empty for a
	 *         form post, whose body is already read into the parameters
	 */
	public InputStream getBody() {
		return formBody ? InputStream.nullInputStream() : exchange.getRequestBody();
	}

	public String readBodyText() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		getBody().transferTo(buffer);
		return buffer.toString(StandardCharsets.UTF_8);
	}

	public void replyText(String text) throws IOException {
		reply(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public void replyXml(String xml) throws IOException {
		reply(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	public void replyBytes(byte[] bytes) throws IOException {
		reply(200, "application/octet-stream", bytes);
	}

	public void replyFile(File file) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
		replied = true;
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	/**
	 * Replies with an HTTP error status and the text as body.
	 */
	public void replyError(int status, String text) throws IOException {
		reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts a 200 reply of unknown length (for a streamed binary reply); the caller writes the
	 * body, the stand-in closes it when the operation returns.
	 */
	public OutputStream openReply(String contentType) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, 0);
		replied = true;
		return exchange.getResponseBody();
	}

	boolean hasReplied() {
		return replied;
	}

	private void reply(int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		replied = true;
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

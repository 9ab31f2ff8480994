package com.velronia.syncrify.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import logging.Logger2;
import platform.ByteEncoder;

/**
 * Thin wrapper of HttpURLConnection for the server's app servlet: form posts
 * (application/x-www-form-urlencoded) and GETs whose replies are read as text or bytes, a form post
 * whose reply is streamed, and the connection the binary protocol writes its requests to.
 * A text reply is the body of an HTTP 200 answer; any other answer gives null.
 */
public final class HttpClient {
	
	/** Request header that carries the version of the binary protocol. */
	private static final String PROTOCOL_VERSION_HEADER = "Protocol-Version";
	
	/**
	 * Used for every form post and GET that is not given a charset.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";
	
	public HttpClient() {
		super();
	}
	
	/**
	 * Opens a POST connection for a binary request: the caller writes the request to its output
	 * stream and reads the reply from its input stream.
	 * 
	 * @param url the servlet URL, e.g. http://host:port/ctx/app?operation=br
	 * @param protocolVersion sent in the protocol version header
	 * @param timeout connect and read timeout in ms
	 */
	public HttpURLConnection openConnection(String url, int protocolVersion, int timeout) throws MalformedURLException, IOException {
		// The cast holds for http and https URLs only; any other scheme throws ClassCastException.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		// With HttpURLConnection a timeout of 0 means no timeout.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty(PROTOCOL_VERSION_HEADER, String.valueOf(protocolVersion));
		// Streamed in chunks when ClientConfig streamingLimit is above 0; otherwise the body is
		// buffered, or sent with the length the caller gives (setFixedLengthStreamingMode)
		if (ClientConfig.getInstance().getStreamingLimit() > 0)
			connection.setChunkedStreamingMode(0);
		// The caller sends the request and reads its reply, so it is counted once it is opened
		ClientState.getInstance().httpRequestStarted();
		ClientState.getInstance().httpRequestEnded();
		return connection;
	}
	
	/**
	 * GET of the URL.
	 * 
	 * @return the reply text, or null when the server did not answer with HTTP 200
	 */
	public String fetchText(String url) throws IOException {
		// A plain GET with no timeouts set, so the call can wait as long as the connection's
		// defaults allow.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setUseCaches(false);
		ClientState.getInstance().httpRequestStarted();
		try {
			return readText(connection, url, DEFAULT_CHARSET);
		} finally {
			ClientState.getInstance().httpRequestEnded();
		}
	}
	
	/**
	 * GET of the URL with the parameters added to its query string.
	 * 
	 * @return the reply text, or null when the server did not answer with HTTP 200
	 */
	public String fetchWithParams(String url, Map<String, String> parameters) throws IOException {
		// Adds "&" when the URL already has a query: "app?operation=x" with {a=1} gives
		// "app?operation=x&a=1". An empty map leaves a trailing "?" or "&".
		String fullUrl = url + (url.indexOf('?') < 0 ? "?" : "&") + encode(parameters, DEFAULT_CHARSET);
		return fetchText(fullUrl);
	}
	
	/**
	 * Form post (UTF-8).
	 * 
	 * @param timeout connect and read timeout in ms
	 * @return the raw reply body
	 * @throws IOException also when the server answers with an HTTP error
	 */
	public byte[] postBytes(String url, Map<String, String> parameters, int timeout) throws IOException {
		// The count covers both the send and the read; the finally keeps the pending count
		// balanced when either throws.
		ClientState.getInstance().httpRequestStarted();
		try (InputStream in = postForm(url, parameters, DEFAULT_CHARSET, timeout).getInputStream()) {
			// getInputStream throws on an HTTP error status, so an error body is never returned as
			// data.
			return in.readAllBytes();
		} finally {
			ClientState.getInstance().httpRequestEnded();
		}
	}
	
	/**
	 * Form post (UTF-8) without a timeout.
	 * 
	 * @return the reply text, or null when the server did not answer with HTTP 200
	 */
	public String postText(String url, Map<String, String> parameters) throws IOException {
		return postText(url, parameters, DEFAULT_CHARSET, 0);
	}
	
	/**
	 * Form post without a timeout; the parameters are encoded and the reply decoded with the
	 * charset.
	 * 
	 * @return the reply text, or null when the server did not answer with HTTP 200
	 */
	public String postText(String url, Map<String, String> parameters, String charset) throws IOException {
		return postText(url, parameters, charset, 0);
	}
	
	/**
	 * Form post; the parameters are encoded and the reply decoded with the charset.
	 * 
	 * @param timeout connect and read timeout in ms (0: none)
	 * @return the reply text, or null when the server did not answer with HTTP 200
	 */
	public String postText(String url, Map<String, String> parameters, String charset, int timeout) throws IOException {
		// The count is ended in finally, so a failed post does not stay pending.
		ClientState.getInstance().httpRequestStarted();
		try {
			return readText(postForm(url, parameters, charset, timeout), url, charset);
		} finally {
			ClientState.getInstance().httpRequestEnded();
		}
	}
	
	/**
	 * Form post (UTF-8) whose reply body is handed over as a stream (a download).
	 * 
	 * @param timeout connect and read timeout in ms
	 * @throws IOException also when the server answers with an HTTP error
	 */
	public ByteEncoder.PostResult post(String url, Map<String, String> parameters, int timeout) throws IOException {
		// Counted once the reply starts; the caller reads its body
		HttpURLConnection connection;
		InputStream body;
		ClientState.getInstance().httpRequestStarted();
		try {
			connection = postForm(url, parameters, DEFAULT_CHARSET, timeout);
			body = connection.getInputStream();
		} finally {
			ClientState.getInstance().httpRequestEnded();
		}
		// getErrorStream is null when there is no error body. An empty stream is passed instead,
		// so the result never holds null.
		InputStream error = connection.getErrorStream();
		return new ByteEncoder.PostResult(body, error != null ? error : InputStream.nullInputStream());
	}
	
	private HttpURLConnection postForm(String url, Map<String, String> parameters, String charset, int timeout) throws IOException {
		// Encoded before connecting, so the exact byte length is known for fixed-length streaming.
		// Exactly that many bytes must then be written.
		byte[] body = encode(parameters, charset).getBytes(charset);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		connection.setFixedLengthStreamingMode(body.length);
		// Closing the stream completes the request body; the reply is read later from the returned
		// connection.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		return connection;
	}
	
	private String readText(HttpURLConnection connection, String url, String charset) throws IOException {
		int status = connection.getResponseCode();
		// Any status but 200, other 2xx codes included, gives null.
		if (status != HttpURLConnection.HTTP_OK) {
			Logger2.log(30000, this, "Server answered HTTP " + status + " to " + url);
			// Disconnected because its body will not be read.
			connection.disconnect();
			return null;
		}
		try (InputStream in = connection.getInputStream()) {
			// The whole body is held in memory before decoding.
			return new String(in.readAllBytes(), charset);
		}
	}
	
	private static String encode(Map<String, String> parameters, String charset) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			// Pairs are joined in the map's iteration order. A null key or value makes URLEncoder
			// throw NullPointerException.
			if (form.length() > 0)
				form.append('&');
			// URLEncoder writes a space as "+", which form decoding reads back as a space.
			form.append(URLEncoder.encode(parameter.getKey(), charset)).append('=').append(URLEncoder.encode(parameter.getValue(), charset));
		}
		return form.toString();
	}
}

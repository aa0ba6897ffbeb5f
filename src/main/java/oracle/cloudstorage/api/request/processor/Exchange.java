package oracle.cloudstorage.api.request.processor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import oracle.cloudstorage.api.header.Map;

/**
 * An answered request.
 */
public final class Exchange {
	private final HttpURLConnection connection;
	private final int statusCode;
	private final String reason;
	private final Map headers = new Map();
	private final long bytesSent;

	/**
	 * Reads the status and headers of the connection's answer.
	 */
	public Exchange(HttpURLConnection connection, long bytesSent) throws IOException {
		this.connection = connection;
		this.bytesSent = bytesSent;
		int statusCode;
		String reason;
		try {
			statusCode = connection.getResponseCode();
			reason = connection.getResponseMessage();
			// The status line comes back under a null key and is skipped. Only the first value of
			// a repeated header is kept.
			for (java.util.Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() != null && !header.getValue().isEmpty())
					headers.put(header.getKey(), header.getValue().get(0));
			}
		} catch (HttpRetryException e) {
			// a streamed request answered with an authentication challenge keeps no headers
			statusCode = e.responseCode();
			reason = e.getReason();
		}
		this.statusCode = statusCode;
		this.reason = reason;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isSuccessful() {
		// Integer division makes any 2xx a success: 204 / 100 is 2, while 304 / 100 is 3.
		return statusCode / 100 == 2;
	}

	public Map getHeaders() {
		return headers;
	}

	public String getReason() {
		return reason;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	/**
	 * @return the body of a successful answer, to be closed by the reader
	 */
	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	/**
	 * Reads the whole body as text and closes it.
	 */
	public String readBody() throws IOException {
		// A failure's body is on the error stream, which can be null when the answer has no body.
		// That case reads as an empty body.
		InputStream in = isSuccessful() ? connection.getInputStream() : connection.getErrorStream();
		if (in == null)
			return "";
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads the body and closes it.
	 * 
	 * @return the body of a failure, or the reason of the status line where a failure has
	 *         none or for a success
	 */
	public String readMessage() throws IOException {
		String body = readBody();
		// The body is trimmed, so a body of only whitespace falls back to the status line's
		// reason.
		return (isSuccessful() || body.trim().isEmpty()) ? reason : body.trim();
	}

	public void close() {
		try {
			// Reading the body to its end lets the connection be reused. If that read fails, the
			// connection is dropped instead.
			readBody();
		} catch (IOException e) {
			connection.disconnect();
		}
	}
}

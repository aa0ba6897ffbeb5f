package oracle.cloudstorage.api.request.processor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.put.ReadAwareInputStream;
import oracle.cloudstorage.api.request.builder.RequestBuilderRoot;
import oracle.cloudstorage.api.retry.IRetryStrategy;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Sends the request of a builder over HTTP.
 * 
 * @param <B>
 *            the builder type
 * @param <P>
 *            the processor type that the builder sends through
 */
public abstract class AbstractRequestProcessor<B extends IRequestBuilder, P> implements IRequestProcessor<B> {

	private static final String AUTH_TOKEN = "X-Auth-Token";
	/**
	 * The chunk size that sends a body unchunked.
	 */
	protected static final int NO_CHUNKING = -2;

	private final IProcessorFactory factory;
	private B builder;

	protected AbstractRequestProcessor(IProcessorFactory factory) {
		this.factory = factory;
	}

	@Override
	public void setBuilder(B builder) {
		this.builder = builder;
	}

	public B getBuilder() {
		return builder;
	}

	public ISession getSession() {
		return builder.getSession();
	}

	/**
	 * @return builders of further requests that start from this request's account and headers
	 */
	protected RequestBuilderRoot getInternalRequestBuilderRoot() {
		// This builder becomes the parent, so the further requests carry its headers and account.
		return new RequestBuilderRoot(getSession(), factory, getBuilder());
	}

	protected String getObjectUrl() {
		return getBuilder().getSendable().getUrl();
	}

	/**
	 * Sends the request with the session's token. An I/O failure sends it again as the retry
	 * strategy allows, and a status the session keeps alive on makes it authenticate again and send
	 * it once more; neither happens once the body was read. A put that the service rejects before
	 * its body, when it expects 100 Continue, fails with a ProtocolException "Server rejected
	 * operation".
	 * 
	 * @param content
	 *            the body, null for none
	 * @param chunkSize
	 *            for a body, the chunk size: 0 for the default, -2 to send it unchunked
	 * @param expect100Continue
	 *            for a body, whether to wait for the service to accept the request before it
	 */
	protected final Exchange send(IContent content, int chunkSize, boolean expect100Continue)
			throws RetryException, InterruptedException {
		return send(getBuilder().getSendable(), content, chunkSize, expect100Continue);
	}

	/**
	 * Sends another request than the builder's, as {@link #send(IContent, int, boolean)} does.
	 */
	protected final Exchange send(ISendable sendable, IContent content, int chunkSize, boolean expect100Continue)
			throws RetryException, InterruptedException {
		// At most one reauthentication per send: once it has happened, the next answer is returned
		// whatever its status.
		boolean reauthenticated = false;
		for (int attempt = 1;; attempt++) {
			// Each attempt wraps content.getInputStream() again; the loop only repeats while no
			// byte of the body has been read.
			ReadAwareInputStream body = (content == null) ? null : new ReadAwareInputStream(content.getInputStream());
			HttpURLConnection connection = null;
			try {
				connection = open(sendable);
				if (body != null)
					write(connection, body, chunkSize, expect100Continue, sendable.getBufferSize());
				// The bytes sent are counted as the bytes read from the body.
				Exchange exchange = new Exchange(connection, (body == null) ? 0 : body.getBytesRead());
				// A body that was read cannot be sent again, so its answer is returned as it is.
				// An unchunked body is read whole before connecting, so a non-empty one always
				// ends here on its first answer.
				if (reauthenticated || (body != null && body.getBytesRead() > 0)
						|| !getSession().reauthenticate(exchange.getStatusCode()))
					return exchange;
				// Closes the answered exchange before sending again with the new token.
				exchange.close();
			} catch (IOException e) {
				// Only a ProtocolException, as for a rejected 100 Continue, has a status the
				// connection kept; any other failure counts as -1.
				int rejected = (e instanceof ProtocolException) ? savedStatusCode(connection) : -1;
				if (!reauthenticated && rejected > 0 && (body == null || body.getBytesRead() == 0)
						&& getSession().reauthenticate(rejected)) {
					// Falls through to mark the reauthentication and sends once more.
					connection.disconnect();
				} else {
					IRetryStrategy strategy = sendable.getRetryStrategy();
					// No retry once body bytes were read, without a strategy, or when the strategy
					// refuses; attempt counts every pass, the reauthenticated one included.
					if ((body != null && body.getBytesRead() > 0) || strategy == null || !strategy.retry(attempt, e))
						throw new RetryException(e);
					// Skips the marking below, so a plain retry leaves the one reauthentication
					// still available.
					continue;
				}
			}
			// Reached only after a reauthentication, by status or by a rejection.
			reauthenticated = true;
		}
	}

	/**
	 * Sends the request as {@link #send(IContent, int, boolean)} does and reads its whole answer.
	 * 
	 * @return the reply, with the body of a failure as its message
	 */
	protected final Reply sendForReply(IContent content, int chunkSize, boolean expect100Continue)
			throws RetryException, InterruptedException {
		Exchange exchange = send(content, chunkSize, expect100Continue);
		try {
			return new Reply(exchange.getHeaders(), exchange.getStatusCode(), exchange.readMessage(),
					getBuilder().getSendable());
		} catch (IOException e) {
			throw new RetryException(e);
		}
	}

	private HttpURLConnection open(ISendable sendable) throws IOException {
		// The URL is built again on each attempt, from the builder's current state.
		HttpURLConnection connection = (HttpURLConnection) new URL(sendable.getUrl()).openConnection();
		connection.setRequestMethod(sendable.getMethod().toHttp());
		connection.setUseCaches(false);
		// Timeouts must fit an int of milliseconds: a larger value is cut by the cast, and may
		// come out negative, which HttpURLConnection rejects with IllegalArgumentException.
		if (sendable.getConnectTimeout() >= 0)
			connection.setConnectTimeout((int) sendable.getConnectTimeout());
		if (sendable.getReadTimeout() >= 0)
			connection.setReadTimeout((int) sendable.getReadTimeout());
		// Set before the token, so the session's token replaces any X-Auth-Token among the
		// headers.
		for (java.util.Map.Entry<String, String> header : sendable.getHeaders())
			connection.setRequestProperty(header.getKey(), header.getValue());
		// Read on each open, so the attempt after a reauthentication sends the new token.
		String token = getSession().getToken();
		if (token != null)
			connection.setRequestProperty(AUTH_TOKEN, token);
		return connection;
	}

	private static void write(HttpURLConnection connection, InputStream body, int chunkSize,
			boolean expect100Continue, int bufferSize) throws IOException {
		connection.setDoOutput(true);
		// Unchunked, the whole body is held in memory to know its Content-Length.
		if (chunkSize == NO_CHUNKING) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			copy(body, all, bufferSize);
			connection.setFixedLengthStreamingMode(all.size());
			// the service accepts an empty body without asking for it
			expect100Continue &= all.size() > 0;
			body = new ByteArrayInputStream(all.toByteArray());
		} else {
			// HttpURLConnection takes 0 or less as its default chunk length.
			connection.setChunkedStreamingMode(chunkSize);
		}
		// The request headers go out when the output stream is opened, so Expect must be set
		// before that.
		if (expect100Continue)
			connection.setRequestProperty("Expect", "100-continue");
		// Closing the stream ends the request body.
		try (OutputStream out = connection.getOutputStream()) {
			copy(body, out, bufferSize);
		}
	}

	private static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		// bufferSize must be positive: a 0-length buffer makes read return 0 and the loop never
		// ends, and a negative one throws NegativeArraySizeException.
		byte[] buffer = new byte[bufferSize];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
	}

	/**
	 * @return the status a connection kept when the service rejected its request, -1 for none
	 */
	private static int savedStatusCode(HttpURLConnection connection) {
		try {
			// After a rejected 100 Continue the connection gives the status it kept; any failure
			// here gives -1.
			return (connection == null) ? -1 : connection.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}
}

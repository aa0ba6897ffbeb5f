/*
 * Holds one storage session: the cipher, a shared pool of daemon threads, and the URL, account,
 * token and credentials kept from the last successful authentication. Each put, get and head call
 * starts from a new builder root bound to this session and the HTTP put processor. authenticate
 * and reauthenticate share the instance lock, so a renewal never interleaves with another login.
 * The URL, account and token are volatile, so other threads read the latest values. Without a
 * cipher, encrypt and decrypt return their streams unchanged.
 */
package oracle.cloudstorage.api.session;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.AuthRequestBuilder;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.cipher.ICipher;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.header.IHeaderReader;
import oracle.cloudstorage.api.put.HttpPutRequestProcessor;
import oracle.cloudstorage.api.put.IPutRequestBuilder;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.builder.RequestBuilderRoot;
import oracle.cloudstorage.api.request.processor.Exchange;
import oracle.cloudstorage.api.request.processor.Reply;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * A session with the storage service, made by a {@link SessionBuilder}.
 */
public class Session implements ISession {

	private static final String AUTH_PATH = "/auth/v1.0";
	private static final String STORAGE_USER = "X-Storage-User";
	private static final String STORAGE_PASS = "X-Storage-Pass";
	private static final String AUTH_TOKEN = "X-Auth-Token";
	/**
	 * Puts that set no chunk size are sent in chunks of the default size.
	 */
	private static final int DEFAULT_CHUNK = 0;

	private final ICipher cipher;
	/**
	 * Daemon threads don't keep the JVM alive; a cached pool starts a thread whenever none is
	 * idle, so all submitted tasks can run at once.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});
	private volatile String url;
	private volatile String accountId;
	private volatile String token;
	/**
	 * user, password and keepAlive are read and written only under the instance lock, so they need
	 * not be volatile.
	 */
	private String user;
	private String password;
	private ReAuthOnResponseStatus keepAlive;

	Session(ICipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public IAuthRequestBuilder.KeepAlive auth() {
		return new AuthRequestBuilder(this);
	}

	@Override
	public IPutRequestBuilder.RetryStrategy put() {
		return root().put();
	}

	@Override
	public IGetRequestBuilder.Header get() {
		return root().get();
	}

	@Override
	public IHeadRequestBuilder.Account head() {
		return root().head();
	}

	private RequestBuilderRoot root() {
		// A new root per call keeps separate requests from sharing builder state.
		return new RequestBuilderRoot(this, HttpPutRequestProcessor.FACTORY, null);
	}

	@Override
	public int getChunk() {
		return DEFAULT_CHUNK;
	}

	@Override
	public void validateCipher() {
		// Unlike encrypt and decrypt, which pass data through without a cipher, validation fails
		// without one.
		if (cipher == null)
			throw new IllegalStateException("The session has no cipher to encrypt with");
		cipher.validate();
	}

	@Override
	public InputStream encrypt(IPutRequestBuilder builder, InputStream unencrypted) {
		// The cipher gets the put's live request headers, which change the request when changed.
		return (cipher == null) ? unencrypted : cipher.encrypt(builder.getSendable().getHeaders(), unencrypted);
	}

	@Override
	public InputStream decrypt(IHeaderReader headers, InputStream encrypted) {
		return (cipher == null) ? encrypted : cipher.decrypt(headers, encrypted);
	}

	@Override
	public ExecutorService getExecutor() {
		return executor;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getAccountId() {
		return accountId;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public synchronized boolean reauthenticate(int statusCode) throws RetryException {
		// Renews only on statuses the stored rule matches; before any successful login keepAlive
		// is null, so this returns false.
		if (keepAlive == null || !keepAlive.matches(statusCode))
			return false;
		// Reuses the stored credentials; a rejected renewal leaves the old token and returns
		// false.
		return authenticate(url, accountId, user, password, keepAlive).isSuccessful();
	}

	/**
	 * Authenticates as the user of the account and, on success, keeps the token, account and
	 * credentials for the session's later requests.
	 */
	public synchronized IAuthReply authenticate(final String url, String accountId, String user, String password,
			ReAuthOnResponseStatus keepAlive) throws RetryException {
		// Drops one trailing slash before adding the auth path, so "x/" and "x" both give
		// "x/auth/v1.0".
		final String authUrl = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + AUTH_PATH;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(authUrl).openConnection();
			connection.setUseCaches(false);
			connection.setRequestProperty(STORAGE_USER, accountId + ":" + user);
			connection.setRequestProperty(STORAGE_PASS, password);
			// No method is set, so the connection sends its default GET, as the context reports;
			// building the Exchange sends the request and reads status and headers.
			Exchange exchange = new Exchange(connection, 0);
			// readMessage drains and closes the body; on failure it yields the body text, or the
			// reason phrase if the body is blank.
			Reply reply = new Reply(exchange.getHeaders(), exchange.getStatusCode(), exchange.readMessage(),
					new IReply.Context() {

						@Override
						public Method getMethod() {
							return Method.get;
						}

						@Override
						public String getUrl() {
							return authUrl;
						}
					});
			// State changes only on success, so a rejected login keeps the previous one; the token
			// comes from the answer's X-Auth-Token header.
			if (reply.isSuccessful()) {
				this.url = url;
				this.accountId = accountId;
				this.user = user;
				this.password = password;
				this.keepAlive = keepAlive;
				this.token = exchange.getHeaders().get(AUTH_TOKEN);
			}
			return reply;
		} catch (IOException e) {
			// A malformed URL or connection failure becomes a RetryException with that cause;
			// nothing is retried here.
			throw new RetryException(e);
		}
	}
}

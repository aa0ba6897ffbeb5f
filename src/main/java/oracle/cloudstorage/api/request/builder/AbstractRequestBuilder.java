package oracle.cloudstorage.api.request.builder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.IRequestProcessor;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.retry.IRetryStrategy;

/**
 * The state of a request being built: its session and processor, timeouts, buffer size, headers,
 * query parameters and the account, container and object it is for. A request built from another
 * one starts with that one's headers and account.
 * 
 * @param <B>
 *            the builder type
 * @param <P>
 *            the processor type that sends the request
 */
public abstract class AbstractRequestBuilder<B extends IRequestBuilder, P extends IRequestProcessor<B>>
		implements
			IRequestBuilder {

	/**
	 * URLs take the form base/v1/account[/container[/object]][?params].
	 */
	private static final String API_VERSION = "v1";
	/**
	 * The default byte buffer for copying a body.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	private final IRequestBuilder parent;
	private final Method method;
	private final Map headers = new Map();
	private final QueryParams queryParams = new QueryParams();
	private final ISendable sendable = new Sendable();
	private ISession session;
	private P processor;
	private IRetryStrategy retryStrategy;
	/**
	 * A negative timeout leaves the connection's own default, since open only sets values of 0 or
	 * more.
	 */
	private long connectTimeout = -1;
	private long readTimeout = -1;
	private int bufferSize = DEFAULT_BUFFER_SIZE;
	private String accountId;
	private String containerId;
	private String objectId;

	/**
	 * @param parent
	 *            the request this one starts from, null for none
	 */
	protected AbstractRequestBuilder(IRequestBuilder parent, Method method) {
		this.parent = parent;
		this.method = method;
		// The parent's headers are copied once, here: later changes on either side do not reach
		// the other. The account, in contrast, is read from the parent on each call.
		if (parent != null)
			headers.putAll(parent.getSendable().getHeaders());
	}

	@SuppressWarnings("unchecked")
	protected void createContext(ISession session, P processor) {
		this.session = session;
		this.processor = processor;
		// The unchecked cast holds only if the subclass is a B. The processor reads all request
		// state back through this builder.
		processor.setBuilder((B) this);
	}

	/**
	 * @return the body, null for none
	 */
	protected IContent getContent() {
		// Subclasses that send a body override this.
		return null;
	}

	@Override
	public ISession getSession() {
		return session;
	}

	@Override
	public ISendable getSendable() {
		return sendable;
	}

	public P getProcessor() {
		return processor;
	}

	@Override
	public String getAccountId() {
		if (accountId != null)
			return accountId;
		// Falls back on the parent's account (through its own parents), else on the session's;
		// with neither an account nor a parent, createContext must have run first.
		return (parent != null) ? parent.getAccountId() : session.getAccountId();
	}

	@Override
	public String getContainerId() {
		return containerId;
	}

	@Override
	public String getObjectId() {
		return objectId;
	}

	protected void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	protected void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	protected void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	protected void setRetryStrategy(IRetryStrategy retryStrategy) {
		this.retryStrategy = retryStrategy;
	}

	protected void setConnectTimeout(long milliseconds) {
		this.connectTimeout = milliseconds;
	}

	protected void setReadTimeout(long milliseconds) {
		this.readTimeout = milliseconds;
	}

	protected void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	protected int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Adds each header the provider holds; a null value removes the header.
	 */
	protected void addHeaders(Iterable<java.util.Map.Entry<String, String>> headerProvider) {
		headers.put(headerProvider);
	}

	protected QueryParams getQueryParams() {
		return queryParams;
	}

	/**
	 * @return the text encoded for a URL path, keeping its slashes
	 */
	private static String encodePath(String path) {
		StringBuilder encoded = new StringBuilder();
		// The -1 limit keeps empty segments, so "a//b/" stays "a//b/".
		for (String segment : path.split("/", -1)) {
			if (encoded.length() > 0 || path.startsWith("/"))
				encoded.append('/');
			// URLEncoder does form encoding, turning a space into "+", while a literal "+" is
			// already "%2B"; the replace therefore only gives spaces the "%20" a path needs. "a
			// b/c" gives "a%20b/c".
			encoded.append(encode(segment).replace("+", "%20"));
		}
		return encoded.toString();
	}

	private static String encode(String text) {
		// This overload, taking a Charset, needs Java 10 or later.
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/**
	 * The query parameters of a request, in the order they were put.
	 */
	public static class QueryParams extends LinkedHashMap<String, String> {

		private static final long serialVersionUID = 1L;

		/**
		 * Puts each parameter the provider holds; a null value removes the parameter.
		 */
		public void put(Iterable<? extends java.util.Map.Entry<?, ?>> paramProvider) {
			for (java.util.Map.Entry<?, ?> param : paramProvider) {
				// Names and values go through String.valueOf, so a null key becomes the text
				// "null".
				if (param.getValue() == null)
					remove(String.valueOf(param.getKey()));
				else
					put(String.valueOf(param.getKey()), String.valueOf(param.getValue()));
			}
		}
	}

	/**
	 * A live view: each getter reads the builder's current state, so changes made after
	 * getSendable() show in later sends.
	 */
	private class Sendable implements ISendable {

		@Override
		public Method getMethod() {
			return method;
		}

		@Override
		public String getUrl() {
			String base = session.getUrl();
			StringBuilder url = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
			url.append('/').append(API_VERSION).append('/').append(encodePath(getAccountId()));
			// An object id without a container id is left out of the URL.
			if (containerId != null) {
				url.append('/').append(encodePath(containerId));
				if (objectId != null)
					url.append('/').append(encodePath(objectId));
			}
			char separator = '?';
			for (java.util.Map.Entry<String, String> param : queryParams.entrySet()) {
				// Query names and values are form-encoded, so a space in them goes as "+".
				url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
				separator = '&';
			}
			return url.toString();
		}

		@Override
		public Map getHeaders() {
			// The builder's own map, not a copy: writing to it changes the request, which the put
			// processor relies on for Content-Type and Accept.
			return headers;
		}

		@Override
		public IContent getContent() {
			// Goes through the outer instance so that a subclass's getContent() applies.
			return AbstractRequestBuilder.this.getContent();
		}

		@Override
		public long getConnectTimeout() {
			return connectTimeout;
		}

		@Override
		public long getReadTimeout() {
			return readTimeout;
		}

		@Override
		public int getBufferSize() {
			return bufferSize;
		}

		@Override
		public IRetryStrategy getRetryStrategy() {
			return retryStrategy;
		}
	}
}

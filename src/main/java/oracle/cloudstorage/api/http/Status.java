/*
 * Gives names to the HTTP status codes this code handles, each constant holding its numeric code.
 */
package oracle.cloudstorage.api.http;

/**
 * The HTTP statuses that the storage service answers with.
 */
public enum Status {
	CONTINUE(100),
	OK(200),
	CREATED(201),
	ACCEPTED(202),
	NO_CONTENT(204),
	PARTIAL_CONTENT(206),
	MOVED_PERMANENTLY(301),
	FOUND(302),
	NOT_MODIFIED(304),
	BAD_REQUEST(400),
	UNAUTHORIZED(401),
	FORBIDDEN(403),
	NOT_FOUND(404),
	METHOD_NOT_ALLOWED(405),
	NOT_ACCEPTABLE(406),
	REQUEST_TIMEOUT(408),
	CONFLICT(409),
	GONE(410),
	LENGTH_REQUIRED(411),
	PRECONDITION_FAILED(412),
	REQUEST_ENTITY_TOO_LARGE(413),
	REQUEST_URI_TOO_LONG(414),
	UNSUPPORTED_MEDIA_TYPE(415),
	REQUESTED_RANGE_NOT_SATISFIABLE(416),
	EXPECTATION_FAILED(417),
	UNPROCESSABLE_ENTITY(422),
	TOO_MANY_REQUESTS(429),
	INTERNAL_SERVER_ERROR(500),
	NOT_IMPLEMENTED(501),
	BAD_GATEWAY(502),
	SERVICE_UNAVAILABLE(503),
	GATEWAY_TIMEOUT(504),
	INSUFFICIENT_STORAGE(507);

	private final int statusCode;

	private Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the status with this code, or null for a code not listed here
	 */
	public static Status fromStatusCode(int statusCode) {
		// A linear scan over the 33 constants, where the first whose code matches wins. Since each
		// code appears once, the result is unique. A code such as 418 matches none and gives null,
		// so callers must check for null.
		for (Status status : values()) {
			if (status.statusCode == statusCode)
				return status;
		}
		return null;
	}
}

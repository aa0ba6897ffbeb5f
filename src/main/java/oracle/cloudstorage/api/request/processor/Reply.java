/*
 * Holds a finished answer's status code, headers and message with the request context, and serves
 * requests whose reply needs nothing more. Success is judged from the raw code, while getStatus
 * maps it through Status.
 */
package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.delete.IDeleteOrphansReply;
import oracle.cloudstorage.api.head.IHeadObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IExtractArchiveReply;
import oracle.cloudstorage.api.put.IPutContainerReply;

/**
 * A reply that holds the status, headers and message of the answer; it serves every request whose
 * reply carries nothing more.
 */
public class Reply
		implements
			IAuthReply,
			IHeadObjectReply,
			IPutContainerReply,
			IExtractArchiveReply,
			IDeleteOrphansReply {

	private final Map headers;
	private final int statusCode;
	private final String message;
	private final IReply.Context context;

	public Reply(Map headers, int statusCode, String message, IReply.Context context) {
		// A null header map becomes an empty one, so getHeaders and getHeader never meet null.
		this.headers = (headers == null) ? new Map() : headers;
		this.statusCode = statusCode;
		this.message = message;
		this.context = context;
	}

	@Override
	public boolean isSuccessful() {
		// Integer division puts 200 to 299 in the success class: 204 / 100 is 2, while 301 / 100
		// is 3.
		return statusCode / 100 == 2;
	}

	@Override
	public Status getStatus() {
		return Status.fromStatusCode(statusCode);
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Map getHeaders() {
		return headers;
	}

	@Override
	public String getHeader(Header header) {
		return headers.getHeader(header);
	}

	@Override
	public IReply.Context getContext() {
		return context;
	}

	@Override
	public String toString() {
		// For example "404 Not Found for GET " plus the URL; without a context only the code and
		// message.
		return statusCode + " " + message + ((context == null) ? "" : " for " + context.getMethod().toHttp() + " " + context.getUrl());
	}
}

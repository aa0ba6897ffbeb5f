/*
 * Deletes one object with a single request, or clears a container's orphaned stripe segments in
 * two phases. First it pages through the container's listing with a marker, grouping the names
 * that match StripeSegmentConfig.SEGMENT by the striped object they belong to. Then it heads each
 * striped object and deletes each of its segments whose UUID differs from the object's current
 * one. If the object is gone, it deletes them all. The first failing request ends the work, and
 * its reply is returned.
 */
package oracle.cloudstorage.api.delete;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.head.IHeadObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.processor.AbstractRequestProcessor;
import oracle.cloudstorage.api.request.processor.Exchange;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.request.processor.Reply;
import oracle.cloudstorage.api.retry.IRetryStrategy;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.api.stripe.StripeSegmentConfig;

/**
 * Sends a DELETE of an object, or deletes the orphaned stripe segments of a container: those
 * whose striped object is gone or now carries another UUID.
 */
public class DeleteRequestProcessor extends AbstractRequestProcessor<IDeleteRequestBuilder, DeleteRequestProcessor> {

	public DeleteRequestProcessor(IProcessorFactory factory) {
		super(factory);
	}

	public IDeleteObjectReply object() throws RetryException, InterruptedException {
		return sendForReply(null, 0, false);
	}

	public IDeleteOrphansReply orphans() throws RetryException, InterruptedException {
		// Read once, because the nested head and delete requests are built through separate
		// builders and must target the same account and container.
		final String accountId = getBuilder().getAccountId();
		final String containerId = getBuilder().getContainerId();

		// segment names by the name of their striped object, each with its UUID
		java.util.Map<String, java.util.Map<String, String>> segments = new LinkedHashMap<String, java.util.Map<String, String>>();
		// Each page starts after the last name of the previous page, and a page with an empty body
		// ends the loop. E.g. a page whose last line is "b" makes the next listing URL end with
		// "?marker=b".
		for (String marker = "";;) {
			Exchange listing = send(new Listing(marker), null, 0, false);
			String body;
			try {
				body = listing.readBody();
			} catch (IOException e) {
				// An unreadable body is raised as RetryException, the only checked failure this
				// method declares besides InterruptedException.
				throw new RetryException(e);
			}
			// A failed listing page is returned with its own headers and status, and its body text
			// as the message.
			if (!listing.isSuccessful())
				return new Reply(listing.getHeaders(), listing.getStatusCode(), body, getBuilder().getSendable());
			if (body.isEmpty())
				break;
			for (String name : body.split("\n")) {
				// group(1) is taken as the striped object's name and group(2) as the segment's
				// UUID; the map below is keyed that way.
				Matcher segment = StripeSegmentConfig.SEGMENT.matcher(name);
				if (segment.matches()) {
					if (!segments.containsKey(segment.group(1)))
						segments.put(segment.group(1), new LinkedHashMap<String, String>());
					segments.get(segment.group(1)).put(name, segment.group(2));
				}
				// Names that don't match still move the marker, so non-segment objects are never
				// listed twice.
				marker = name;
			}
		}

		int deleted = 0;
		for (java.util.Map.Entry<String, java.util.Map<String, String>> object : segments.entrySet()) {
			IHeadObjectReply head = getInternalRequestBuilderRoot().head().account(accountId).container(containerId)
					.object(object.getKey()).send();
			// A 404 means the striped object no longer exists, so every one of its segments is an
			// orphan; any other failure stops the work.
			if (!head.isSuccessful() && head.getStatus() != Status.NOT_FOUND)
				return failure(head);
			// For a missing object uuid stays null, and equals(null) is false, so no segment of it
			// is kept.
			String uuid = head.isSuccessful() ? Header.stripedObjectUuid.get(head) : null;
			for (java.util.Map.Entry<String, String> segment : object.getValue().entrySet()) {
				if (segment.getValue().equals(uuid))
					continue;
				IDeleteObjectReply delete = getInternalRequestBuilderRoot().delete().account(accountId)
						.container(containerId).object(segment.getKey()).send();
				// A segment already gone (404) is still counted, e.g. two deletes where one
				// answers 404 give a count of 2.
				if (!delete.isSuccessful() && delete.getStatus() != Status.NOT_FOUND)
					return failure(delete);
				deleted++;
			}
		}
		// Success is a built 204 reply with no headers and the count in its message, e.g. "Deleted
		// 3 orphaned stripe segments".
		return new Reply(new Map(), Status.NO_CONTENT.getStatusCode(),
				"Deleted " + deleted + " orphaned stripe segments", getBuilder().getSendable());
	}

	private static IDeleteOrphansReply failure(IReply reply) {
		// The failing head or delete reply is copied, so the caller sees the status, message and
		// context of that request rather than of the orphans request.
		return new Reply(reply.getHeaders(), reply.getStatus().getStatusCode(), reply.getMessage(), reply.getContext());
	}

	/**
	 * A GET of the names in the container after a marker, one a line.
	 */
	private class Listing implements ISendable {
		private final String marker;

		Listing(String marker) {
			this.marker = marker;
		}

		@Override
		public Method getMethod() {
			return Method.get;
		}

		@Override
		public String getUrl() {
			// The marker is URL-encoded as UTF-8, so a name containing a space or "&" stays one
			// query value; the first page sends an empty marker.
			return getObjectUrl() + "?marker=" + URLEncoder.encode(marker, StandardCharsets.UTF_8);
		}

		@Override
		public Map getHeaders() {
			// A fresh, empty header map each time: the listing carries none of the orphans
			// request's headers.
			return new Map();
		}

		@Override
		public IContent getContent() {
			return null;
		}

		@Override
		public long getConnectTimeout() {
			// The timeouts, buffer size and retry strategy come from the orphans request, so every
			// listing page is sent under the same settings.
			return getBuilder().getSendable().getConnectTimeout();
		}

		@Override
		public long getReadTimeout() {
			return getBuilder().getSendable().getReadTimeout();
		}

		@Override
		public int getBufferSize() {
			return getBuilder().getSendable().getBufferSize();
		}

		@Override
		public IRetryStrategy getRetryStrategy() {
			return getBuilder().getSendable().getRetryStrategy();
		}
	}
}

package oracle.cloudstorage.api.put;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.Reply;
import oracle.cloudstorage.concurrent.Future;

public class PutObjectReply extends Reply implements IPutObjectReply {

	private final long length;
	private final Future<String> md5;
	/**
	 * Set only for a put whose content went in other requests; getMd5 then answers from that
	 * reply.
	 */
	private final IPutObjectReply reply;

	/**
	 * @param length
	 *            the number of bytes sent, -1 if not known
	 * @param md5
	 *            the MD5 of the bytes sent, null for none
	 */
	public PutObjectReply(Map headers, int statusCode, String message, long length, Future<String> md5,
			IReply.Context context) {
		super(headers, statusCode, message, context);
		this.length = length;
		this.md5 = md5;
		// The MD5 then comes from this reply's own future.
		this.reply = null;
	}

	/**
	 * The reply to a put whose content was sent in other requests, the last of which the reply
	 * answers: the content, read to its end, is closed.
	 */
	public PutObjectReply(IPutObjectReply reply, IContent content) {
		// Takes the headers, status, message and context of the last request's reply.
		super(reply.getHeaders(), reply.getStatus().getStatusCode(), reply.getMessage(), reply.getContext());
		// No length or MD5 of its own, so toString shows "-1 bytes sent, MD5 null" even where
		// getMd5 gives one through the reply.
		this.length = -1L;
		this.md5 = null;
		this.reply = reply;
		// The caller hands the content over; it is closed here.
		content.close();
	}

	@Override
	public String getMd5(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException {
		if (reply != null)
			return reply.getMd5(timeout, unit);
		// Without an MD5 future this returns null at once, without waiting.
		return (md5 == null) ? null : md5.get(timeout, unit);
	}

	@Override
	public String toString() {
		// getNow does not wait, so an MD5 not yet done shows as whatever the future gives before
		// completion.
		return super.toString() + ", " + length + " bytes sent, MD5 " + ((md5 == null) ? null : md5.getNow());
	}
}

/*
 * Sends three kinds of put over HTTP: a single object, a container, and an archive for the service
 * to unpack. An object put wraps its body so that an MD5 is computed from the bytes read. An
 * archive put asks for a JSON summary and takes its status from that summary. Each put turns I/O
 * failure and interruption into RetryException, restoring the interrupt flag on interruption.
 */
package oracle.cloudstorage.api.put;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloudstorage.api.delete.IDeleteObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.request.processor.Content;
import oracle.cloudstorage.api.request.processor.Exchange;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.Reply;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.concurrent.Future;
import oracle.cloudstorage.io.Md5InputStream;

/**
 * Sends puts over HTTP.
 */
public class HttpPutRequestProcessor extends PutRequestProcessor {

	/**
	 * Makes a new processor for each put and hands it this factory, so the processor can build
	 * further requests through getInternalRequestBuilderRoot.
	 */
	public static final IProcessorFactory FACTORY = new IProcessorFactory() {

		@Override
		public IPutRequestProcessor put() {
			return new HttpPutRequestProcessor(this);
		}
	};

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	/**
	 * The service answers an archive put with a summary that holds the real status of the
	 * unpacking.
	 */
	private static final Pattern ARCHIVE_STATUS = Pattern.compile("\"Response Status\"\\s*:\\s*\"(\\d{3})");

	public HttpPutRequestProcessor(IProcessorFactory factory) {
		super(factory);
	}

	/**
	 * Sends one PUT of the content, an empty body where there is none; the content is closed once
	 * sent.
	 */
	@Override
	protected IPutObjectReply atomicObject(IContent content, IDeleteObjectReply existingObjectReply)
			throws RetryException {
		// With no content an empty body stands in, so the MD5 wrapping and Content-Type still
		// apply. That body goes unchunked, and write then drops Expect because its size is zero.
		IContent body = (content == null) ? new Content(null, getBuilder().getSendable().getBufferSize()) : content;
		Future<String> md5 = new Future<String>();
		// The reply holds this same future, so getMd5 waits on what the wrapping stream computes
		// from the bytes sent.
		body.wrapInputStream(new Md5InputStream(body.getInputStream(), md5));
		// Set before send, because open copies the builder's headers onto each connection.
		getBuilder().getSendable().getHeaders().put(Header.contentType, getContentType(DEFAULT_CONTENT_TYPE));
		try {
			Exchange exchange = send(body, (content == null) ? NO_CHUNKING : getBuilder().getChunkSize(),
					getBuilder().isExpect100ContinueEnabled());
			return new PutObjectReply(exchange.getHeaders(), exchange.getStatusCode(), exchange.readMessage(),
					exchange.getBytesSent(), md5, getBuilder().getSendable());
		} catch (IOException e) {
			throw new RetryException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so callers still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new RetryException(e);
		} finally {
			body.close();
		}
	}

	@Override
	public IPutContainerReply container() throws RetryException {
		try {
			return sendForReply(getBuilder().getSendable().getContent(), NO_CHUNKING, false);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RetryException(e);
		}
	}

	/**
	 * Sends the archive for the service to unpack; the content is closed once sent.
	 */
	@Override
	public IExtractArchiveReply archive() throws RetryException {
		getBuilder().getSendable().getHeaders().put("Accept", "application/json");
		try {
			Exchange exchange = send(getBuilder().getSendable().getContent(), getBuilder().getChunkSize(),
					getBuilder().isExpect100ContinueEnabled());
			String summary = exchange.readBody();
			int statusCode = exchange.getStatusCode();
			Matcher status = ARCHIVE_STATUS.matcher(summary);
			// Only a successful exchange takes the summary's status. For example, an HTTP 200
			// whose summary holds "Response Status": "400 Bad Request" becomes a 400 reply.
			// Without a match, the HTTP status stands.
			if (exchange.isSuccessful() && status.find())
				statusCode = Integer.parseInt(status.group(1));
			return new Reply(exchange.getHeaders(), statusCode, summary.trim(), getBuilder().getSendable());
		} catch (IOException e) {
			throw new RetryException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RetryException(e);
		} finally {
			getBuilder().getSendable().getContent().close();
		}
	}
}

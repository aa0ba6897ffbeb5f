package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.request.processor.IRequestProcessor;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Sends the request of a put builder.
 */
public interface IPutRequestProcessor extends IRequestProcessor<IPutRequestBuilder> {

	/**
	 * Puts the object: in stripes, in dynamic large object segments or at once, as the builder
	 * says.
	 */
	IPutObjectReply object() throws RetryException, InterruptedException;

	/**
	 * Puts the container, with the builder's content, if any, as its body.
	 */
	IPutContainerReply container() throws RetryException;

	/**
	 * Puts an archive for the service to unpack into objects.
	 */
	IExtractArchiveReply archive() throws RetryException;
}

/*
 * Sends a HEAD for the object its builder names, with no body, and reads the whole answer into a
 * reply.
 */
package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.request.processor.AbstractRequestProcessor;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Sends a HEAD of an object.
 */
public class HeadRequestProcessor extends AbstractRequestProcessor<IHeadRequestBuilder, HeadRequestProcessor> {

	public HeadRequestProcessor(IProcessorFactory factory) {
		super(factory);
	}

	public IHeadObjectReply object() throws RetryException, InterruptedException {
		// With null content the body is never written, so the chunk size and the Expect flag have
		// no effect.
		return sendForReply(null, 0, false);
	}
}

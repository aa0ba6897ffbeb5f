package oracle.cloudstorage.api.head;

import java.io.IOException;

import oracle.cloudstorage.api.request.processor.AbstractRequestProcessor;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.Reply;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Sends a HEAD of an object.
 */
public class HeadRequestProcessor extends AbstractRequestProcessor<IHeadRequestBuilder, HeadRequestProcessor> {

	public HeadRequestProcessor(IProcessorFactory factory) {
		super(factory);
	}

	public IHeadObjectReply object() throws RetryException, InterruptedException {
		Exchange exchange = send(null, 0, false);
		try {
			return new Reply(exchange.getHeaders(), exchange.getStatusCode(), exchange.readMessage(),
					getBuilder().getSendable());
		} catch (IOException e) {
			throw new RetryException(e);
		}
	}
}

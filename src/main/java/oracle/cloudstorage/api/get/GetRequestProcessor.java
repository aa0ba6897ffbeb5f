/*
 * Sends a GET and wraps the exchange in a GetObjectReply. A failure carries the service's text and
 * no data. A success carries the reason phrase and the body passed through the session's decrypt.
 */
package oracle.cloudstorage.api.get;

import java.io.IOException;

import oracle.cloudstorage.api.request.processor.AbstractRequestProcessor;
import oracle.cloudstorage.api.request.processor.Exchange;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Sends a GET of an object; the data of an object that carries envelope headers is decrypted
 * through the session's cipher.
 */
public class GetRequestProcessor extends AbstractRequestProcessor<IGetRequestBuilder, GetRequestProcessor> {

	public GetRequestProcessor(IProcessorFactory factory) {
		super(factory);
	}

	public IGetObjectReply object() throws RetryException, InterruptedException {
		Exchange exchange = send(null, 0, false);
		try {
			// A failure gets null data, so closing that reply does nothing to the exchange.
			if (!exchange.isSuccessful())
				return new GetObjectReply(exchange.getHeaders(), exchange.getStatusCode(), exchange.readMessage(),
						getBuilder().getSendable(), null);
			return new GetObjectReply(exchange.getHeaders(), exchange.getStatusCode(), exchange.getReason(),
					getBuilder().getSendable(), getSession().decrypt(exchange.getHeaders(), exchange.getInputStream()));
		} catch (IOException e) {
			// Closed only on an IOException. On success the stream belongs to the returned reply
			// and is closed when the reply is.
			exchange.close();
			throw new RetryException(e);
		}
	}
}

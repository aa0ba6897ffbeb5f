package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.retry.IRetryStrategy;

/**
 * A request as built, ready to be sent; it is also the context of the reply to it.
 */
public interface ISendable extends IReply.Context {

	/**
	 * @return the request's headers; changes to them change the request
	 */
	Map getHeaders();

	/**
	 * @return the body, null for none
	 */
	IContent getContent();

	/**
	 * @return the timeout in milliseconds, -1 for the default
	 */
	long getConnectTimeout();

	/**
	 * The read timeout is in milliseconds, with -1 for the default, like the connect timeout.
	 */
	long getReadTimeout();

	/**
	 * @return the size of the byte arrays that data is transferred through
	 */
	int getBufferSize();

	/**
	 * @return the strategy for I/O failures, null to send no request twice
	 */
	IRetryStrategy getRetryStrategy();
}

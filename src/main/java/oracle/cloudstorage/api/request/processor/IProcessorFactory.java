package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.put.IPutRequestProcessor;

/**
 * Makes the processors that send the requests that a builder builds.
 */
public interface IProcessorFactory {

	/**
	 * Makes the processor that sends the request of a put builder.
	 */
	IPutRequestProcessor put();
}

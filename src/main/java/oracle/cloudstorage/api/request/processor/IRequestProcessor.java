package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.IRequestBuilder;

/**
 * Sends the request of one builder.
 */
public interface IRequestProcessor<B extends IRequestBuilder> {

	/**
	 * Gives the processor the builder whose request it is to send.
	 */
	void setBuilder(B builder);
}

/*
 * Starts a new builder for each HTTP method and binds the session and a processor to it, so the
 * chain it returns can be sent. Every builder starts from the same parent, so with a parent each
 * new request copies its headers and falls back to its account. A put gets its processor from the
 * factory, which decides how the put is sent. Get, head and delete get fixed processor classes,
 * each given the factory.
 */
package oracle.cloudstorage.api.request.builder;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.delete.DeleteRequestBuilder;
import oracle.cloudstorage.api.delete.DeleteRequestProcessor;
import oracle.cloudstorage.api.delete.IDeleteRequestBuilder;
import oracle.cloudstorage.api.get.GetRequestBuilder;
import oracle.cloudstorage.api.get.GetRequestProcessor;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.HeadRequestBuilder;
import oracle.cloudstorage.api.head.HeadRequestProcessor;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.put.IPutRequestBuilder;
import oracle.cloudstorage.api.put.PutRequestBuilder;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;

/**
 * Starts the builders of a session's requests.
 */
public class RequestBuilderRoot {

	private final ISession session;
	private final IProcessorFactory factory;
	/**
	 * Null for requests that start from nothing, in which case the account comes from the session.
	 */
	private final IRequestBuilder parent;

	/**
	 * @param parent
	 *            the request that the built ones start from, null for none
	 */
	public RequestBuilderRoot(ISession session, IProcessorFactory factory, IRequestBuilder parent) {
		this.session = session;
		this.factory = factory;
		this.parent = parent;
	}

	public IPutRequestBuilder.RetryStrategy put() {
		return new PutRequestBuilder(parent).root(session, factory.put());
	}

	public IGetRequestBuilder.Header get() {
		return new GetRequestBuilder(parent).root(session, new GetRequestProcessor(factory));
	}

	public IHeadRequestBuilder.Account head() {
		return new HeadRequestBuilder(parent).root(session, new HeadRequestProcessor(factory));
	}

	public IDeleteRequestBuilder.Account delete() {
		return new DeleteRequestBuilder(parent).root(session, new DeleteRequestProcessor(factory));
	}
}

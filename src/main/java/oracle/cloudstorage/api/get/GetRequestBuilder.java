/*
 * Chains a GET. root binds the session and processor and returns the header step, which may be
 * called repeatedly before the container is named. Then come the object and send, which runs the
 * processor's object method on the values the steps stored. There is no account step, so the
 * account comes from getAccountId's fallback.
 */
package oracle.cloudstorage.api.get;

import java.util.Map;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.builder.AbstractRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Creates a new HTTP GET request builder.
 */
public class GetRequestBuilder extends AbstractRequestBuilder<IGetRequestBuilder, GetRequestProcessor>
		implements
			IGetRequestBuilder {

	public GetRequestBuilder(IRequestBuilder that) {
		super(that, Method.get);
	}

	public IGetRequestBuilder.Header root(ISession session, GetRequestProcessor processor) {
		createContext(session, processor);
		return new Header();
	}

	private class Header implements IGetRequestBuilder.Header {

		/**
		 * Returns the same step rather than a new one, so header can be called any number of times
		 * before container.
		 */
		@Override
		public Header header(Iterable<Map.Entry<String, String>> headerProvider) {
			addHeaders(headerProvider);
			return this;
		}

		@Override
		public IGetRequestBuilder.Object container(String containerId) {
			setContainerId(containerId);
			return new Object();
		}
	}

	private class Object implements IGetRequestBuilder.Object {

		@Override
		public Send object(String objectId) {
			// The Send step is only reachable after both container and object are set, so the
			// processor never runs without them.
			setObjectId(objectId);
			return new Send() {

				@Override
				public IGetObjectReply send() throws RetryException, InterruptedException {
					return getProcessor().object();
				}
			};
		}
	}
}

/*
 * Builds a HEAD of one object as a chain of steps, each setting a field of the shared builder
 * state and returning the next step. The root step binds the session and processor. Account
 * extends Container, so the account step may be skipped, and then the account comes from the
 * parent request or the session. The container and object steps then complete the path, and send
 * hands the built request to the processor.
 */
package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.builder.AbstractRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Creates a new HTTP HEAD request builder.
 */
public class HeadRequestBuilder extends AbstractRequestBuilder<IHeadRequestBuilder, HeadRequestProcessor>
		implements
			IHeadRequestBuilder {

	public HeadRequestBuilder(IRequestBuilder that) {
		super(that, Method.head);
	}

	/**
	 * Must come first: createContext ties the processor to this builder, and send later reaches
	 * the processor through getProcessor.
	 */
	public IHeadRequestBuilder.Account root(ISession session, HeadRequestProcessor processor) {
		createContext(session, processor);
		return new Account();
	}

	private class Account extends Container implements IHeadRequestBuilder.Account {

		@Override
		public Container account(String accountId) {
			setAccountId(accountId);
			return new Container();
		}
	}

	private class Container implements IHeadRequestBuilder.Container {

		@Override
		public IHeadRequestBuilder.Object container(String containerId) {
			setContainerId(containerId);
			return new IHeadRequestBuilder.Object() {

				@Override
				public Send object(String objectId) {
					setObjectId(objectId);
					return new Send() {

						@Override
						public IHeadObjectReply send() throws RetryException, InterruptedException {
							// The processor reads the account, container and object that the
							// earlier steps set on this builder.
							return getProcessor().object();
						}
					};
				}
			};
		}
	}
}

/*
 * Guides a DELETE through fixed steps. root binds the session and processor, then comes an
 * optional account, then the container, then either one object or the container's orphaned
 * segments. Each step stores its value in the request state kept by AbstractRequestBuilder and
 * returns the next step. send hands control to the processor, which reads those values back.
 */
package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.builder.AbstractRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Creates a new HTTP DELETE request builder.
 */
public class DeleteRequestBuilder extends AbstractRequestBuilder<IDeleteRequestBuilder, DeleteRequestProcessor>
		implements
			IDeleteRequestBuilder {

	public DeleteRequestBuilder(IRequestBuilder that) {
		super(that, Method.delete);
	}

	/**
	 * Account extends Container, so a caller may skip account and call container directly. The
	 * account is then left unset on this request, and getAccountId falls back as IRequestBuilder
	 * describes.
	 */
	public IDeleteRequestBuilder.Account root(ISession session, DeleteRequestProcessor processor) {
		createContext(session, processor);
		return new Account();
	}

	private class Account extends Container implements IDeleteRequestBuilder.Account {

		@Override
		public Container account(String accountId) {
			setAccountId(accountId);
			return new Container();
		}
	}

	private class Container implements IDeleteRequestBuilder.Container {

		@Override
		public Target container(String containerId) {
			setContainerId(containerId);
			return new Target() {

				// The orphans path sets no object ID; only the object path below does.
				@Override
				public Orphans orphans() {
					return new Orphans() {

						@Override
						public IDeleteOrphansReply send() throws RetryException, InterruptedException {
							return getProcessor().orphans();
						}
					};
				}

				@Override
				public IDeleteRequestBuilder.Object object(String objectId) {
					setObjectId(objectId);
					return new IDeleteRequestBuilder.Object() {

						@Override
						public IDeleteObjectReply send() throws RetryException, InterruptedException {
							// Both send methods run the processor only at send time, so every
							// value set by the earlier steps is in place by then.
							return getProcessor().object();
						}
					};
				}
			};
		}
	}
}

package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds a DELETE of an object, {@code delete().account(a).container(c).object(o).send()}, or of
 * the orphaned stripe segments of a container, {@code delete().account(a).container(c).orphans().send()}.
 */
public interface IDeleteRequestBuilder extends IRequestBuilder {

	/**
	 * Account extends Container, so the account step is optional.
	 */
	interface Account extends Container {
		Container account(String accountId);
	}

	interface Container {
		Target container(String containerId);
	}

	interface Target {
		Orphans orphans();

		Object object(String objectId);
	}

	interface Orphans {
		IDeleteOrphansReply send() throws RetryException, InterruptedException;
	}

	/**
	 * Inside this interface and the classes that implement it, Object names this type, not
	 * java.lang.Object.
	 */
	interface Object {
		IDeleteObjectReply send() throws RetryException, InterruptedException;
	}
}

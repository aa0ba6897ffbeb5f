package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds a HEAD of an object: {@code head().account(a).container(c).object(o).send()}, the
 * account being the session's unless given.
 */
public interface IHeadRequestBuilder extends IRequestBuilder {

	/**
	 * Extends Container so the account step can be skipped; the account then comes from the parent
	 * request, else the session.
	 */
	interface Account extends Container {
		Container account(String accountId);
	}

	interface Container {
		Object container(String containerId);
	}

	interface Object {
		Send object(String objectId);
	}

	/**
	 * Only the object step leads here, so a HEAD always names an object.
	 */
	interface Send {
		IHeadObjectReply send() throws RetryException, InterruptedException;
	}
}

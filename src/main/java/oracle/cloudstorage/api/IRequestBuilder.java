package oracle.cloudstorage.api;

import oracle.cloudstorage.api.request.processor.ISendable;

/**
 * A request being built.
 */
public interface IRequestBuilder {

	ISession getSession();

	/**
	 * @return the request as it stands, ready to be sent
	 */
	ISendable getSendable();

	/**
	 * @return the account set on this request, else the one of the request it started from, else
	 *         the session's
	 */
	String getAccountId();

	/**
	 * A DELETE of orphans sets a container but no object.
	 */
	String getContainerId();

	String getObjectId();
}

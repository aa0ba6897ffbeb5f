package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds the authentication of a session:
 * {@code auth().keepAlive(k).url(u).user(service, identityDomain, user).password(p).send()}, a GET of
 * {@code <u>/auth/v1.0} as the user of the account {@code service-identityDomain}.
 */
public interface IAuthRequestBuilder {

	/**
	 * KeepAlive extends Url, so keepAlive() may be skipped and the chain started at url().
	 */
	interface KeepAlive extends Url {
		Url keepAlive(ReAuthOnResponseStatus keepAlive);
	}

	interface Url {
		User url(String url);
	}

	interface User {
		Password user(String service, String identityDomain, String user);
	}

	interface Password {
		Send password(String password);
	}

	interface Send {
		IAuthReply send() throws RetryException, InterruptedException;
	}
}

/*
 * Collects the keep-alive rule, URL, account and user of an authentication one step at a time,
 * then hands them to the session on send. Each step returns the next IAuthRequestBuilder
 * interface, so the calls come in one fixed order. The URL and user are kept in fields of the
 * builder, while the password lives only in the closure of the last step.
 */
package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.api.session.Session;

/**
 * Creates a new authentication request builder for a session.
 */
public class AuthRequestBuilder implements IAuthRequestBuilder.KeepAlive {

	private final Session session;
	private ReAuthOnResponseStatus keepAlive;
	private String url;
	private String accountId;
	private String user;

	public AuthRequestBuilder(Session session) {
		this.session = session;
	}

	@Override
	public IAuthRequestBuilder.Url keepAlive(ReAuthOnResponseStatus keepAlive) {
		this.keepAlive = keepAlive;
		return this;
	}

	@Override
	public IAuthRequestBuilder.User url(String url) {
		this.url = url;
		return new IAuthRequestBuilder.User() {

			@Override
			public IAuthRequestBuilder.Password user(String service, String identityDomain, String user) {
				// The account is joined from the two names, e.g. service "Storage" and identity
				// domain "acme" give "Storage-acme".
				AuthRequestBuilder.this.accountId = service + "-" + identityDomain;
				AuthRequestBuilder.this.user = user;
				return new IAuthRequestBuilder.Password() {

					@Override
					public IAuthRequestBuilder.Send password(final String password) {
						return new IAuthRequestBuilder.Send() {

							@Override
							public IAuthReply send() throws RetryException {
								// The fields are read when send runs, not when the steps are
								// called. keepAlive is null if the chain started at url, since
								// KeepAlive extends Url.
								return session.authenticate(AuthRequestBuilder.this.url, accountId,
										AuthRequestBuilder.this.user, password, keepAlive);
							}
						};
					}
				};
			}
		};
	}
}

/*
 * A Jersey client filter that adds an X-Auth-Token header to each request. When the reply is 401
 * and the provider can re-authenticate, it re-authenticates and sends the request once more to the
 * next handler.
 */
package oracle.cloud.storage.internal;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.spi.CloudStorageAuthenticationProvider;
import oracle.cloud.storage.spi.CloudStorageReAuthenticationProvider;

final class TokenAuthFilter extends ClientFilter {

	private static final String AUTH_HEADER = "X-Auth-Token";
	private final String token;
	/**
	 * Null when built with the one-argument constructor, so the instanceof test in handle fails
	 * and 401 replies are returned as they are.
	 */
	private CloudStorageAuthenticationProvider provider;
	private Client client;
	private CloudStorageConfig config;
	
	// Constructor
	public TokenAuthFilter(String token) {
		this.token = token;
	}
	
	// Constructor
	public TokenAuthFilter(String token, CloudStorageAuthenticationProvider provider, Client client, CloudStorageConfig config) {
		this.token = token;
		this.provider = provider;
		this.client = client;
		this.config = config;
	}

	@Override
	public ClientResponse handle(ClientRequest cr) throws ClientHandlerException {

		// A token already present on the request is kept, not overwritten.
		if (!cr.getMetadata().containsKey(AUTH_HEADER)) {
			cr.getMetadata().add(AUTH_HEADER, this.token);
		}

		ClientResponse crs = getNext().handle(cr);
		if (crs.getClientResponseStatus()==ClientResponse.Status.UNAUTHORIZED && this.provider instanceof CloudStorageReAuthenticationProvider) {
			// Removed before re-authenticating, so the provider can install a filter with the new
			// token without this one running again; it is put back if re-authenticating fails.
			crs.close();
			this.client.removeFilter(this);
			try {
				((CloudStorageReAuthenticationProvider)this.provider).reauthenticate(client, this.config, cr);
			} catch (RuntimeException e) {
				this.client.addFilter(this);
				throw e;
			}
			// The retry happens once, and its response is returned even if it is 401 again. After
			// a successful re-authentication, this filter stays removed from the client.
			return getNext().handle(cr);
		}
		return crs;
	}
}

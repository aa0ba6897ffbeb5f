/*
 * Adds a Jersey basic-auth filter to the client, so each request it sends carries the configured
 * user name and password as HTTP Basic credentials.
 */
package oracle.cloud.storage.internal;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.spi.CloudStorageAuthenticationProvider;

public class BasicAuthenticationProvider implements
		CloudStorageAuthenticationProvider {

	@Override
	public void authenticate(Client client, CloudStorageConfig config) {
		client.addFilter(new HTTPBasicAuthFilter(config.getUsername(),
				new String(config.getPassword())));
	}

}

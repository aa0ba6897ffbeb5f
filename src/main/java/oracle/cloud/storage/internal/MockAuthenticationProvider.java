/*
 * Implements the authentication hook as a no-op: authenticate leaves both the client and the
 * config untouched.
 */
package oracle.cloud.storage.internal;

import com.sun.jersey.api.client.Client;

import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.spi.CloudStorageAuthenticationProvider;

public class MockAuthenticationProvider implements CloudStorageAuthenticationProvider {

	@Override
	public void authenticate(Client client, CloudStorageConfig config) {
	}
}

package oracle.cloud.storage.spi;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientRequest;

import oracle.cloud.storage.CloudStorageConfig;

/**
 * An authentication provider that can authenticate again when a request is refused, so that the
 * request can be sent once more.
 */
public interface CloudStorageReAuthenticationProvider {

    /**
     * Authenticate the client again and give the refused request the new credentials.
     *
     * @param client - the client used for every request of the storage
     * @param config - configuration settings
     * @param request - the request that was refused
     */
    void reauthenticate(Client client, CloudStorageConfig config, ClientRequest request);
}

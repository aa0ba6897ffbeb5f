package oracle.cloud.storage.spi;

import com.sun.jersey.api.client.Client;

import oracle.cloud.storage.CloudStorageConfig;

/**
 * Makes a client send the credentials of a config, usually by adding a filter to it.
 */
public interface CloudStorageAuthenticationProvider {

    /**
     * Authenticate the client with the credentials of the config.
     *
     * @param client - the client used for every request of the storage
     * @param config - configuration settings
     */
    void authenticate(Client client, CloudStorageConfig config);
}

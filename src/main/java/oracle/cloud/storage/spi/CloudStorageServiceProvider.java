package oracle.cloud.storage.spi;

import oracle.cloud.storage.CloudStorage;
import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.EncryptedCloudStorage;

/**
 * A named source of storages, found by CloudStorageFactory through the ServiceLoader.
 */
public interface CloudStorageServiceProvider {

    /**
     * Get the name that a config selects this provider by.
     *
     * @return String provider name
     */
    String getName();

    /**
     * Create a storage for the given config.
     *
     * @param config - configuration settings
     *
     * @return CloudStorage instance
     */
    CloudStorage createCloudStorage(CloudStorageConfig config);

    /**
     * Create an encrypting storage for the given config.
     *
     * @param config - configuration settings
     *
     * @return EncryptedCloudStorage instance
     */
    EncryptedCloudStorage createEncryptedCloudStorage(CloudStorageConfig config);

    /**
     * Check that the config holds what this provider needs.
     *
     * @param config - configuration settings
     *
     * @throws IllegalArgumentException if a required setting is missing
     */
    void validateConfig(CloudStorageConfig config);
}

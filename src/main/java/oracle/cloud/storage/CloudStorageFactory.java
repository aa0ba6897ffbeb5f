package oracle.cloud.storage;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.storage.spi.CloudStorageServiceProvider;

/**
 * Factory for getting a new instance of an {@link CloudStorage}
 * implementation.
 */
public class CloudStorageFactory {
    private static final String DEFAULT_PROVIDER = "cloud";
    private static final String JAVASERVICE_PROVIDER = "javaservice";
    private static final Logger logger = Logger.getLogger("oracle.cloud.storage");

    /**
     * Returns a new instance of a <code>CloudStorage</code> interface
     * implementation.  CloudStorage is used to access block-based
     * cloud storage system. The <code>config</code> should contain
     * necessary credentials and configuration information for the
     * system.
     *
     * @param config - configuration settings
     *
     * @return CloudStorage instance
     */
    public static CloudStorage getStorage(CloudStorageConfig config) {
        // The provider is resolved first, then asked to validate the config, then asked to build
        // the storage. If no provider matched, getProvider returns null and this line throws
        // NullPointerException.
        final CloudStorageServiceProvider provider = getProvider(config);
        provider.validateConfig(config);
        return provider.createCloudStorage(config);
    }

    /**
     * Returns a new instance of a <code>EncryptedCloudStorage</code> interface
     * implementation.  EncryptedCloudStorage is used to access block-based
     * cloud storage system. The <code>config</code> should contain
     * necessary credentials and configuration information for the
     * system.
     *
     * @param config - configuration settings
     *
     * @return EncryptedCloudStorage instance
     */
    public static EncryptedCloudStorage getEncryptedStorage(CloudStorageConfig config) {
        final CloudStorageServiceProvider provider = getProvider(config);
        provider.validateConfig(config);
        return provider.createEncryptedCloudStorage(config);
    }

    
	private static Iterator<CloudStorageServiceProvider> loadProviders() {
		final ServiceLoader<CloudStorageServiceProvider> loader 
							= ServiceLoader.load(CloudStorageServiceProvider.class);
		return loader.iterator();
	}
	
	/**
	 * A null config behaves like a config with no provider name set.
	 */
	private static CloudStorageServiceProvider getProvider(CloudStorageConfig config) {
		String name = null;
		if (config != null) {
			name = config.getProvider();

		}

		final Iterator<CloudStorageServiceProvider> iterator = loadProviders();
		CloudStorageServiceProvider standard = null;
		while (iterator.hasNext()) {
			CloudStorageServiceProvider impl = null;
			try {
				// A provider entry that cannot be loaded is logged and skipped, so one broken
				// provider does not stop the others from being found.
				impl = iterator.next();

			} catch (ServiceConfigurationError error) {
				logger.log(Level.WARNING, 
						   "Encountered bad CloudStorageProvider", error);
				continue;
			}

			// With a configured name, the first provider whose name matches is returned. If none
			// matches, the result is null, because the default is only tracked when no name is
			// configured.
			if (name != null && impl.getName().equals(name)) {
				return impl;
				
			} else if (name == null) {
				// without a configured name, a "javaservice" provider wins over the default one
				if (impl.getName().equals(DEFAULT_PROVIDER)) {
					standard = impl;
					
				} else if (impl.getName().equals(JAVASERVICE_PROVIDER)) {
					return impl;
				}
			}
		}
		
		// This is the "cloud" provider if one was seen, otherwise null.
		return standard;
	}
}

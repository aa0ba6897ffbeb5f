/*
 * Creates CloudStorage and EncryptedCloudStorage instances. For services that a StorageHelper
 * reports as associated, it fills their configuration from that helper. The helper implementation
 * is loaded by class name in the constructor. For an associated service name, a config is built
 * once from the helper's properties, credentials and key pair, and cached by name. Optional fields
 * the caller set are then applied to a clone of it. For a name that is not associated, the
 * caller's config is checked by the superclass and used as given. Created storages are cached
 * under the caller's config, so later calls with an equal config return the same instance.
 */
package oracle.cloud.storage.javaservice;

import java.io.IOException;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.cloud.storage.CloudStorage;
import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.EncryptedCloudStorage;
import oracle.cloud.storage.internal.CloudStorageServiceProviderImpl;

/**
 * Java Cloud Service Provider for Cloud Storage.
 */
public class JavaServiceCloudStorageProvider extends CloudStorageServiceProviderImpl {
    /**
     * Keyed by service name; getConfig removes an entry once the helper stops reporting the
     * service as associated.
     */
    private final Map<String, CloudStorageConfig> configCache = new HashMap<String, CloudStorageConfig>();
    /**
     * Keyed by the config the caller passed, not by the processed one returned from processConfig.
     */
    private final Map<CloudStorageConfig, CloudStorage> storageCache = new HashMap<CloudStorageConfig, CloudStorage>();
    private final Map<CloudStorageConfig, EncryptedCloudStorage> encryptedStorageCache = new HashMap<CloudStorageConfig, EncryptedCloudStorage>();
    private final StorageHelper helper;

    /**
     * A missing class or a failed instantiation is printed and then wrapped in an IOException, so
     * the provider cannot be built without a helper.
     */
    public JavaServiceCloudStorageProvider() throws IOException {
        try {
            Class<?> clz = Class.forName(StorageHelper.IMPL_CLASS_NAME);
            helper = (StorageHelper)clz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            //This can be really a ClassNotFoundException
            throw new IOException(e);
        }
    }

    @Override
    public final String getName() {
        return StorageHelper.PROVIDER_NAME;
    }

    /**
     * Association is checked before the cache on every call, so a cached config is returned only
     * while the service is still associated; null means the service is not associated or has no
     * properties.
     */
    private CloudStorageConfig getConfig(String serviceName) {
        CloudStorageConfig csc = configCache.get(serviceName);
        if (!helper.isServiceAssociated(serviceName)) {
            if (csc != null) {
                configCache.remove(serviceName);
            }
            return null;
        }

        if (csc != null) {
            return csc;
        }

        csc = createConfig(serviceName);
        // A null result is not cached, so the next call for this name tries to build the config
        // again.
        if (csc == null) {
            return null;
        }
        configCache.put(serviceName, csc);
        return csc;
    }

    private synchronized CloudStorageConfig createConfig(String serviceName) {
        try {
            Properties props =  helper.getStorageProperties(serviceName);
            if (props == null) {
                return null;
            }
            // By the casts below, element 0 is the username and element 1 is the char[] password.
            Object[] creds = helper.getCredentials(serviceName);
            KeyPair kp = null;
            // A SecurityException from getKeyPair is printed and ignored, and the config is built
            // without a key pair.
            try {
                kp = helper.getKeyPair(serviceName);
            } catch(java.lang.SecurityException se) {
                se.printStackTrace();
            }
            CloudStorageConfig config = new CloudStorageConfig();
            config.setUsername((String)creds[0]).
                   setPassword((char[])creds[1]);
            if (kp != null) {
                config.setKeyPair(kp);
            }
            // Property keys not listed here are ignored; a chunk size that is not an integer
            // throws NumberFormatException, which the IOException handler does not catch.
            for (String k : props.stringPropertyNames()) {
                String val = props.getProperty(k);
                if (k.equals(StorageHelper.SERVICENAME_PROPERTY_NAME)) {
                    config.setServiceName(val);
                } else if(k.equals(StorageHelper.URL_PROPERTY_NAME)) {
                    config.setServiceUrl(val);
                } else if(k.equals(StorageHelper.CHUNK_SIZE)) {
                    config.setChunkSize(Integer.parseInt(val));
                } else if(k.equals(StorageHelper.AUTHENTICATION_PROVIDER)) {
                    config.setAuthProvider(val);
                } else if(k.equals(StorageHelper.SERVICE_PREFIX)) {
                    config.setServicePrefix(val);
                } else if(k.equals(StorageHelper.LOG_FILTER)) {
                    config.setLogFilter(val);
                }
            }
            return config;
        } catch (IOException ioe) {
            return null;
        }
    }
    
    /**
     * Only the service name is required here; for names that are not associated, processConfig
     * runs the superclass checks instead.
     */
    @Override
    public final void validateConfig(CloudStorageConfig config) {
        if (config.getServiceName() == null) {
            throw new IllegalArgumentException("service name is not set");
        }
    }

    private CloudStorageConfig processConfig(CloudStorageConfig other) {
        CloudStorageConfig csc = getConfig(other.getServiceName());
        if (csc == null) {
            super.validateConfig(other);
            return other;
        }
        // Cloning keeps the cached config free of per-call overrides. Service name, URL, username
        // and password always come from the helper's config, never from the caller.
        CloudStorageConfig jsConfig = csc.clone(); 
        
        //These can be overridden in the code using user defaults
        if (other.getAuthProvider() != null) {
            jsConfig.setAuthProvider(other.getAuthProvider());
        }
        // A chunk size of -1 means unset; for the other overridable fields, null means unset.
        if (other.getChunkSize() != -1) {
            jsConfig.setChunkSize(other.getChunkSize());
        }
        if (other.getServicePrefix() != null) {
            jsConfig.setServicePrefix(other.getServicePrefix());
        }
        if (other.getKeyPair() != null) {
            jsConfig.setKeyPair(other.getKeyPair());
        }
        if (other.getLogFilter() != null) {
            jsConfig.setLogFilter(other.getLogFilter());
        }
        return jsConfig; 
    }

    @Override
    public final synchronized CloudStorage createCloudStorage(CloudStorageConfig config) {
        // The cache is checked before processConfig, so a storage stays in use even if the
        // service's association changes later.
        CloudStorage storage = storageCache.get(config);
        if (storage != null) {
            return storage;
        }
        CloudStorageConfig csc = processConfig(config);
        storage = super.createCloudStorage(csc);
        // A null storage is not cached.
        if (storage != null) {
            storageCache.put(config, storage);
        }
        return storage;
    }

    @Override
    public final synchronized EncryptedCloudStorage createEncryptedCloudStorage(CloudStorageConfig config) {
        // Kept in a separate cache, so one config can map to both a plain and an encrypted
        // storage.
        EncryptedCloudStorage storage = encryptedStorageCache.get(config);
        if (storage != null) {
            return storage;
        }
        CloudStorageConfig csc = processConfig(config);
        storage = super.createEncryptedCloudStorage(csc);
        if (storage != null) {
            encryptedStorageCache.put(config, storage);
        }
        return storage;
    }
}

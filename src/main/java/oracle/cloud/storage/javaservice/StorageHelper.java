/*
 * Declares the per-service lookups the Java service provider depends on: whether a service name is
 * associated, and that service's properties, credentials and key pair. It also holds the constant
 * names and keys they use. JavaServiceCloudStorageProvider and TokenAuthenticationProvider load an
 * implementation reflectively by class name.
 */
package oracle.cloud.storage.javaservice;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Properties;

public interface StorageHelper {
    public static final String NAME = "java-service-cloud-storage-provider";
    public static final String CRED_MAP_NAME = "storage.service.association";
    /**
     * Has the same value as CRED_MAP_NAME.
     */
    public static final String KEYSTORE_STRIPE = "storage.service.association";
    public static final String KEYSTORE_NAME = "keypairs";
    public static final String CERT_ALIAS_PREFIX = "storage.service.keystore.cert.alias.";
    public static final String KEY_ALIAS_PREFIX = "storage.service.keystore.key.alias.";
    public static final String CRED_KEY_PASS = "storage.service.keystore.key.password";
    public static final String CRED_KEY_NAME = "default";
    public static final String CRED_KEYPAIR_NAME = "key-pair";



    public static final String DEFAULT_ASSOCIATION_PROPERTIES_LOCATION = "/customer/storage/";
    public static final String ASSOCIATION_PROPERTIES_LOCATION = "oracle.cloud.storage.association.properties.dir";
    /**
     * Read by JavaServiceCloudStorageProvider.createConfig together with URL_PROPERTY_NAME,
     * CHUNK_SIZE, AUTHENTICATION_PROVIDER, SERVICE_PREFIX and LOG_FILTER; that code does not read
     * the user and password keys and takes credentials from getCredentials instead.
     */
    public static final String SERVICENAME_PROPERTY_NAME = "cloud.storage.name";
    public static final String URL_PROPERTY_NAME = "cloud.storage.url";
    public static final String USER_PROPERTY_NAME = "cloud.storage.user";
    public static final String PASSWORD_PROPERTY_NAME = "cloud.storage.password";
    public static final String JNDI_NAME = "oracle.cloud.storage.provider";

    /**
     * TokenAuthenticationProvider writes this class name as its own literal, so both must stay
     * equal.
     */
    public static final String IMPL_CLASS_NAME = "oracle.cloud.storage.javaservice.StorageHelperImpl";
    /**
     * Returned by JavaServiceCloudStorageProvider.getName.
     */
    public static final String PROVIDER_NAME = "javaservice";
    public static final String CHUNK_SIZE = "cloud.storage.chunk-size";
    public static final String AUTHENTICATION_PROVIDER = "cloud.storage.auth-provider";
    public static final String SERVICE_PREFIX = "cloud.storage.service-prefix";
    public static final String LOG_FILTER = "cloud.storage.log-filter";

    public static final String WEBAPP_CONTEXT_PARAM_STORAGE_NAME = "oracle.cloud.storage.redirect-service-name";
    public static final String WEBAPP_CONTEXT_PARAM_STORAGE_RULE_PREFIX = "oracle.cloud.storage.redirect-service-rule.";

    boolean isServiceAssociated(String serviceName);
    /**
     * A null result or an IOException makes the provider give up on the helper config for that
     * name.
     */
    Properties getStorageProperties(String serviceName) throws IOException;
    /**
     * Callers cast element 0 to String (username) and element 1 to char[] (password).
     */
    Object[] getCredentials(String serviceName);
    /**
     * Callers accept a null result, and JavaServiceCloudStorageProvider also ignores a
     * SecurityException; in both cases no key pair is set.
     */
    KeyPair getKeyPair(String serviceName);
}

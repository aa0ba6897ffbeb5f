package oracle.cloud.storage;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.util.Arrays;

/**
 * Configuration object used to describe necessary credentials and
 * settings for communication to remote cloud storage service. The
 * following configurations are supported:
 * 
 * <p>
 * Simple Storage Service {@link oracle.cloud.storage.SimpleStorageService} 
 * <pre>{@code   new CloudStorageConfig().setServiceName("foo")
 *                                   .setServiceUrl("https://storage.example")
 *                                   .setUsername("abc")
 *                                   .setPassword("12345".toCharArray())
 * }</pre>
 * 
 * <p>
 * Hadoop File System {@link oracle.cloud.storage.HadoopFileSystem}
 * <pre>{@code   new CloudStorageConfig().setUsername("user");
 * }</pre>
 * 
 */
public final class CloudStorageConfig implements Cloneable {
    
    /**
     * Fields are plain state with no validation. Each setter returns this for chaining, except the
     * newest-copy flag setter, which returns void.
     */
    private String serviceName;   // id  for service
    private URL serviceUrl;       // url to service
    private String user;          // username 
    /**
     * Held as a char array rather than a String. setPassword stores a private copy of the caller's
     * array. clone gives the clone its own copy as well.
     */
    private char[] creds;         // password or auth string
    private KeyPair keyPair;      // asymmetric public/private key pair for encryption
    private String provider;      // provider name
    private int chunkSize = -1;   // target chunk size used when storing objects, -1 if not set
	/**
	 * -1 means "not set". A caller can therefore tell an unset timeout apart from an explicit 0.
	 */
	private int connectTimeout = -1;    // connection timeout for http connections
    private String logFilter;     // classname of HttpLogFilter implementation
    private String authProvider;
    private String servicePrefix;
    private boolean newestCopyRetrievalEnabled;

    /**
     * Only connectTimeout and chunkSize start with a non-default value (-1, not set). All other
     * fields start as null or false until a setter runs.
     */
    public CloudStorageConfig() {
        creds = null;
    }

    /**
     * Get the name (identifier) for the remote service.
     * 
     * @return String - service name
     * 
     * @see #setServiceName(String)
     */
    public String getServiceName() {
        return this.serviceName;
    }

    
    /**
     * Set the name (identifier) for the remote service.
     * <p>
     * This is one way to uniquely identify a remote service, as 
     * different services may have different URLs to access the
     * service.
     * 
     * @param name
     * 
     * @return CloudStorageConfig - this for method chaining
     * 
     * @see #setServiceUrl(String)
     * @see #setServiceUrl(URL)
     */
    public CloudStorageConfig setServiceName(String name) {
        this.serviceName = name;
        return this;
    }

    /**
     * Get the URL where the service can be accessed, if set.
     * <p>
     * This URL will be used to connect to the remote service. There
     * are two ways a URL can be configured:
     * <ol>
     * <li>{@link #setServiceUrl(String)} - use a String argument that defines the URL</li>
     * <li>{@link #setServiceUrl(URL)} - create a valid URL instance
     * to identify the cloud service</li>
     * </ol>
     * 
     * <p>
     * If the URL was not set in the configuration, it <b>may</b>
     * be set when the cloud service is connected to.
     * 
     * @return URL for the service or null if not configured
     * 
     * @see SimpleStorageService
     * @see HadoopFileSystem
     * 
     * @see #setServiceUrl(String)
     * @see #setServiceUrl(URL)
     */
    public URL getServiceUrl() {
        return this.serviceUrl;
    }

    /**
     * Set the String URL used to identify the remote cloud service.
     * 
     * @param serviceUrl - String URL or remote service
     * 
     * @return CloudStorageConfig - this for method chaining
     * 
     * @throws MalformedURLException if the URL String cannot be converted
     *          to a valid URL
     * 
     * @see #getServiceUrl()
     * @see #setServiceUrl(URL)
     */
    public CloudStorageConfig setServiceUrl(String serviceUrl) 
                              throws MalformedURLException {
        // The string is parsed here, so a malformed URL fails at configuration time with
        // MalformedURLException rather than at connect time.
        this.serviceUrl = new URL(serviceUrl);
        return this;
    }
    
    
    /**
     * Set the URL for the remote cloud service.
     * <p>
     * The <code>serviceUrl</code> usually consists of the scheme
     * (e.g. http, https), host, port, local path, etc.
     * 
     * @param serviceUrl
     * 
     * @return CloudStorageConfig - this for method chaining
     * 
     * @see #getServiceUrl() 
     * @see #setServiceUrl(String)
     */
    public CloudStorageConfig setServiceUrl(URL serviceUrl) {
        this.serviceUrl = serviceUrl;
        return this;
    }


    /**
     * Get the user/username to be used to identify the user
     * to the remote cloud service.
     * 
     * @return String user name
     */
    public String getUsername() {
        return this.user;
    }

    /**
     * Set the user name used to identify the user to the 
     * remote cloud service.
     * 
     * @param user
     * 
     * @return CloudStorageConfig - this for method chaining
     */
    public CloudStorageConfig setUsername(String user) {
        this.user = user;
        return this;
    }

    /**
     * Sets the user password or credentials for
     * authentication with remote service.
     * 
     * @param creds
     * 
     * @return CloudStorageConfig - this for method chaining
     */
    public CloudStorageConfig setPassword(char[] creds) {
    	// The array is copied so later changes to the caller's array do not alter the stored
    	// credentials. A null argument throws NullPointerException here.
        this.creds = Arrays.copyOf(creds, creds.length);
        return this;
    }

    
    /**
     * Get the password (if configured) for the user.
     * 
     * @return char[] password/credentials or null 
     *                if not configured.
     */
    public char[] getPassword() {
    	// This returns the stored array itself, not a copy. Writing into the result changes this
    	// config's credentials.
        return creds;
    }

    
    /**
     * Get the chunk size to be used when transferring data.
     * @return int chunk size used for transfers when storing objects.
     */
    public int getChunkSize() {
        return chunkSize;
    }

    
    /**
     * Set the chunk size to be used when transferring data.
     * @param chunkSize - target size for chunk segments 
     * 
     * @return CloudStorageConfig - this for method chaining
     */
    public CloudStorageConfig setChunkSize(int chunkSize) {
        // No range check is made. Zero or negative values are stored as given.
        this.chunkSize = chunkSize;
        return this;
    }

    
	/**
	 * Get the connection timeout (in msec) for HTTP connections.
	 * @return int timeout value, -1 if not set.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}
    
	
	/**
	 * Set the connection timeout for HTTP connections.
	 * @param timeout
	 * 
     * @return CloudStorageConfig - this for method chaining
	 */
	public CloudStorageConfig setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	    return this;
	}
    
    /**
     * Get the package name containing the HttpLogFilter implementation
     * to used. If no filter is specified, a DefaultHttpLogFilter instance
     * is used.
     * 
     * @return String classname of HttpLogFilter implementation
     */
    public String getLogFilter() {
        return this.logFilter;
    }
    
    /**
     * Set the package name containing the HttpLogFilter implementation
     * to used. If no filter is specified, DefaultHttpLogFilter is used.
     * 
     * @param filterName - classname of HttpLogFilter implementation
     * 
     * @return CloudStorageConfig - this for method chaining
     */
    public CloudStorageConfig setLogFilter(String filterName) {
        this.logFilter = filterName;
        return this;
    }

    /**
     * Get the package name containing the ServiceAuthentication provider 
     * implementation. 
     * 
     * @return String authentication provider classname
     */
    public String getAuthProvider() {
        return this.authProvider;
    }
    
    /**
     * Set the package name containing the ServiceAuthentication provider 
     * implementation.
     * 
     * @param providerName - classname of the authentication provider implementation
     * 
     * @return CloudStorageConfig - this for method chaining
     */
    public CloudStorageConfig setAuthProvider(String providerName) {
        this.authProvider = providerName;
        return this;
    }

    /**
     * Get the prefix for the remote service or container. If a valid
     * prefix has been set, all the objects will have the prefix added
     * to the container/key names for the represented filesystem.
     * 
     * @return String prefix for service/container or null
     */
    public String getServicePrefix() {
        return this.servicePrefix;
    }
    
    /**
     * Set the prefix for the remote service or container. If the configured
     * string represents a valid prefix, all objects will have the prefix
     * added to the container/key names for the represented filesystem.
     * 
     * @param prefix
     * 
     * @return CloudStorageConfig - this for method chaining
     */
    public CloudStorageConfig setServicePrefix(String prefix) {
        this.servicePrefix = prefix;
        return this;
    }

    /**
     * Asymmetric public/private keypair to be used when encrypting key content.
     * 
     * @return KeyPair
     */
    public KeyPair getKeyPair() {
		return keyPair;
	}


    /**
     * Sets the asymmetric public/private keypair to be used when storing
     * keys in encrypted form.
     * 
     * @param keyPair
     * 
     * @return CloudStorageConfig - this for method chaining
     */
	public CloudStorageConfig setKeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
	    return this;
	}


	
	/**
	 * Returns the name of the provider.
	 * @return String provider name
	 */
	public String getProvider() {
		return provider;
	}


	
	/**
	 * Sets the provider for this config.
	 * @param name - the provider name
	 * 
	 * @return CloudStorageConfig - this for method chaining
	 */
	public CloudStorageConfig setProvider(String name) {
		this.provider = name;
	    return this;
	}

	/**
	 * Not copied by any setter chain. This flag is carried over by clone along with the other
	 * fields.
	 */
	public boolean isNewestCopyRetrievalEnabled() {
		return newestCopyRetrievalEnabled;
	}

	public void setNewestCopyRetrievalEnabled(boolean newestCopyRetrievalEnabled) {
		this.newestCopyRetrievalEnabled = newestCopyRetrievalEnabled;
	}

    /**
     * Create a cloned copy of this config.
     * 
     * <p>The member variable values of objects are NOT cloned, except
     * for the credentials array, which is copied.
     */
    @Override
    public CloudStorageConfig clone() {
        // This is a field-by-field copy into a fresh instance. A field added to this class must
        // also be added here, or clones will silently lose it.
        final CloudStorageConfig cloned = new CloudStorageConfig();
        
        cloned.authProvider = authProvider;
        cloned.chunkSize = chunkSize;
        cloned.connectTimeout = connectTimeout;
        // Only the credentials get a new array. The clone and the original share the URL and
        // KeyPair references.
        cloned.creds = creds == null ? null : Arrays.copyOf(creds, creds.length);
        cloned.keyPair = keyPair;
        cloned.logFilter = logFilter;
        cloned.provider = provider;
        cloned.serviceName = serviceName;
        cloned.serviceUrl = serviceUrl;
        cloned.servicePrefix = servicePrefix;
        cloned.user = user;
        cloned.newestCopyRetrievalEnabled = newestCopyRetrievalEnabled;
        
        return cloned;
    }
}

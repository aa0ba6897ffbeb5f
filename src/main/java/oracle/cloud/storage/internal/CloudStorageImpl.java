package oracle.cloud.storage.internal;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.multipart.MultiPart;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.DatatypeConverter;

import oracle.cloud.storage.CloudStorage;
import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.exception.AccessDeniedException;
import oracle.cloud.storage.exception.AuthenticationException;
import oracle.cloud.storage.exception.CloudException;
import oracle.cloud.storage.exception.ContainerNotEmptyException;
import oracle.cloud.storage.exception.ExceptionUtil;
import oracle.cloud.storage.exception.InvalidContainerNameException;
import oracle.cloud.storage.exception.NoSuchContainerException;
import oracle.cloud.storage.exception.NoSuchObjectException;
import oracle.cloud.storage.exception.SystemException;
import oracle.cloud.storage.filters.HeaderOnlyLogger;
import oracle.cloud.storage.filters.StreamLogger;
import oracle.cloud.storage.model.AclType;
import oracle.cloud.storage.model.Container;
import oracle.cloud.storage.model.ContentRange;
import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.QueryOption;
import oracle.cloud.storage.model.QueryResult;
import oracle.cloud.storage.model.StorageInputMultistream;
import oracle.cloud.storage.model.StorageInputStream;
import oracle.cloud.storage.nls.ClientMessage;
import oracle.cloud.storage.spi.CloudStorageAuthenticationProvider;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CloudStorageImpl implements CloudStorage {

    private static final String API_VERSION = "v1";
    private static final int DEFAULT_CHUNK_SIZE = 2048;

    private static final String FULL_LOGGER = "full";
    private static final String HEADER_LOGGER = "headers";

    private static final String X_CONTAINER_META = "X-Container-Meta-";
    protected static final String X_OBJECT_META = "X-Object-Meta-";
    private static final String X_OBJECT_MANIFEST = "X-Object-Manifest";

    protected static final String ENVELOPE_KEY1 = "EnvelopeKey1";
    protected static final String ENVELOPE_KEY2 = "EnvelopeKey2";

    protected static final String DIGEST_KEY1 = "DigestKey1";
    protected static final String DIGEST_KEY2 = "DigestKey2";
    protected static final String DIGEST = "Digest";

    private static final int MAX_CONTAINER_NAME_LENGTH = 255;

    protected final Client client;
    protected final CloudStorageConfig config;

    public CloudStorageImpl(CloudStorageConfig config) {
        this.config = config;
        client = Client.create();
        // A default chunk size is set first; the configured value below overrides it unless it is
        // -1.
        client.setChunkedEncodingSize(DEFAULT_CHUNK_SIZE);
        String authenticatorClass = BasicAuthenticationProvider.class.getName();
        if (config.getAuthProvider() != null) {
            authenticatorClass = config.getAuthProvider();
        }

        // Add any configured filters
        String logFilter = config.getLogFilter();
        if (logFilter != null) {
            if (logFilter.equalsIgnoreCase(FULL_LOGGER)) {
                client.addFilter(new StreamLogger());
            } else if (logFilter.equalsIgnoreCase(HEADER_LOGGER)) {
                client.addFilter(new HeaderOnlyLogger());
            }
        }

        // Set the chunk size
        int chunkSize = config.getChunkSize();
        // -1 means not configured, and the client default is kept.
        if (chunkSize != -1) {
            client.setChunkedEncodingSize(chunkSize);
        }

        // Set the connection timeout
        int timeout = config.getConnectTimeout();
        if (timeout != -1) {
            client.setConnectTimeout(timeout);
        }

        // Load the authenticator and let them configure the filter
        CloudStorageAuthenticationProvider authProvider = loadAuthenticator(authenticatorClass);

        // Authentication happens before validateAccount so that its HEAD request carries the
        // credentials set by the provider.
        authProvider.authenticate(client, config);

        // check if the account is valid
        validateAccount();
    }

    /**
     * Get underlying client.
     *
     * @return Client.
     */
    private Client getClient() {
        return client;
    }

    /**
     * Get service URL.
     *
     * @return Service URL.
     */
    private String getServiceUrl() {
        return config.getServiceUrl().toExternalForm();
    }


    /**
     * Load the passed in Authentication provider.
     *
     * @param className Name of the Authentication provider.
     * @return The Authentication provider.
     */
    private CloudStorageAuthenticationProvider loadAuthenticator(String className) {
        try {
            Class<?> authClass = getClass().getClassLoader().loadClass(className);

            return (CloudStorageAuthenticationProvider) authClass.newInstance();
        } catch (InstantiationException e) {
            throw new SystemException(ClientMessage.systemError(), e);
        } catch (IllegalAccessException e) {
            throw new SystemException(ClientMessage.systemError(), e);
        } catch (ClassNotFoundException e) {
            throw new SystemException(ClientMessage.systemError(), e);
        }
    }

    /**
     * Constructs a UriBuilder instance initialized to the path of an account
     *
     * @return {@link UriBuilder} instance initialized to the path of an account
     */
    private UriBuilder getUriBase() {
        String acc = config.getServiceName();
        String prefix = config.getServicePrefix();
        // With a prefix, the account path segment becomes "prefix_name", for example "acme" and
        // "store" give /v1/acme_store.
        if (prefix != null) {
            acc = prefix + "_" + acc;
        }
        return UriBuilder.fromPath(getServiceUrl())
                .path(API_VERSION)
                .path(acc);
    }

    /**
     * Validates that the account exists
     */
    private void validateAccount() {
        WebResource resource = getClient().resource(getUriBase().build());
        ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).head();

        try {
            if (response.getClientResponseStatus().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw convertResponseToException(response);
            }
        } finally {
            response.close();
        }
    }


    /**
     * Lists all the Containers of an account.
     *
     * @return The list of Containers under an account.
     */
    @Override
    public final List<Container> listContainers() {
        return listContainers(null);
    }

    /**
     * Lists a subset of the Containers of an account. If the options are null, the client
     * will not specify any query options to the service and the service will return a
     * list of all containers.
     *
     * @param options Query options.
     * @return The list of Containers.
     * @see QueryOption
     */
    @Override
    public final List<Container> listContainers(Map<QueryOption, String> options) {
        // The container listing does not accept DELIMITER or PREFIX; all other options are passed
        // through.
        if (options != null) {
            if (options.containsKey(QueryOption.DELIMITER)) {
                throw new IllegalArgumentException("Delimiter option not supported for container listing");
            }
            if (options.containsKey(QueryOption.PREFIX)) {
                throw new IllegalArgumentException("Prefix option not supported for container listing");
            }
        }
        WebResource resource = getClient().resource(getUriBase().build());
        resource = setQueryOptions(resource, options);
        ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);

        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.OK) {
                throw convertResponseToException(response);
            }
            List<Container> containers = new ArrayList<Container>();
            String json = response.getEntity(String.class);

            try {
                JSONArray ca = new JSONArray(json);
                for (int i = 0; i < ca.length(); i++) {
                    JSONObject co = ca.getJSONObject(i);
                    Container c = Container.create(co.getString("name"), co.getInt("count"), co.getLong("bytes"), null);
                    containers.add(c);
                }
                return containers;
            } catch (JSONException e) {
                throw new SystemException(ClientMessage.systemError(), e);
            }
        } finally {
            response.close();
        }
    }

    /**
     * Describes the details of a Container.
     *
     * @param container The Container to describe.
     * @return The Container description.
     */
    @Override
    public final Container describeContainer(String container) {

        WebResource resource = getClient().resource(getUriBase().path(container).build());
        ClientResponse response = resource.accept(MediaType.APPLICATION_XML).head();

        try {
            // The container HEAD reports success as 204; 404 becomes NoSuchContainerException.
            if (response.getClientResponseStatus() != ClientResponse.Status.NO_CONTENT) {
                if (response.getClientResponseStatus() == ClientResponse.Status.NOT_FOUND) {
                    throw new NoSuchContainerException(ClientMessage.noSuchContainer(container));
                }
                throw convertResponseToException(response);
            }

            return Container.create(container,
                    Integer.parseInt(response.getHeaders().getFirst("X-Container-Object-Count")),
                    Long.parseLong(response.getHeaders().getFirst("X-Container-Bytes-Used")),
                    getMetaDataFromResponse(response.getHeaders(), X_CONTAINER_META));
        } finally {
            response.close();
        }
    }

    /**
     * Create a Container with no plain text or custom metadata.
     *
     * @param container Name of the container.
     * @return The Container created.
     */
    @Override
    public final Container createContainer(String container) {
        return createContainer(container, null);
    }

    private void evaluateContainerName(String container) {
        // A slash would add a path segment to the container URL.
        if (container.contains("/")) {
            throw new InvalidContainerNameException(ClientMessage.invalidContainerNameCharacter(container));
        }

        // The limit of 255 is on UTF-8 bytes, not characters, so multi-byte names hit it sooner.
        if (container.getBytes(StandardCharsets.UTF_8).length > MAX_CONTAINER_NAME_LENGTH) {
            throw new InvalidContainerNameException(ClientMessage.invalidContainerNameLength(container));
        }
    }

    /**
     * Create a Container with the specified custom metadata.
     *
     * @param container Name of the container.
     * @param customMetadata
     * @return The Container created.
     */
    @Override
    public final Container createContainer(String container, Map<String, String> customMetadata) {
        evaluateContainerName(container);
        WebResource resource = getClient().resource(getUriBase().path(container).build());

        WebResource.Builder wsBuilder = resource.getRequestBuilder();

        if (customMetadata != null && !customMetadata.isEmpty()) {
            Iterator<Entry<String, String>> it = customMetadata.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                String headerKey = pairs.getKey();
                wsBuilder = wsBuilder.header(X_CONTAINER_META + headerKey, pairs.getValue());
            }
        }
        ClientResponse response = wsBuilder.accept(MediaType.APPLICATION_XML).put(ClientResponse.class);

        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.CREATED) {
                throw convertResponseToException(response);
            }
            // A new container is returned with count 0 and bytes 0, and its metadata keys are
            // case-normalized with no prefix removed.
            return Container.create(container, 0, 0, getMetaDataMap(customMetadata, null));
        } finally {
            response.close();
        }
    }

    /**
     * Deletes custom metadata on a Container.
     *
     * @param container Name of the container.
     * @param metadataKey Metadata key.
     * @return The Container.
     */
    @Override
    public Container deleteContainerMetadata(String container, String metadataKey) {
        return updateContainerMetadata(container, metadataKey, null);
    }

    /**
     * Updates custom metadata on a Container.
     *
     * @param container Name of the container.
     * @param passedKey Metadata key.
     * @param metadataValue Metadata value.
     * @return The Container.
     */
    @Override
    public final Container updateContainerMetadata(String container, String passedKey, String metadataValue) {

        // The first letter is upper-cased and the rest lower-cased, so "color" and "COLOR" both
        // become "Color"; an empty passedKey throws StringIndexOutOfBoundsException at charAt(0).
        String metadataKey = Character.toUpperCase(passedKey.charAt(0)) + passedKey.substring(1).toLowerCase(Locale.ENGLISH);

        WebResource resource = getClient().resource(getUriBase().path(container).build());

        WebResource.Builder wsBuilder = resource.getRequestBuilder();

        ClientResponse headerResponse = resource.accept(MediaType.TEXT_PLAIN).head();
        try {
            if (headerResponse.getClientResponseStatus() != ClientResponse.Status.NO_CONTENT) {
                if (headerResponse.getClientResponseStatus() == ClientResponse.Status.NOT_FOUND) {
                    throw new NoSuchContainerException(ClientMessage.noSuchContainer(container));
                }
                throw convertResponseToException(headerResponse);
            }
            // save existing metadata
            MultivaluedMap<String, String> premetadataHeaders = headerResponse.getHeaders();

            // Each existing X-Container-Meta- header, except the one being changed, is copied onto
            // the POST so the update keeps the other metadata; the match ignores case.
            Iterator<Entry<String, List<String>>> preit = premetadataHeaders.entrySet().iterator();
            while (preit.hasNext()) {
                Map.Entry<String, List<String>> pairs = preit.next();
                String headerKey = pairs.getKey();
                if (headerKey.startsWith(X_CONTAINER_META) && headerKey.compareToIgnoreCase(X_CONTAINER_META + metadataKey) != 0) {
                    wsBuilder = wsBuilder.header(headerKey, premetadataHeaders.getFirst(headerKey));
                }
            }

            // A null value is sent as an empty header, which is how a delete request is expressed
            // in this method.
            if (metadataValue == null) {
                wsBuilder = wsBuilder.header(X_CONTAINER_META + metadataKey, "");
            } else {
                wsBuilder = wsBuilder.header(X_CONTAINER_META + metadataKey, metadataValue);
            }

            ClientResponse response = wsBuilder.post(ClientResponse.class);
            try {
                if (response.getClientResponseStatus() != ClientResponse.Status.NO_CONTENT) {
                    throw convertResponseToException(response);
                }
                // return the new metadata

                Container c = Container.create(container,
                        Integer.parseInt(headerResponse.getHeaders().getFirst("X-Container-Object-Count")),
                        Long.parseLong(headerResponse.getHeaders().getFirst("X-Container-Bytes-Used")),
                        getMetaDataFromResponse(premetadataHeaders, X_CONTAINER_META));
                if (metadataValue == null) {
                    c.removeMetadata(metadataKey);
                } else {
                    c.updateMetadata(metadataKey, metadataValue);
                }
                return c;
            } finally {
                response.close();
            }
        } finally {
            headerResponse.close();
        }
    }

    /**
     * Deletes the Container. In order to delete the Container, it must be empty.
     *
     * @param container Name of the Container to delete.
     */
    @Override
    public final void deleteContainer(String container) {
        WebResource resource = getClient().resource(getUriBase().path(container).build());
        ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).delete(ClientResponse.class);
        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.NO_CONTENT) {
                // 409 on delete means the container still has objects.
                if (response.getClientResponseStatus() == ClientResponse.Status.CONFLICT) {
                    throw new ContainerNotEmptyException(ClientMessage.containerNotEmpty(container));
                } else {
                    throw convertResponseToException(response);
                }
            }
        } finally {
            response.close();
        }
    }

    /**
     * Gets an ACL of a specific type associated with a Container.
     *
     * @param container Name of the Container.
     * @param type The ACL type.
     * @return The ACL string.
     */
    @Override
    public final String getContainerAcl(String container, AclType type) {
        WebResource resource = getClient().resource(getUriBase().path(container).build());
        ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).head();
        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.NO_CONTENT) {
                throw convertResponseToException(response);
            }
            return response.getHeaders().getFirst(type.getHeader());
        } finally {
            response.close();
        }
    }

    /**
     * Sets an ACL of a specific type associated with a Container.
     *
     * @param container Name of the Container.
     * @param type The ACL type.
     * @param aclvalue The ACL string.
     */
    @Override
    public final void setContainerAcl(String container, AclType type, String aclvalue) {
        WebResource resource = getClient().resource(getUriBase().path(container).build());
        ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).header(type.getHeader(), aclvalue).post(ClientResponse.class);
        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.NO_CONTENT) {
                throw convertResponseToException(response);
            }
        } finally {
            response.close();
        }
    }

    private WebResource setQueryOptions(WebResource resource, Map<QueryOption, String> options) {
        WebResource result = resource;
        if (options != null) {
            for (Map.Entry<QueryOption, String> entry : options.entrySet()) {
                // Options with null values are skipped and not sent.
                if (entry.getValue() != null) {
                    result = result.queryParam(entry.getKey().getName(), entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Gets a list of Objects in a Container. If the options are null, the client
     * will not specify any query options to the service.
     *
     * @param container Name of the Container.
     * @param options Query options.
     * @return The list of Keys.
     */
    @Override
    public final List<Key> listObjects(String container, Map<QueryOption, String> options) {
        // A delimiter is accepted only through listObjectsByPath.
        if ((options != null) && options.containsKey(QueryOption.DELIMITER)) {
            throw new IllegalArgumentException("Delimiter option may only be specified for path queries");
        }
        WebResource resource = getClient().resource(getUriBase().path(container).build());
        resource = setQueryOptions(resource, options);
        ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);

        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.OK) {
                throw convertResponseToException(response);
            }
            List<Key> objects = new ArrayList<Key>();

            String json = response.getEntity(String.class);

            try {
                JSONArray ca = new JSONArray(json);
                for (int i = 0; i < ca.length(); i++) {
                    JSONObject co = ca.getJSONObject(i);

                    Calendar c = DatatypeConverter.parseDateTime(co.getString("last_modified"));
                    // The zone is set to GMT after parsing; getTime() is an absolute instant and
                    // is not changed by this.
                    c.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Key k = Key.create(co.getString("name"), co.getString("content_type"), c.getTime(), co.getLong("bytes"), null, null);
                    objects.add(k);
                }
                return objects;
            } catch (JSONException e) {
                throw new SystemException(ClientMessage.systemError(), e);
            }
        } finally {
            response.close();
        }
    }

    /**
     * Gets a list of keys and pseudo paths, by specifying a delimiter and an
     * optional prefix to filter out results.
     *
     * @param container Name of the Container.
     * @param delimiter Directory Separatrix.
     * @param path Prefix for filtering.
     * @param passedOptions query options.
     * @return The list of Keys and Subdirectories beneath the specified {filter}.
     */
    @Override
    public final QueryResult listObjectsByPath(String container, String delimiter, String path, Map<QueryOption, String> passedOptions) {
        Map<QueryOption, String> options = passedOptions;
        if (options == null) {
            options = new EnumMap<QueryOption, String>(QueryOption.class);
        }
        // The caller's options map is changed in place: DELIMITER, and PREFIX when set, are
        // written into it.
        options.put(QueryOption.DELIMITER, delimiter);
        if (path != null) {
            options.put(QueryOption.PREFIX, path);
        }

        WebResource resource = getClient().resource(getUriBase().path(container).build());
        resource = setQueryOptions(resource, options);
        ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.OK) {
                throw convertResponseToException(response);
            }

            List<Key> keys = new ArrayList<Key>();
            List<String> paths = new ArrayList<String>();
            String json = response.getEntity(String.class);

            try {
                JSONArray ca = new JSONArray(json);
                for (int i = 0; i < ca.length(); i++) {
                    JSONObject co = ca.getJSONObject(i);

                    // Entries with "subdir" are pseudo directories for the delimiter; all others
                    // are objects.
                    if (co.has("subdir")) {
                        String subDir = co.getString("subdir");
                        paths.add(subDir);
                    } else {
                        Key k = Key.create(co.getString("name"), co.getString("content_type"), DatatypeConverter.parseDateTime(co.getString("last_modified")).getTime(), co.getLong("bytes"), null, null);
                        keys.add(k);
                    }
                }
            } catch (JSONException e) {
                throw new SystemException(ClientMessage.systemError(), e);
            }
            return QueryResult.create(keys, paths);
        } finally {
            response.close();
        }
    }

    /**
     * Describes an Object with its metadata.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @return Object Key details including metadata.
     */
    @Override
    public final Key describeObject(String container, String key) {
        WebResource resource = getClient().resource(getUriBase().path(container).path(key).build());
        ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).head();
        try {
            // The object HEAD reports success as 200, unlike the 204 used for containers.
            if (response.getClientResponseStatus() != ClientResponse.Status.OK) {
                if (response.getClientResponseStatus() == ClientResponse.Status.NOT_FOUND) {
                    throw new NoSuchObjectException(ClientMessage.noSuchObject(key, container));
                }

                throw convertResponseToException(response);
            }

            String contentLength = response.getHeaders().getFirst(HttpHeaders.CONTENT_LENGTH);
            Key k = Key.create(key, response.getType().toString(), response.getLastModified(), Long.parseLong(contentLength),
                    response.getHeaders().getFirst("Etag"), getMetaDataFromResponse(response.getHeaders(), X_OBJECT_META));

            // Only large-object manifests carry this header; its value is kept on the Key.
            if (response.getHeaders().getFirst(X_OBJECT_MANIFEST) != null) {
                // keep the manifest header of a large object
                k.setObjectManifest(response.getHeaders().getFirst(X_OBJECT_MANIFEST));
            }
            return k;
        } finally {
            response.close();
        }
    }

    /**
     * Create an object with the specified name.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @param contentType Content Type of the Object.
     * @param in Input Stream for the Object.
     * @return Object Key details.
     */
    @Override
    public Key storeObject(String container, String key, String contentType, InputStream in) {
        return storeObject(container, key, contentType, null, in);
    }

    /**
     * Create an object with the specified name and custom metadata.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @param contentType Content Type of the Object.
     * @param passedCustomMetadata
     * @param content Input Stream for the Object.
     * @return Object Key details.
     */
    @Override
    public Key storeObject(String container, String key, String contentType, Map<String, String> passedCustomMetadata, InputStream content) {
        // A missing map is replaced with an empty one so that wrapInboundInputStream can add
        // entries, and processObjectMetadata then sends them as headers.
        Map<String, String> customMetadata = (passedCustomMetadata != null) ? passedCustomMetadata : new HashMap<String, String>();
        // The stream is wrapped before the headers are built, so any metadata the wrapper adds is
        // sent with this request.
        InputStream in = wrapInboundInputStream(content, customMetadata);

        WebResource resource = getClient().resource(getUriBase().path(container).path(key).build());
        WebResource.Builder wsBuilder = resource.getRequestBuilder();
        processObjectMetadata(wsBuilder, customMetadata);

        ClientResponse response = wsBuilder.accept(MediaType.APPLICATION_JSON).type(contentType).put(ClientResponse.class, in);
        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.CREATED) {
                if (response.getClientResponseStatus() == ClientResponse.Status.NOT_FOUND) {
                    throw new NoSuchContainerException(response.getEntity(String.class));
                }
                throw convertResponseToException(response);
            }

            // The size is recorded as 0 because the PUT response gives no length; describeObject
            // returns the real size.
            return Key.create(key, contentType, response.getLastModified(), 0, response.getHeaders().getFirst("Etag"),
                    getMetaDataMap(customMetadata, X_OBJECT_META));
        } finally {
            response.close();
        }
    }

    /**
     * This method provides an opportunity for a derived class to replace the passed
     * in input stream before it is returned to the caller.
     *
     * @param is StorageInputStream
     * @return The wrapped outbound input stream
     */
    protected StorageInputStream wrapOutboundInputStream(StorageInputStream is, String container, String key) {
        return is;
    }

    private void processObjectMetadata(WebResource.Builder builder, Map<String, String> metadata) {

        if (metadata == null || metadata.isEmpty()) {
            return;
        }

        Iterator<Entry<String, String>> i = metadata.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> pairs = i.next();
            String header = pairs.getKey();
            // remove any existing X-Object-Meta- prefix,
            // each metadata key is stored with X-Object-Meta- prefix
            header = header.replaceFirst(X_OBJECT_META, "");
            // Reassigning the local builder does nothing for the caller; the headers land on the
            // caller's builder only because header() adds to that same builder.
            builder = builder.header(X_OBJECT_META + header, pairs.getValue());
        }
    }

    /**
     * Creates an Object Manifest for a very large object.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @param contentType Content Type of the Object.
     * @param segment_container Name of the segment Container.
     * @param segment_prefix Name prefix for large object segments.
     * @return The Object Manifest Key.
     */
    @Override
    public final Key storeObjectManifest(String container, String key, String contentType, String segment_container,
            String segment_prefix) {
        return storeObjectManifest(container, key, contentType, segment_container, segment_prefix, null);
    }

    /**
     * Creates an Object Manifest for a very large object.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @param contentType Content Type of the Object.
     * @param segment_container Name of the segment Container.
     * @param segment_prefix Name prefix for large object segments.
     * @param passedCustomMetadata
     * @return The Object Manifest Key.
     */
    @Override
    public final Key storeObjectManifest(String container, String key, String contentType, String segment_container,
            String segment_prefix, Map<String, String> passedCustomMetadata) {
        Map<String, String> customMetadata = passedCustomMetadata;
        if (customMetadata == null) {
            customMetadata = new HashMap<String, String>();
        }

        WebResource resource = getClient().resource(getUriBase().path(container).path(key).build());

        WebResource.Builder wsBuilder = resource.getRequestBuilder();
        processObjectMetadata(wsBuilder, customMetadata);

        String objectManifest = segment_container + "/" + segment_prefix;
        // The manifest value is "segmentContainer/segmentPrefix"; for example "segs" and "big/"
        // give "segs/big/".
        wsBuilder.header(X_OBJECT_MANIFEST, objectManifest);
        if (contentType != null) {
            wsBuilder.type(contentType);
        }

        // The manifest object is stored with an empty body; the server uses the manifest header to
        // resolve the content.
        ClientResponse response = wsBuilder.put(ClientResponse.class, "");

        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.CREATED) {
                throw convertResponseToException(response);
            }

            Key k = Key.create(key, contentType, response.getLastModified(), 0, response.getHeaders().getFirst("Etag"),
                    getMetaDataMap(customMetadata, X_OBJECT_META));
            k.setObjectManifest(objectManifest);
            return k;
        } finally {
            response.close();
        }
    }

    /**
     * This method provides an opportunity for a derived class to replace the passed
     * in input stream before any work is done on the stream.
     *
     * @param is InputStream
     * @param customMetadata Map containing metadata to associate with the input stream
     * @return The wrapped inbound input stream
     */
    protected InputStream wrapInboundInputStream(InputStream is, Map<String, String> customMetadata) {
        return is;
    }

    /**
     * Retrieves an object.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @return Input Stream.
     */
    @Override
    public StorageInputStream retrieveObject(String container, String key) {
        WebResource resource = getClient().resource(getUriBase().path(container).path(key).build());
        ClientResponse response = resource.accept(MediaType.WILDCARD).get(ClientResponse.class);
        // On success the response is left open, because the returned stream reads the body from
        // it; only the error path closes it, inside convertResponseToException.
        if (response.getClientResponseStatus() == ClientResponse.Status.OK) {
            HashMap<String, String> customMetadata = getCustomMetadata(response.getHeaders());

            StorageInputStream in = new StorageInputStream(response.getEntityInputStream(), customMetadata);

            return wrapOutboundInputStream(in, container, key);
        }

        throw convertResponseToException(response);
    }

    /**
     * Retrieves an object or portions of an object.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @param ranges Ranges to retrieve.
     * @return Input Stream.
     */
    @Override
    public final StorageInputStream retrieveObject(String container, String key, ContentRange... ranges) {
        StringBuilder range = new StringBuilder();
        // With no ranges the whole object is fetched, and status OK is then required instead of
        // PARTIAL_CONTENT.
        if ((ranges == null) || (ranges.length < 1)) {
            return retrieveObject(container, key);
        }
        for (ContentRange r : ranges) {
            range.append("," + r.toString());
        }
        // Each range was appended with a leading comma, so the first character is removed; two
        // ranges give "bytes=0-99,200-299".
        range.deleteCharAt(0);
        WebResource resource = getClient().resource(getUriBase().path(container).path(key).build());
        ClientResponse response = resource.accept(MediaType.WILDCARD).header("Range", "bytes=" + range).get(ClientResponse.class);
        if (response.getClientResponseStatus() == ClientResponse.Status.PARTIAL_CONTENT) {
            HashMap<String, String> customMetadata = getCustomMetadata(response.getHeaders());

            StorageInputStream in = newStorageInputByType(response, customMetadata);

            return wrapOutboundInputStream(in, container, key);
        }

        throw convertResponseToException(response);
    }

    private StorageInputStream newStorageInputByType(ClientResponse response, HashMap<String, String> customMetadata) {
        StorageInputStream in;
        // A multi-range response arrives as a multipart body and is read as parts; a single range
        // is a plain stream.
        if (response.getType().getType().equals("multipart")) {
            in = new StorageInputMultistream(response.getEntity(MultiPart.class), customMetadata);
        } else {
            in = new StorageInputStream(response.getEntityInputStream(), customMetadata);
        }
        return in;
    }

    /**
     * Determines if an object is encrypted.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @return True if encrypted.
     */
    @Override
    public final boolean isEncrypted(String container, String key) {
        Key object = describeObject(container, key);

        // An object is reported as encrypted when it has the EnvelopeKey1 metadata, whatever its
        // value.
        if (object.getMetadataValue(ENVELOPE_KEY1) != null) {
            return true;
        }
        return false;
    }

    private HashMap<String, String> getCustomMetadata(MultivaluedMap<String, String> headers) {

        HashMap<String, String> customMetadata = new HashMap<String, String>();

        // iterate through the headers and pluck out any custom-metadata headers
        // containing X-Object-Meta-
        Iterator<Entry<String, List<String>>> it = headers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> pairs = it.next();
            String headerKey = pairs.getKey();
            // This matches the prefix anywhere in the name, and replaceFirst removes its first
            // occurrence; the keys keep their case as sent by the server.
            if (headerKey.contains(X_OBJECT_META)) {
                customMetadata.put(headerKey.replaceFirst(X_OBJECT_META, ""), headers.getFirst(headerKey));
            }
        }

        return customMetadata;
    }

    /**
     * Deletes an Object.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     */
    @Override
    public final void deleteObject(String container, String key) {
        WebResource resource = getClient().resource(getUriBase().path(container).path(key).build());
        ClientResponse response = resource.accept(MediaType.APPLICATION_XML).delete(ClientResponse.class);
        try {
            if (response.getClientResponseStatus() != ClientResponse.Status.NO_CONTENT) {
                throw convertResponseToException(response);
            }
        } finally {
            response.close();
        }
    }

    /**
     * Deletes metadata from an Object.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @param metadataKey Metadata key.
     * @return The Key with metadata.
     */
    @Override
    public final Key deleteObjectMetadata(String container, String key, String metadataKey) {
        return updateObjectMetadata(container, key, metadataKey, null);
    }

    /**
     * Updates metadata of an Object.
     *
     * @param container Name of the Container.
     * @param key Key of the Object.
     * @param passedKey Metadata key.
     * @param metadataValue Metadata value.
     * @return The Key with metadata.
     */
    @Override
    public final Key updateObjectMetadata(String container, String key, String passedKey, String metadataValue) {

        // The key is normalized before the header is built, so "x-object-meta-color" or "COLOR"
        // both become "Color" and the header becomes X-Object-Meta-Color.
        String metadataKey = normalizeKey(passedKey, X_OBJECT_META);
        WebResource resource = getClient().resource(getUriBase().path(container).path(key).build());

        WebResource.Builder wsBuilder = resource.getRequestBuilder();

        ClientResponse headerResponse = resource.head();
        headerResponse.close();

        // save existing metadata
        MultivaluedMap<String, String> premetadataHeaders = headerResponse.getHeaders();

        Iterator<Entry<String, List<String>>> preit = premetadataHeaders.entrySet().iterator();
        while (preit.hasNext()) {
            Map.Entry<String, List<String>> pairs = preit.next();
            String headerKey = pairs.getKey();

            // Every existing object metadata header except the one being changed is copied onto
            // the POST, so the update keeps the other keys; the match ignores case.
            if (headerKey.contains(X_OBJECT_META) && !headerKey.equalsIgnoreCase(X_OBJECT_META + metadataKey)) {
                wsBuilder = wsBuilder.header(headerKey, premetadataHeaders.getFirst(headerKey));
            }
        }

        // A null metadataValue is passed straight to the header builder; the remove branch below
        // covers only the returned map.
        wsBuilder = wsBuilder.header(X_OBJECT_META + metadataKey, metadataValue);

        ClientResponse response = wsBuilder.post(ClientResponse.class);

        try {
            // The object metadata POST reports success as 202.
            if (response.getClientResponseStatus() != ClientResponse.Status.ACCEPTED) {
                throw convertResponseToException(response);
            }

            // return the new metadata and attributes

            Map<String, String> keyMetadata = getMetaDataFromResponse(premetadataHeaders, X_OBJECT_META);

            String contentLength = response.getHeaders().getFirst(HttpHeaders.CONTENT_LENGTH);
            Key k = Key.create(key, response.getType().toString(), response.getLastModified(), Long.parseLong(contentLength),
                    response.getHeaders().getFirst("Etag"), keyMetadata);

            if (response.getHeaders().getFirst(X_OBJECT_MANIFEST) != null) {
                // keep the manifest header of a large object
                k.setObjectManifest(response.getHeaders().getFirst(X_OBJECT_MANIFEST));
            }
            if (metadataValue == null) {
                keyMetadata.remove(metadataKey);
            } else {
                keyMetadata.put(metadataKey, metadataValue);
            }
            return k;
        } finally {
            response.close();
        }
    }

    /**
     * Converts an unexpected response to one of the client API exceptions.
     *
     * @param response ClientResponse
     * @return CloudException Exception to be thrown to process
     */
    private CloudException convertResponseToException(ClientResponse response) {
        // The body is read first, as the exception text, before the response is closed below.
        String message = response.getEntity(String.class);

        CloudException e = null;
        // 401 maps to AuthenticationException and 403 to AccessDeniedException; every other status
        // becomes SystemException carrying the status name.
        if (response.getClientResponseStatus() == ClientResponse.Status.UNAUTHORIZED) {
            e = new AuthenticationException(message);
        } else if (response.getClientResponseStatus() == ClientResponse.Status.FORBIDDEN) {
            e = new AccessDeniedException(message);
        } else {
            e = new SystemException(ClientMessage.systemError(response.getClientResponseStatus().name(), message));
        }

        // Trim the exception to remove framework code
        ExceptionUtil.trimStackTrace(e, "convertResponseToException");

        // Close the response
        try {
            // A failure while closing replaces the result with a SystemException that keeps the
            // mapped exception as its cause.
            response.close();
        } catch (Exception ex) {
            e = new SystemException(ex.getMessage(), e);
        }

        return e;
    }

    /**
     * Normalize the key by removing the prefix, converting the first letter to upper case
     * and the remaining letters to lower case.
     *
     * @param passedKey Metadata key with or without header.
     * @param prefix Prefix to remove.
     * @return Metadata key with the first letter in upper case and prefix removed.
     */
    protected final String normalizeKey(String passedKey, String prefix) {
        String key = passedKey;
        if (prefix != null) {
            // The prefix is anchored with "^", so it is removed only from the start; it is used as
            // a regex, so any regex characters in it take effect.
            key = key.replaceFirst("^" + prefix, "");
        }
        // An empty key, or a key equal to the prefix, throws StringIndexOutOfBoundsException here.
        return Character.toUpperCase(key.charAt(0)) + key.substring(1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns a normalized map of header fields representing custom metadata.
     *
     * @param headers Headers from response.
     * @param metaPrefix Metadata prefix.
     * @return Metadata map.
     */
    private Map<String, String> getMetaDataFromResponse(MultivaluedMap<String, String> headers, String metaPrefix) {

        Map<String, String> m = new HashMap<String, String>();

        if (headers == null || headers.size() == 0) {
            return m;
        }

        Iterator<Entry<String, List<String>>> it = headers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> pairs = it.next();
            String headerKey = pairs.getKey();
            // For any header that begins with the metadata prefix, reset
            // the Key to have a capital first letter and the remaining letters to be lower case,
            // all after removing the prefix.
            String val = headers.getFirst(headerKey);

            if (val != null) {
                // Only headers that begin with the prefix are kept, case sensitively;
                // "X-Object-Meta-Color: red" gives the entry Color=red.
                if (headerKey.startsWith(metaPrefix)) {
                    String normKey = normalizeKey(headerKey, metaPrefix);
                    m.put(normKey, val);
                }
            }
        }
        return m;
    }

    /**
     * Returns a normalized map of key value pairs representing custom metadata.
     *
     * @param headers Map of metadata.
     * @param metaPrefix Metadata prefix.
     * @return Metadata map.
     */
    protected final Map<String, String> getMetaDataMap(Map<String, String> headers, String metaPrefix) {

        Map<String, String> m = new HashMap<String, String>();

        // Null or empty input gives an empty mutable map, never null.
        if (headers == null || headers.size() == 0) {
            return m;
        }

        Iterator<Entry<String, String>> it = headers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            String headerKey = pairs.getKey();
            // Reset the Key to have a capital first letter and the remaining letters to be lower case,
            // all after removing the prefix.

            String normKey = normalizeKey(headerKey, metaPrefix);
            m.put(normKey, pairs.getValue());

        }
        return m;
    }

}

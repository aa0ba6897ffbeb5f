package oracle.cloud.storage;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import oracle.cloud.storage.model.AclType;
import oracle.cloud.storage.model.Container;
import oracle.cloud.storage.model.ContentRange;
import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.QueryOption;
import oracle.cloud.storage.model.QueryResult;
import oracle.cloud.storage.model.StorageInputStream;

/**
 * Interface to cloud based storage service.
 *
 * <p>
 * When running remotly (outside the cloud), control of concurrency,
 * timeouts, retries is the responsibility of the client.
 *
 * <p>
 * When running in cloud, configured settings are honored for the
 * containers associated with the user/account. For users/accounts not
 * configured for a cloud service, only default values and system
 * overrides are applied.
 *
 */
public interface CloudStorage {

    /**
     * Returns a list of all containers for this account.
     * <p>
     * If no container exist, empty list is retured.
     *
     *
     * @return List<Container> - list of containers or empty list
     */
    List<Container> listContainers();

    /**
     * Retrieves a list of containers for the account that match the
     * given criteria. <code>QueryOption</code>s such as <code>LIMIT</code>
     * and <code>PREFIX</code> can be used to limit searches.
     * <p>
     * An empty map specifies no <code>QueryOption</code>s for the request --
     * all accessible containers owned by this account are identified.
     * <p>
     *
     * @param options - Map with QueryOptions - search criteria
     *
     * @return List<Container> - list of containers that match the search criteria.
     */
    List<Container> listContainers(Map<QueryOption, String> options);

    /**
     * Get all details for a specific container.
     *
     * @param containerName - name of container
     *
     * @return Container for requested object
     *
     * @throws NoSuchContainerException if the container does not exist
     * @throws AccessDeniedException if caller does not have access to the requested container
     * @throws InvalidContainerNameException if container name is not valid
     */
    Container describeContainer(String containerName);

    /**
     * Create a new container with the specified name.
     *
     * @param containerName - name of container to create
     *
     * @return Container - the newly created container
     *
     * @throws AccessDeniedException if caller does have permission to create the container
     * @throws InvalidContainerNameException if container name is not valid
     */
    Container createContainer(String containerName);

    /**
     * Create a new container with the specified name and metadata
     * key/value pairs.
     *
     * <p>
     * Keys must be prefixed with "X-Container-Meta-". Key names must not
     * exceed 128 bytes of UTF-8 encoded character data and containers
     * can have up to 90 key/value metadata entries. Values must not
     * exceed 256 bytes.
     *
     * <p>
     * The value of a metadata entry can be removed by supplying an
     * empty value (no characters). Any metadata keys included that are not
     * prefixed by "X-Container-Meta-" result in a <code>CloudException</code>.
     *
     *
     * @param containerName - name of new container
     * @param metadata - key/value pairs to associate with container
     *
     * @return Container - the newly created container
     *
     * @throws AccessDeniedException if caller does have permission to create the container
     * @throws InvalidContainerNameException if container name is not valid
     *
     */
    Container createContainer(String containerName, Map<String, String> metadata);

    /**
     * Delete the specified container -- all objects in the container
     * are also deleted.
     *
     * @param containerName - name of container to delete
     *
     * @throws AccessDeniedException if caller does have permission to delete the container
     * @throws NoSuchContainerException if the container does not exist
     */
    void deleteContainer(String containerName);

    /**
     * get the access control list for a container.
     *
     * @param containerName - name of container who's ACL is
     *                        to be retrieved
     * @param aclType - type of ACL being request (e.g. READ, WRITE)
     *
     * @throws AccessDeniedException if caller does have permission to
     *                  retrieve the container's access control information.
     * @throws NoSuchContainerException if the container does not exist
     */
    String getContainerAcl(String containerName, AclType aclType);


    /**
     * Set the access control list for a container.
     *
     * @param containerName - name of container whose ACL is
     *                        to be updated
     * @param aclType - type of ACL being requested (e.g. READ, WRITE)
     * @param acl - desired ACL for the container
     *
     * @throws AccessDeniedException if caller does have permission to
     *                  set the container's access control information.
     * @throws NoSuchContainerException if the container does not exist
     */
    void setContainerAcl(String containerName, AclType aclType, String acl);



    /**
     * Returns a list of <code>Key</code>s for this container that
     * match the given criteria. <code>QueryOption</code>s such as <code>LIMIT</code>
     * and <code>PREFIX</code> can be used to restrict the <code>Key</code>s returned, if desired.
     * <p>
     * An empty <code>options</code> map specifies no <code>QueryOption</code>s for the request --
     * all <code>Key</code>s in the container are returned.
     * <p>
     * If no objects exist, empty list is retured.
     *
     * @param containerName - the <code>Container</code> name
     * @param options - the criteria by which to limit the <code>Key</code>s returned
     *
     * @return List of Key for this Container, filtered by <code>options</code> if specified
     *
     * @throws NoSuchContainerException if the container does not exist
     */
    List<Key> listObjects(String containerName, Map<QueryOption, String> options);


    /**
     * Returns a list of "objects" for this container that are in the
     * "directory" <code>prefix</code>.
     * <p>
     * Container keys are simple flat namespaces. However, keys can include
     * a delimiter character '/' to organize keys into a hierarchical or
     * pseudo-hierarchical directory structure.
     * <p>
     * The <code>queryOption</code> must include a non-empty <code>DELIMITER</code>
     * and either an empty or non-existent <code>QueryOption.PREFIX</code>.
     * Any <code>QueryOption.PREFIX</code> included is overridden by <code>prefix</code>.
     * <p>
     * The handling of intermediate directories and the way the <code>prefix</code>
     * is handled depends on whether the "object" exists. In some file systems,
     * intermediate directories are implicitly determined by the hierarchy, while
     * in others they must be explicitly created. The filesystem used -- SIMPLE
     * or HADOOP -- controls the behavior of method.
     * <p>
     * <code><pre>
     *             SIMPLE                                    HADOOP
     * ----------------------------------    --------------------------------
     * list("/", options)                    list("/", options)
     *      -- empty directory               -- empty directory
     *
     * ----------------------------------    --------------------------------
     * list("dir/", options)                 list("dir/", options)
     *      -- immediate contents            -- immediate contents if intermediate
     * of "dir/" or empty directory.              directory entry exists, empty
     *                                            for non-existent "object".
     *
     * ----------------------------------    --------------------------------
     * list("key5.x", options)               list("key5.x", options)
     *      -- empty directory               -- immediate contents. If "object", then
     *                                            just "key5.x", empty if not existent.
     *
     * ----------------------------------    --------------------------------
     * list("dir/key5.x", options)           list("dir/key5.x", options)
     *      -- result returned as if for     -- result returned as if for
     *           QueryOption.PREFIX                list("dir/", DELIMITER)
     *           list("dir/key5.x", DELIMITER)     list("dir/", DELIMITER)
     *
     * ----------------------------------    --------------------------------
     * list("dir/subdir/key5.x", options)    list("key5.x", options)
     *      -- result returned as if for     -- result returned as if for
     *           (QueryOption.PREFIX                list("dir/subdir/", DELIMITER)
     *           list("dir//subdir/key5.x",
     *                  DELIMITER)
     *           list("dir/subdir/", DELIMITER)
     * ----------------------------------    --------------------------------
     * </pre></code>
     *
     * <p>SIMPLE and HADOOP operations are consistent for fully qualified keys
     * (i.e. those with an actual object). The behaviors differ as shown above
     * containers and prefixes that are not fully qualified object paths.
     * Since not all filesystem types used to implement this interface support
     * directory delete, the Simple Storage Service delete methods use
     * SIMPLE operations, which will not explicitly delete all
     * "contained" objects in a hierarchical structure.
     *
     * @param containerName - name of container to list
     * @param prefix        - marks start of directory, cannot include /*
     * @param delimiter     - delimiter character separating directory levels
     * @param options       - query options for the listing
     *
     * @return QueryResult  - pseudo-directory structure consisting of the container
     *                        objects in the directory specified.
     *
     * @throws NoSuchContainerException if the container does not exist
     */
    QueryResult listObjectsByPath(String containerName,
                                  String prefix, String delimiter,
                                  Map<QueryOption, String> options);


    /**
     * Returns a <code>Key</code> for the given container or
     * <code>null</code> if it does not exist.
     *
     * @param containerName - the <code>Container</code> name that contains the <code>Key</code>
     * @param objectName - the name of the <code>Key</code> to retrieve
     *
     * @return the <code>Key</code> with the given name in the given container
     *
     * @throws NoSuchContainerException if the container does not exist
     */
    Key describeObject(String containerName, String objectName);


    /**
     * Writes an object to the specified container or replaces an
     * object of the same name if it existed already. The new object
     * is stored into the container as a single segmented object.
     * The object contents are read from the supplied
     * <code>InputStream</code>.
     *
     * If object's content type is <i>not</i> supplied by the caller,
     * it will be <i>guessed</i> from object's file extension using
     * {@link MimeTypeHelper} and defaults to
     * <code>application/octet-stream</code>.
     *
     * Since it is not possible to determine the size of the object
     * when reading from <code>InputStream</code>, the object content is
     * transferred/stored in small chunks. These chunks are named
     * using the object's name followed by left zero-padded, 8-digit
     * chunk number and a leading underscore:
     * <code>objectName_00000001</code>.
     *
     * The entire object is transferred (stored) if and only if all the
     * chunks are stored successfully before the end of
     * <code>InputStream</code> is reached. If no chunk files exist for
     * the object at completion, the object itself is removed.
     *
     *
     * A hash (MD5 digest) of the object is computed and stored as the
     * object's ETag. If a hash was supplied and it does not match that
     * of the stored object, the object is deleted and
     * <code>BadDigestException</code> is thrown.
     *
     * <p>
     * If object does not have extension, "application/octet-stream"
     * would be used as default.<br>
     * Also note that care must be take in passing archive files as inputStream to
     * ensure that data is non-archived. This is to avoid creation of pseudo-directories.
     * </p>
     *
     * @param containerName - the <code>Container</code> name to store the object to
     * @param objectName - the name of the <code>Key</code> to store
     * @param contentType - if present, identifies MIME type of object.
     *                      If null is supplied, MIME type is guessed from objectName's extension
     *                      and defaults to "application/octet-stream".
     * @param content - the object's data
     *
     * @return the newly created <code>Key</code>
     *
     * @throws CloudException raised when error occurs reading
     *         object content inputStream
     */
    Key storeObject(String containerName, String objectName,
                    String contentType, InputStream content);

    /**
     * Writes an object to the specified container or replaces an
     * object of the same name if it existed already. The new object
     * is stored into the container as a single segmented object.
     * The object contents are read from the supplied
     * <code>InputStream</code>.
     * <p>
     * If object's content type is <i>not</i> supplied by the caller,
     * it will be <i>guessed</i> from object's file extension using
     * {@link MimeTypeHelper} and defaults to
     * <code>application/octet-stream</code>.
     * <p>
     * Since it is not possible to determine the size of the object
     * when reading from <code>InputStream</code>, the object content is
     * transferred/stored in small chunks. These chunks are named
     * using the object's name followed by left zero-padded, 8-digit
     * chunk number and a leading underscore:
     * <code>objectName_00000001</code>.
     * <p>
     * The entire object is transferred (stored) if and only if all the
     * chunks are stored successfully before the end of
     * <code>InputStream</code> is reached. If no chunk files exist for
     * the object at completion, the object itself is removed.
     * <p>
     * Keys must be prefixed with "X-Object-Meta-". Key names must not
     * exceed 128 bytes of UTF-8 encoded character data and containers
     * can have up to 90 key/value metadata entries. Values must not
     * exceed 256 bytes.
     * <p>
     * A hash (MD5 digest) of the object is computed and stored as the
     * object's ETag. If a hash was supplied and it does not match that
     * of the stored object, the object is deleted and
     * <code>BadDigestException</code> is thrown.
     *
     * @param containerName - the <code>Container</code> name to store the object to
     * @param objectName - the name of the <code>Key</code> to store
     * @param contentType - if present, identifies MIME type of object.
     *                      If null is supplied, MIME type is guessed from objectName's extension
     *                      and defaults to "application/octet-stream".
     * @param metadata - key/value pairs to associate with object
     * @param content - the object's data
     *
     * @return the newly created <code>Key</code>
     *
     * @throws CloudException raised when error occurs reading
     *         object content inputStream
     */
    Key storeObject(String containerName, String objectName,
                    String contentType, Map<String, String> metadata,
                    InputStream content);

    /**
     * Writes an object to the specified container or replaces an
     * object  of the same name if it existed already. The object
     * <p>
     * Unlike the "storeObject" variants, the content is not actually
     * read, just a manifest file that identifies where the
     * <i>prefixed</i> segment objects can be read.
     * <p>
     * A hash (MD5 digest) of the object is computed and stored as the
     * object's ETag. If a hash was supplied and it does not match that
     * of the stored object, the object is deleted and
     * <code>BadDigestException</code> is thrown.
     *
     * <p>
     * If object does not have extension, "application/octet-stream"
     * would be used as default.<br>
     * Also note that care must be take in passing archive files as inputStream to
     * ensure that data is non-archived. This is to avoid creation of pseudo-directories.
     * </p>
     *
     * @param containerName - the <code>Container</code> name to store the object to
     * @param objectName - the name of the <code>Key</code> to store
     * @param segmentPrefix - prefix for segment objects that compose the
     *                        entire object (object-name_xxxxxxxx)
     * @param contentType - if present, identifies MIME type of object.
     *                      If null is supplied, MIME type is guessed from objectName's extension
     *                      and defaults to "application/octet-stream".
     * @param contentEncoding - specifies the MIME content encoding.
     *                      If null is supplied custom content-encoding is skipped.
     *
     * @return the newly created <code>Key</code>
     *
     * @throws CloudException raised when error occurs reading
     *         object content inputStream
     */
    Key storeObjectManifest(String containerName, String objectName,
                            String segmentPrefix, String contentType, String contentEncoding);

    /**
     * Writes an object to the specified container or replaces an
     * object  of the same name if it existed already.
     * <p>
     * Unlike the "storeObject" variants, the content is not actually
     * read, just a manifest file that identifies where the
     * <i>prefixed</i> segment objects can be read.
     * <p>
     * User metadata should be included as headers in this method
     * invocation. This is different from the <code>Map</code>
     * headers used in other methods. Metadata headers are prefixed
     * with "X-Object-Meta-".
     * <p>
     * For example, the user metadata header might be:
     *     "X-Object-Meta-Spoon" = "Spoon"
     * <p>
     * The metadata map would include:
     *     "Spoon", "Spoon"
     * <p>
     * The maximum size of a manifest object name is 1024 bytes of
     * UTF8 encoded characters. The maximum size of the metadata
     * name is 128 bytes. The maximum size of the metadata value
     * is 256 bytes.
     *
     *
     * @param containerName - the <code>Container</code> name to store the object to
     * @param objectName - the name of the <code>Key</code> to store
     * @param segmentPrefix - prefix for segment objects that compose the
     *                        entire object (object-name_xxxxxxxx)
     * @param contentType - if present, identifies MIME type of object.
     *                      If null is supplied, MIME type is guessed from objectName's extension
     *                      and defaults to "application/octet-stream".
     * @param metadata - key/value pairs to associate with object
     * @param contentEncoding - specifies the MIME content encoding.
     *                      If null is supplied custom content-encoding is skipped.
     *
     * @return the newly created <code>Key</code>
     *
     * @throws CloudException raised when error occurs reading
     *         object content inputStream
     */
    Key storeObjectManifest(String containerName, String objectName,
                            String segmentPrefix, String contentType,
                            String contentEncoding, Map<String, String> metadata);

    /**
     * Reads an object's entire content from the specified container.
     *
     * @param containerName - the <code>Container</code> name holding the object
     * @param objectName - the name of the <code>Key</code> whose content is
     *                     to be retrieved
     *
     * @return <code>InputStream</code> of the object's data
     */
    StorageInputStream retrieveObject(String containerName, String objectName);

    /**
     * Reads an object's content from the specified container.
     * <p>
     * Due to limits of MIME, objects that are larger than about 2Gb
     * cannot include content-length header and would be transferred
     * in chunks. Since browsers do not care if content-length header
     * is present, there is no reason to include the header in
     * general.
     * <p>
     * Sub-Ranges of data can be requested by passing one or more
     * <code>ContentRange</code> instances.
     * <p>
     * Multiple ranges are retrieved in a single request -- the
     * results are returned in an archive file.
     *
     * @param containerName - the <code>Container</code> name to store the object to
     * @param objectName - the name of the <code>Key</code> whose content is
     *                     to be retrieved
     * @param range - sub-range of the object's content
     *                (default is entire object).
     *
     * @return <code>InputStream</code> of the object's data
     *
     * @throws CloudException raised when error occurs reading
     *         object content inputStream
     */
    StorageInputStream retrieveObject(String containerName, String objectName,
                                      ContentRange... range);

    /**
     * Identifies whether or not the specified object is encrypted.
     *
     * @param containerName - name of container
     * @param objectName - the name of the <code>Key</code> whose encrpytion
     *                     state is to be retrieved
     *
     * @return <code>boolean</code> whether or not object is encrypted
     *
     * @throws NoSuchObjectException if requested object doesn't exist
     * @throws AccessDeniedException if the caller doesn't have permision to access the object
     */
    boolean isEncrypted(String containerName, String objectName);

    /**
     * Deletes an object from this container.
     *
     * @param containerName - name of container
     * @param objectName Name of the object to be deleted.
     */
    void deleteObject(String containerName, String objectName);

    /**
     * Create metadata specific to the object. It supports all of
     * the following operations: Create, Update, Retrieve, Get,
     * Delete object metadata
     *
     * The assigned value can contain any printable characters, as explained in Appendix B,
     * "Character Sets," of Internet RFC 2616, Hypertext Transfer Protocol  HTTP/1.1, with the following
     * exceptions:
     * '%', '+', '/', '='
     * which are required to be percent-encoded value using character range as explained in TABLE B.2.
     *
     * The value of an object metadata value can be removed by sending  an
     * empty value (no characters).
     *
     * All characters contained in the object metadata name and
     * value must be represented by 7-bit US-ASCII encoded characters.
     * See Appendix A, "US-ASCII Coded Character Set," of RFC 2616. The
     * metadata name must not exceed 128 bytes of UTF-8 encoded
     * character data. Values must not exceed 256 bytes.
     *
     * When using an external service, the number of metadata values per
     * object is limited to 90 metadata key-value pairs.
     *
     * @param containerName - name of container
     * @param objectName - the name of the <code>Key</code> whose metadata is updated
     * @param metadataName - the name of the metadata tag in the format X-Object-Meta-{your header}
     * @param metadataValue - the value for the metadata that will be associated with the specified object
     */
    Key updateObjectMetadata(String containerName, String objectName,
            String metadataName, String metadataValue);

    /**
     * Update metadata specific to the container. It supports all of
     * the following operations: Create, Update, Retrieve, Get,
     * Delete container metadata
     *
     * The assigned value can contain any printable characters, as explained in Appendix B,
     * "Character Sets," of Internet RFC 2616, Hypertext Transfer Protocol  HTTP/1.1, with the following
     * exceptions:
     * '%', '+', '/', '='
     * which are required to be percent-encoded value using character range as explained in TABLE B.2.
     *
     * The value of an container metadata value can be removed by sending  an
     * empty value (no characters).
     *
     * All characters contained in the container metadata name and
     * value must be represented by 7-bit US-ASCII encoded characters.
     * See Appendix A, "US-ASCII Coded Character Set," of RFC 2616. The
     * metadata name must not exceed 128 bytes of UTF-8 encoded
     * character data. Values must not exceed 256 bytes.
     *
     * When using an external service, the number of metadata values per
     * container is limited to 90 metadata key-value pairs.
     *
     * @param containerName - name of container
     * @param metadataName - the name of the metadata tag in the format X-Container-Meta-{your header}
     * @param metadataValue - the value for the metadata that will be associated with the specified container
     */
    Container updateContainerMetadata(String containerName,
            String metadataName, String metadataValue);

    /**
     * Deletes metadata for an object
     *
     * @param containerName - name of container
     * @param objectName - the name of the <code>Key</code> whose metadata is deleted
     * @param metadataName - the name of the metadata tag in the format X-Object-Meta-{your header}
     */
    Key deleteObjectMetadata(String containerName, String objectName,
            String metadataName);

    /**
     * Deletes metadata for a container
     *
     * @param containerName - name of container
     * @param metadataName - the name of the metadata tag in the format X-Container-Meta-{your header}
     */
    Container deleteContainerMetadata(String containerName, String metadataName);




}

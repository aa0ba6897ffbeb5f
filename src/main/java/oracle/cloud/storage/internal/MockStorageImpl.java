/*
 * Implements the encrypted storage interface without doing any work. Every method that returns an
 * object gives null, the void methods ignore their arguments, and isEncrypted answers false. It
 * keeps no state, so nothing stored through it can be read back. MockStorageServiceProviderImpl
 * hands out an instance of it by default.
 */
package oracle.cloud.storage.internal;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.List;
import java.util.Map;

import oracle.cloud.storage.EncryptedCloudStorage;
import oracle.cloud.storage.model.AclType;
import oracle.cloud.storage.model.Container;
import oracle.cloud.storage.model.ContentRange;
import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.QueryOption;
import oracle.cloud.storage.model.QueryResult;
import oracle.cloud.storage.model.StorageInputStream;

/**
 * Holds no fields, so all instances behave the same and one can be shared.
 */
public class MockStorageImpl implements EncryptedCloudStorage {

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#listContainers()
	 */
	@Override
	public List<Container> listContainers() {
		// Returns null, not an empty list, so callers iterating the result need a null check; the
		// same holds for the other list and QueryResult methods.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#listContainers(java.util.Map)
	 */
	@Override
	public List<Container> listContainers(
			Map<QueryOption, String> queryOptions) {
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#describeContainer(java.lang.String)
	 */
	@Override
	public Container describeContainer(String container) {
		// No container is looked up or created; describeContainer and both createContainer
		// overloads return null.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#createContainer(java.lang.String)
	 */
	@Override
	public Container createContainer(String container) {
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#createContainer(java.lang.String, java.util.Map)
	 */
	@Override
	public Container createContainer(String container,
			Map<String, String> customMetadata) {
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#deleteContainer(java.lang.String)
	 */
	@Override
	public void deleteContainer(String container) {

	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#getContainerAcl(java.lang.String, oracle.cloud.storage.model.AclType)
	 */
	@Override
	public String getContainerAcl(String container, AclType aclType) {
		// No ACL is read; both the container and aclType are ignored.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#setContainerAcl(java.lang.String, oracle.cloud.storage.model.AclType, java.lang.String)
	 */
	@Override
	public void setContainerAcl(String container, AclType aclType,
			String aclExpr) {

	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#listObjects(java.lang.String, java.util.Map)
	 */
	@Override
	public List<Key> listObjects(String container,
			Map<QueryOption, String> queryOptions) {
		// The query options are ignored along with the container.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#listObjectsByPath(java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public QueryResult listObjectsByPath(String container, String delimiter,
			String path, Map<QueryOption, String> queryOptions) {
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#describeObject(java.lang.String, java.lang.String)
	 */
	@Override
	public Key describeObject(String container, String key) {
		// Returns null, so any caller that reads metadata from the returned Key must check for
		// null first.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#storeObject(java.lang.String, java.lang.String, java.lang.String, java.io.InputStream)
	 */
	@Override
	public Key storeObject(String container, String key, String contentType,
			InputStream data) {
		// The data stream is neither read nor closed, so the caller keeps ownership of it and must
		// close it.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#storeObject(java.lang.String, java.lang.String, java.lang.String, java.util.Map, java.io.InputStream)
	 */
	@Override
	public Key storeObject(String container, String key, String contentType,
			Map<String, String> customMetadata, InputStream data) {
		// customMetadata is neither read nor modified, so no key entries are added to the caller's
		// map.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#storeObjectManifest(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Key storeObjectManifest(String container, String manifestFileName,
		String contentType, String segmentContainer, String segmentPrefix) {
		// No manifest is written; the segment container and prefix are ignored.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#storeObjectManifest(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public Key storeObjectManifest(String container, String manifestFileName,
		String contentType, String segmentContainer, String segmentPrefix,
		Map<String, String> customMetadata) {
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#retrieveObject(java.lang.String, java.lang.String)
	 */
	@Override
	public StorageInputStream retrieveObject(String container, String key) {
		// No stream is returned, so callers that wrap or close the result need a null check.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#retrieveObject(java.lang.String, java.lang.String, oracle.cloud.storage.model.ContentRange[])
	 */
	@Override
	public StorageInputStream retrieveObject(String container, String key,
			ContentRange... ranges) {
		// The content ranges are ignored.
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#updateObjectMetadata(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Key updateObjectMetadata(String container, String key,
			String metadataKey, String metadataValue) {
		// Nothing is stored, so metadata updates and deletes never show up anywhere; each returns
		// null in place of the updated Key or Container.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#updateContainerMetadata(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Container updateContainerMetadata(String container,
			String metadataKey, String metadataValue) {
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#deleteObjectMetadata(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Key deleteObjectMetadata(String container, String key,
			String metadataKey) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#deleteContainerMetadata(java.lang.String, java.lang.String)
	 */
	@Override
	public Container deleteContainerMetadata(String container,
			String metadataKey) {
		return null;
	}
	
	/**
	 * @see oracle.cloud.storage.CloudStorage#deleteObject(java.lang.String, java.lang.String)
	 */
	@Override
	public void deleteObject(String container, String key) {
	}

	/* (non-Javadoc)
	 * @see oracle.cloud.storage.CloudStorage#isEncrypted(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isEncrypted(String container, String key) {
		// Every object is reported as unencrypted, whatever container and key are given.
		return false;
	}	
	
	/**
	 * @see oracle.cloud.storage.EncryptedCloudStorage#rotateEncryptionKey(java.lang.String, java.lang.String, java.security.PrivateKey)
	 */
	@Override
	public void rotateEncryptionKey(String container, String key,
			PrivateKey decryptionKey) {		
	}

	/**
	 * @see oracle.cloud.storage.EncryptedCloudStorage#getKeyPair()
	 */
	@Override
	public KeyPair getKeyPair() {
		// No key pair is held, so this is always null; rotateEncryptionKey above likewise ignores
		// the decryption key.
		return null;
	}

}

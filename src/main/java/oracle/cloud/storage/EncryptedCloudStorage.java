package oracle.cloud.storage;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * Extends CloudStorage with key-pair access and per-object key rotation. Instances come from
 * CloudStorageFactory.getEncryptedStorage.
 */
public interface EncryptedCloudStorage extends CloudStorage {

	/**
	 * Get the asymmetric keypair used for encryption.
	 * 
	 * @return KeyPair for this storage
	 */
	KeyPair getKeyPair();
	
	/**
	 * Rotates the encryption key used for this object.
	 * 
	 * @param containerName
	 * @param objectName
	 * @param privateKey
	 * 
	 * @throws NoSuchContainerException if the container does not exist
	 * @throws NoSuchObjectException if objectName does not specify a valid object in the container
	 * @throws AccessDeniedException if caller does not have access to the requested object
	 */	
	void rotateEncryptionKey(String containerName, String objectName, 
							 PrivateKey privateKey);
}

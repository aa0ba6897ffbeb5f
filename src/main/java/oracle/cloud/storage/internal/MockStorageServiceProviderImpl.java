/*
 * Registers under the name "mock" and answers both create calls with one static
 * EncryptedCloudStorage, ignoring the config. validateConfig accepts any config.
 */
package oracle.cloud.storage.internal;

import oracle.cloud.storage.CloudStorage;
import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.EncryptedCloudStorage;
import oracle.cloud.storage.spi.CloudStorageServiceProvider;

public class MockStorageServiceProviderImpl implements CloudStorageServiceProvider {

	private static final String NAME = "mock";
	/**
	 * Shared by every provider instance; it defaults to a MockStorageImpl, and setInstance swaps
	 * it for all later create calls.
	 */
	private static EncryptedCloudStorage instance = new MockStorageImpl();
	
	public static EncryptedCloudStorage getInstance() {
		return instance;
	}

	public static void setInstance(EncryptedCloudStorage instance) {
		MockStorageServiceProviderImpl.instance = instance;
	}	

	/**
	 * @see oracle.cloud.storage.spi.CloudStorageServiceProvider#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}
	

	/**
	 * @see oracle.cloud.storage.spi.CloudStorageServiceProvider#createCloudStorage(oracle.cloud.storage.CloudStorageConfig)
	 */
	@Override
	public CloudStorage createCloudStorage(CloudStorageConfig config) {
		// The config is not read, and plain and encrypted requests get the same object.
		return MockStorageServiceProviderImpl.getInstance();
	}

	/**
	 * @see oracle.cloud.storage.spi.CloudStorageServiceProvider#createEncryptedCloudStorage(oracle.cloud.storage.CloudStorageConfig)
	 */
	@Override
	public EncryptedCloudStorage createEncryptedCloudStorage(
			CloudStorageConfig config) {
		return MockStorageServiceProviderImpl.getInstance();		
	}

	/**
	 * @see oracle.cloud.storage.spi.CloudStorageServiceProvider#validateConfig(oracle.cloud.storage.CloudStorageConfig)
	 */
	@Override
	public void validateConfig(CloudStorageConfig config) {
	}

}

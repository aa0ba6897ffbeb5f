/*
 * Runs the javaservice provider through CloudStorageFactory against the service named by
 * TestSettings. Each test gets a fresh temporary directory, published through the StorageHelper
 * location property, where associate may write one association file for the service before storage
 * is built; tearDown removes both the property and the directory, so an association cannot leak
 * into the next test. chunkSize reads the Jersey client of a built storage by reflection to show
 * which chunk size took effect. The last test rebuilds the library in a separate class loader that
 * cannot see the test classes, and checks that the factory then returns CloudStorageImpl.
 */
package oracle.cloud.storage.javaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.cloud.storage.CloudStorage;
import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.CloudStorageFactory;
import oracle.cloud.storage.TestSettings;
import oracle.cloud.storage.exception.SystemException;
import oracle.cloud.storage.internal.CloudStorageImpl;
import oracle.cloud.storage.internal.TokenAuthenticationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The javaservice provider, with the host's StorageHelperImpl stand-in on the class path.
 */
public class JavaServiceCloudStorageProviderTest {

    /**
     * Holds the association files of one test; its path is the value of the StorageHelper location
     * property while the test runs.
     */
    private File associations;

    @Before
    public void setUp() throws IOException {
        associations = Files.createTempDirectory("associations").toFile();
        // Set as a JVM-wide system property, so every association lookup in the test reads this
        // directory.
        System.setProperty(StorageHelper.ASSOCIATION_PROPERTIES_LOCATION, associations.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty(StorageHelper.ASSOCIATION_PROPERTIES_LOCATION);
        // The files are deleted first because File.delete removes a directory only when it is
        // empty.
        for (File file : associations.listFiles()) {
            file.delete();
        }
        associations.delete();
    }

    /**
     * Writes <serviceName>.properties with the URL, user and password from TestSettings; a null
     * chunkSize leaves that key out, so the association has no chunk size of its own.
     */
    private void associate(String chunkSize) throws IOException {
        Properties props = new Properties();
        props.setProperty(StorageHelper.SERVICENAME_PROPERTY_NAME, TestSettings.serviceName());
        props.setProperty(StorageHelper.URL_PROPERTY_NAME, TestSettings.url());
        props.setProperty(StorageHelper.USER_PROPERTY_NAME, TestSettings.user());
        props.setProperty(StorageHelper.PASSWORD_PROPERTY_NAME, TestSettings.password());
        if (chunkSize != null) {
            props.setProperty(StorageHelper.CHUNK_SIZE, chunkSize);
        }
        try (OutputStream out = new FileOutputStream(new File(associations, TestSettings.serviceName() + ".properties"))) {
            props.store(out, null);
        }
    }

    /**
     * Reads the private client field of CloudStorageImpl, so the storage must be that class; the
     * value is whatever chunked-encoding size the client was configured with, such as 4096 from an
     * association.
     */
    private static Object chunkSize(CloudStorage storage) throws ReflectiveOperationException {
        Field field = CloudStorageImpl.class.getDeclaredField("client");
        field.setAccessible(true);
        return ((Client) field.get(storage)).getProperties().get(ClientConfig.PROPERTY_CHUNKED_ENCODING_SIZE);
    }

    @Test
    public void associatedServiceNeedsOnlyItsName() throws Exception {
        // With the association in place, the config below names only the service; URL and
        // credentials come from the file.
        associate("4096");
        CloudStorage storage = CloudStorageFactory.getStorage(new CloudStorageConfig().setServiceName(TestSettings.serviceName()));
        assertNotNull(storage.listContainers());
        // the associated chunk size holds where the caller sets none, and the caller's overrides it
        assertEquals(4096, chunkSize(storage));
        CloudStorageConfig config = new CloudStorageConfig().setServiceName(TestSettings.serviceName()).setChunkSize(1024);
        // A new storage is built from a config that sets 1024, so the size seen comes from this
        // config, not from the first storage.
        assertEquals(1024, chunkSize(CloudStorageFactory.getStorage(config)));
    }

    @Test
    public void serviceWithoutAssociationNeedsTheCallersFullConfig() throws Exception {
        // Without an association file, the full URL and credentials from TestSettings must come
        // with the config for the call to succeed.
        CloudStorageConfig config = TestSettings.config().setProvider(null);
        assertNotNull(CloudStorageFactory.getStorage(config).listContainers());
        try {
            // The same bare config that works once associated must be rejected here, before any
            // request is sent.
            CloudStorageFactory.getStorage(new CloudStorageConfig().setServiceName(TestSettings.serviceName()));
            fail("a config without URL or credentials");
        } catch (IllegalArgumentException expected) {
            // the base provider's validation
        }
    }

    @Test
    public void lostTokenIsRenewedWithTheAssociatedCredentials() throws Exception {
        // Token authentication is chosen so that flushing the token cache forces a renewal on the
        // next call.
        CloudStorageConfig config = TestSettings.config().setAuthProvider(TokenAuthenticationProvider.class.getName());
        CloudStorage storage = CloudStorageFactory.getStorage(config);
        // The password is made wrong only after the storage exists; the next call after the flush
        // must renew and fails with SystemException.
        config.setPassword("wrong".toCharArray());
        TestSettings.forgetTokens();
        try {
            storage.listContainers();
            fail("renewed with a wrong password");
        } catch (SystemException expected) {
            // not associated: the storage's own credentials are tried
        }

        // The same steps after writing an association succeed, which shows the renewal takes its
        // credentials from the association file and not from the altered config.
        associate(null);
        config = TestSettings.config().setAuthProvider(TokenAuthenticationProvider.class.getName());
        storage = CloudStorageFactory.getStorage(config);
        config.setPassword("wrong".toCharArray());
        TestSettings.forgetTokens();
        assertNotNull(storage.listContainers());
    }

    @Test
    public void withoutTheHostTheCloudProviderServes() throws Exception {
        List<URL> classPath = new ArrayList<URL>();
        // The Surefire property is read first because under Surefire java.class.path can hold only
        // its booter jar.
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : path.split(File.pathSeparator)) {
            // Dropping every test-classes entry hides all classes compiled from the test sources
            // from the new loader.
            if (!entry.endsWith("test-classes")) {
                classPath.add(new File(entry).toURI().toURL());
            }
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The platform loader is the parent, so the library classes are loaded anew from these
        // URLs rather than delegated to the copies the test already uses.
        try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // Lookups through the thread's context loader now see only the reduced class path; the
            // finally block restores the original for the other tests.
            Thread.currentThread().setContextClassLoader(loader);
            // Classes from this loader differ from the test's own CloudStorageConfig, so
            // everything is called by reflection; a cast would fail.
            Class<?> configClass = loader.loadClass(CloudStorageConfig.class.getName());
            Object config = configClass.getConstructor().newInstance();
            configClass.getMethod("setServiceName", String.class).invoke(config, TestSettings.serviceName());
            configClass.getMethod("setServiceUrl", String.class).invoke(config, TestSettings.url());
            configClass.getMethod("setUsername", String.class).invoke(config, TestSettings.user());
            configClass.getMethod("setPassword", char[].class).invoke(config, TestSettings.password().toCharArray());
            Object storage = loader.loadClass(CloudStorageFactory.class.getName())
                    .getMethod("getStorage", configClass).invoke(null, config);
            // Class names are compared instead of classes for the same reason.
            assertEquals(CloudStorageImpl.class.getName(), storage.getClass().getName());
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }
}

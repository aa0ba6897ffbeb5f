package oracle.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oracle.cloud.storage.exception.AuthenticationException;
import oracle.cloud.storage.exception.CloudException;
import oracle.cloud.storage.internal.MockStorageServiceProviderImpl;
import oracle.cloud.storage.internal.TokenAuthenticationProvider;
import oracle.cloud.storage.model.Key;

/**
 * Basic and token authentication, the "full" and "headers" log filters and the "mock" provider,
 * as chosen through {@link CloudStorageConfig}.
 */
public class AuthenticationTest {

    /**
     * The auth provider is chosen by its class name.
     */
    private static final String TOKEN = TokenAuthenticationProvider.class.getName();

    private final Logger filterLogger = Logger.getLogger("oracle.cloud.storage.filters");
    private final List<String> logged = new ArrayList<String>();
    private final Handler collector = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private CloudStorage storage;
    private String container;

    @Before
    public void listen() {
        filterLogger.addHandler(collector);
        // Keeps the filter lines off the console during a test; cleanUp restores the parent
        // handlers.
        filterLogger.setUseParentHandlers(false);
    }

    @After
    public void cleanUp() {
        // Null when getStorage or the unique name failed before a container was named.
        if (container != null) {
            try {
                // Objects go first, because the service refuses to delete a non-empty container.
                for (Key k : storage.listObjects(container, null)) {
                    storage.deleteObject(container, k.getKey());
                }
                storage.deleteContainer(container);
            } catch (RuntimeException e) {
                // already gone
            }
        }
        filterLogger.removeHandler(collector);
        filterLogger.setUseParentHandlers(true);
    }

    /** Connects with the config and makes a container, which must then be visible. */
    private void createContainerWith(CloudStorageConfig config) {
        storage = CloudStorageFactory.getStorage(config);
        container = TestSettings.unique("auth");
        storage.createContainer(container);
        // Makes the new credentials serve a real call, not only the connection.
        assertEquals(0, storage.describeContainer(container).getCount());
    }

    private static CloudStorageConfig wrongPassword() {
        return TestSettings.config().setPassword("wrong".toCharArray());
    }

    private String log() {
        return String.join("\n", logged);
    }

    @Test
    public void basicAuthentication() {
        createContainerWith(TestSettings.config());
    }

    /** The account check made on connecting refuses a wrong password. */
    @Test
    public void basicAuthenticationWithWrongPassword() {
        assertThrows(AuthenticationException.class, () -> CloudStorageFactory.getStorage(wrongPassword()));
    }

    @Test
    public void tokenAuthentication() {
        createContainerWith(TestSettings.config().setAuthProvider(TOKEN));
    }

    /** The token request itself is refused; the provider reports it as a SystemException. */
    @Test
    public void tokenAuthenticationWithWrongPassword() {
        assertThrows(CloudException.class, () -> CloudStorageFactory.getStorage(wrongPassword().setAuthProvider(TOKEN)));
    }

    /** A token the service forgot is renewed once, and the new one serves the later calls. */
    @Test
    public void lostTokenIsRenewed() throws IOException {
        createContainerWith(TestSettings.config().setAuthProvider(TOKEN).setLogFilter("headers"));
        // Drops the lines logged while creating, so only the calls after the tokens are forgotten
        // are counted.
        logged.clear();

        TestSettings.forgetTokens();
        assertEquals(container, storage.describeContainer(container).getName());
        storage.listObjects(container, null);

        // A second 401 would mean listObjects found the renewed token refused too, or that the
        // token was renewed twice.
        assertEquals(1, logged.stream().filter(line -> line.startsWith("< 401")).count());
    }

    /** A renewal the service refuses leaves the token to be renewed by the next call. */
    @Test
    public void refusedRenewalIsTriedAgain() throws IOException {
        CloudStorageConfig config = TestSettings.config().setAuthProvider(TOKEN);
        createContainerWith(config);

        TestSettings.forgetTokens();
        // Relies on the storage reading the password from this same config object when it renews
        // the token.
        config.setPassword("wrong".toCharArray());
        assertThrows(CloudException.class, () -> storage.describeContainer(container));
        config.setPassword(TestSettings.password().toCharArray());
        assertEquals(container, storage.describeContainer(container).getName());
    }

    /** "full" logs the request line and the response body. */
    @Test
    public void fullLogFilter() {
        createContainerWith(TestSettings.config().setLogFilter("full"));
        // Gives the listing body a name to find; logged.clear() then drops the lines of the store
        // call.
        storage.storeObject(container, "listed.txt", "text/plain", new ByteArrayInputStream(new byte[1]));
        logged.clear();

        storage.listObjects(container, null);

        String log = log();
        assertTrue(log, log.contains("> GET " + TestSettings.url() + "/v1/" + TestSettings.serviceName() + "/" + container));
        assertTrue(log, log.contains("\"name\": \"listed.txt\""));
    }

    /** "headers" logs the request and status lines and the headers, no body. */
    @Test
    public void headersLogFilter() {
        createContainerWith(TestSettings.config().setLogFilter("headers"));
        storage.storeObject(container, "listed.txt", "text/plain", new ByteArrayInputStream(new byte[1]));
        logged.clear();

        storage.listObjects(container, null);

        String log = log();
        assertTrue(log, log.contains("> GET " + TestSettings.url() + "/v1/" + TestSettings.serviceName() + "/" + container));
        assertTrue(log, log.contains("> Accept: application/json"));
        assertTrue(log, log.contains("< 200"));
        assertTrue(log, log.contains("< X-Container-Object-Count: 1"));
        // The object name appears only in the response body, so its absence shows the body is not
        // logged.
        assertFalse(log, log.contains("listed.txt"));
    }

    /** The mock provider needs neither a service nor credentials. */
    @Test
    public void mockProvider() {
        CloudStorage mock = CloudStorageFactory.getStorage(new CloudStorageConfig().setProvider("mock"));
        // The mock provider is a single shared instance, not a new one per call.
        assertSame(MockStorageServiceProviderImpl.getInstance(), mock);
    }
}

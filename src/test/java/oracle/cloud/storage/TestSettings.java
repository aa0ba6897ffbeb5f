package oracle.cloud.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Where the tests find the storage service: system properties, else the environment, else the
 * stand-in that stubs/swift/start.sh runs on this machine.
 */
public final class TestSettings {

    private TestSettings() {
    }

    private static String setting(String property, String variable, String standIn) {
        // A system property wins over the variable, and a property that is set but empty yields
        // the default below, not the variable.
        String value = System.getProperty(property, System.getenv(variable));
        return (value == null || value.isEmpty()) ? standIn : value;
    }

    public static String url() {
        return setting("storage.url", "STORAGE_URL", "http://127.0.0.1:8080");
    }

    /** The service name, "Storage-<identity domain>", which is also the account. */
    public static String serviceName() {
        return setting("storage.service", "STORAGE_SERVICE", "Storage-acme");
    }

    public static String user() {
        return setting("storage.user", "STORAGE_USER", "joe");
    }

    public static String password() {
        return setting("storage.password", "STORAGE_PASSWORD", "secret");
    }

    /** The memcached that holds the service's tokens, as host:port. */
    public static String tokenCache() {
        return setting("storage.token.cache", "STORAGE_TOKEN_CACHE", "127.0.0.1:11211");
    }

    public static CloudStorageConfig config() {
        try {
            return new CloudStorageConfig().setProvider("cloud").setServiceName(serviceName())
                    .setServiceUrl(url()).setUsername(user()).setPassword(password().toCharArray());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A name no earlier run used. */
    public static String unique(String prefix) {
        return prefix + "-" + System.nanoTime();
    }

    /** Makes the service forget every token it gave, so the next request with one gets 401. */
    public static void forgetTokens() throws IOException {
        // The value must be host:port with no other colon; a port that is not a number throws
        // here.
        String[] hostPort = tokenCache().split(":");
        try (Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
            OutputStream out = socket.getOutputStream();
            // The memcached text command, ended by CRLF as that protocol requires.
            out.write("flush_all\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Waits for the short reply, so the cache is flushed before the caller's next request
            // goes out.
            socket.getInputStream().read(new byte[8]);
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;

import oracle.cloud.storage.CloudStorage;
import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.CloudStorageFactory;
import oracle.cloud.storage.model.Key;

/**
 * Stores, lists, retrieves and deletes an object in a new container, first in plain text, then
 * encrypted with an RSA key pair. The service is the one of the settings storage.url,
 * storage.service, storage.user and storage.password (system properties, or STORAGE_URL ... in
 * the environment), by default the stand-in that stubs/swift/start.sh runs on this machine.
 */
public class Example {

    /**
     * A system property wins over the environment and the environment over the default: for "url",
     * storage.url is read first, then STORAGE_URL.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("storage." + name, System.getenv("STORAGE_" + name.toUpperCase()));
        return value == null ? defaultValue : value;
    }

    public static void main(String[] args) throws Exception {
        CloudStorageConfig config = new CloudStorageConfig()
                .setServiceName(setting("service", "Storage-acme"))
                .setServiceUrl(setting("url", "http://127.0.0.1:8080"))
                .setUsername(setting("user", "joe"))
                .setPassword(setting("password", "secret").toCharArray());
        // The plain storage is made before the key pair is set on this config.
        run(CloudStorageFactory.getStorage(config), "plain");

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The key pair is set only after the plain run, on the same config, so only the encrypted
        // storage is made with it.
        config.setKeyPair(generator.generateKeyPair());
        run(CloudStorageFactory.getEncryptedStorage(config), "encrypted");
    }

    private static void run(CloudStorage storage, String kind) throws Exception {
        // The millisecond timestamp gives each run its own container, such as
        // example-plain-1700000000000.
        String container = "example-" + kind + "-" + System.currentTimeMillis();
        storage.createContainer(container);
        byte[] text = ("Hello from the " + kind + " storage").getBytes(StandardCharsets.UTF_8);
        Key stored = storage.storeObject(container, "greeting.txt", "text/plain", new ByteArrayInputStream(text));
        System.out.println("stored " + container + "/" + stored.getKey() + ", ETag " + stored.getETag());

        for (Key key : storage.listObjects(container, null)) {
            System.out.println("listed " + key.getKey() + ", " + key.getSize() + " bytes stored"
                    + (storage.isEncrypted(container, key.getKey()) ? ", encrypted" : ""));
        }
        // Closing the stream in try-with-resources releases the retrieved data even if reading
        // fails.
        try (InputStream in = storage.retrieveObject(container, "greeting.txt")) {
            System.out.println("retrieved \"" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\"");
        }

        // The object goes first, so the container is empty when it is deleted.
        storage.deleteObject(container, "greeting.txt");
        storage.deleteContainer(container);
        System.out.println("deleted the object and " + container);
    }
}

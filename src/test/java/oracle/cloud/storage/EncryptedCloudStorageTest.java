/*
 * Checks EncryptedCloudStorage against the service through two connections made once for the
 * class: plain, from the test settings alone, and encrypted, from the same settings with a freshly
 * generated RSA key pair. Objects written through encrypted are read back through plain to inspect
 * the stored bytes and envelope metadata, and objects written through plain are offered to
 * encrypted to see them refused. Every test works in one shared container that plain makes in
 * setUp.
 */
package oracle.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.cloud.storage.exception.AuthenticationException;
import oracle.cloud.storage.exception.SystemException;
import oracle.cloud.storage.model.Key;
import oracle.cloudstorage.api.cipher.CryptoUtils;

import org.junit.BeforeClass;
import org.junit.Test;

public class EncryptedCloudStorageTest {

    private static final byte[] TEXT = "an object the service holds encrypted".getBytes(StandardCharsets.UTF_8);

    private static KeyPair keyPair;
    private static CloudStorage plain;
    private static EncryptedCloudStorage encrypted;
    private static String container;

    @BeforeClass
    public static void setUp() throws Exception {
        // Generated once per run, so only objects written during this run can be decrypted by
        // encrypted.
        keyPair = CryptoUtils.createRSAKeyPair();
        plain = CloudStorageFactory.getStorage(TestSettings.config());
        encrypted = CloudStorageFactory.getEncryptedStorage(TestSettings.config().setKeyPair(keyPair));
        container = TestSettings.unique("encrypted");
        plain.createContainer(container);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream data = in) {
            return data.readAllBytes();
        }
    }

    @Test
    public void storesCiphertextAndRetrievesPlaintext() throws Exception {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("X-Object-Meta-Color", "blue");
        encrypted.storeObject(container, "with-metadata", "text/plain", metadata, new ByteArrayInputStream(TEXT));
        encrypted.storeObject(container, "without-metadata", "text/plain", new ByteArrayInputStream(TEXT));

        for (String object : new String[] {"with-metadata", "without-metadata"}) {
            assertArrayEquals(object, TEXT, read(encrypted.retrieveObject(container, object)));
            // the initialization vector, then the padded ciphertext
            byte[] stored = read(plain.retrieveObject(container, object));
            // TEXT is 37 bytes, so 37 / 16 + 1 gives 3 blocks of 48 bytes, plus a 16-byte vector,
            // 64 in all; the formula adds a whole block even when the length is a multiple of 16.
            assertEquals(object, 16 + (TEXT.length / 16 + 1) * 16, stored.length);
            // ISO_8859_1 maps each byte to one character, so this checks that the plaintext word
            // does not appear among the stored bytes.
            assertFalse(object, new String(stored, StandardCharsets.ISO_8859_1).contains("encrypted"));
            Key key = plain.describeObject(container, object);
            for (String envelope : new String[] {"EnvelopeKey1", "EnvelopeKey2", "DigestKey1", "DigestKey2"})
                assertNotNull(object + " " + envelope, key.getMetadataValue(envelope));
            assertTrue(object, encrypted.isEncrypted(container, object));
        }
        // User metadata given with the full prefix survives encryption and reads back through
        // plain by its short name.
        assertEquals("blue", plain.describeObject(container, "with-metadata").getMetadataValue("Color"));
        // The storage hands back the very pair from its config.
        assertSame(keyPair, encrypted.getKeyPair());
    }

    @Test
    public void refusesAnUnencryptedObject() {
        plain.storeObject(container, "plain", "text/plain", new ByteArrayInputStream(TEXT));
        assertFalse(encrypted.isEncrypted(container, "plain"));
        // Asking encrypted for an object plain stored is expected to fail with SystemException
        // rather than return the raw bytes.
        SystemException e = assertThrows(SystemException.class,
                () -> encrypted.retrieveObject(container, "plain"));
        assertTrue(e.getMessage(), e.getMessage().contains("Object is not encrypted."));
    }

    @Test
    public void storesUnderAnotherDefaultLocale() {
        Locale locale = Locale.getDefault();
        // Storing runs under the GERMANY default locale and must still return a last-modified
        // date; the finally block restores the locale so other tests do not run under it.
        Locale.setDefault(Locale.GERMANY);
        try {
            Key key = encrypted.storeObject(container, "german", "text/plain", new ByteArrayInputStream(TEXT));
            assertNotNull(key.getLastModified());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void rotatedObjectIsReadByTheNewPairOnly() throws Exception {
        encrypted.storeObject(container, "rotated", "text/plain", new ByteArrayInputStream(TEXT));
        // rotated holds a new pair and is given the old private key, so after rotation only the
        // new pair can decrypt.
        EncryptedCloudStorage rotated = CloudStorageFactory.getEncryptedStorage(
                TestSettings.config().setKeyPair(CryptoUtils.createRSAKeyPair()));
        rotated.rotateEncryptionKey(container, "rotated", keyPair.getPrivate());

        assertArrayEquals(TEXT, read(rotated.retrieveObject(container, "rotated")));
        SystemException e = assertThrows(SystemException.class,
                () -> encrypted.retrieveObject(container, "rotated"));
        // The old pair's failure is expected as SystemException with an IllegalArgumentException
        // cause.
        assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void wrongPasswordFailsWhenTheStorageIsMade() {
        CloudStorageConfig config = TestSettings.config().setPassword("wrong".toCharArray()).setKeyPair(keyPair);
        // the plain storage's account check fails first, before the session's own authentication
        assertThrows(AuthenticationException.class, () -> CloudStorageFactory.getEncryptedStorage(config));
    }
}

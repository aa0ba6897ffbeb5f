/*
 * Runs the container, object, metadata, ACL, range and manifest calls of one CloudStorage
 * connection that the whole class shares, opened once before any test. Each test starts with its
 * own container in c, and every name recorded in made is emptied object by object and deleted
 * after the test, with failures ignored so that a container the test already deleted, or never
 * managed to make, does not stop the rest. The helpers turn strings into UTF-8 streams and back,
 * build query option maps and reduce listings to key names, so the assertions compare plain
 * strings and ordered lists.
 */
package oracle.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.cloud.storage.exception.ContainerNotEmptyException;
import oracle.cloud.storage.exception.InvalidContainerNameException;
import oracle.cloud.storage.exception.NoSuchContainerException;
import oracle.cloud.storage.exception.NoSuchObjectException;
import oracle.cloud.storage.model.AclType;
import oracle.cloud.storage.model.Container;
import oracle.cloud.storage.model.ContentRange;
import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.QueryOption;
import oracle.cloud.storage.model.QueryResult;
import oracle.cloud.storage.model.StorageInputStream;

/**
 * The container, object, metadata, ACL, range and manifest jobs of {@link CloudStorage}, run
 * against the storage service that {@link TestSettings} names.
 */
public class CloudStorageTest {

    /**
     * Static so that connect opens a single connection for every test in the class.
     */
    private static CloudStorage storage;

    /** Containers made by the running test, emptied and deleted after it. */
    private final List<String> made = new ArrayList<String>();

    /** The container of the running test. */
    private String c;

    @BeforeClass
    public static void connect() {
        // If this fails, every test in the class fails during setup.
        storage = CloudStorageFactory.getStorage(TestSettings.config());
    }

    @Before
    public void createTestContainer() {
        // The container name comes from TestSettings.unique with the prefix "c"; listContainers
        // and createContainer build their own names from it.
        c = create(TestSettings.unique("c"));
    }

    @After
    public void deleteContainers() {
        // Objects are deleted before the container because deleteContainer refuses a container
        // that still holds objects, as deleteNonEmptyContainer shows.
        for (String name : made) {
            // RuntimeException is swallowed for each container separately, so a container removed
            // by the test itself, such as in deleteContainer, does not keep the later ones from
            // being cleaned.
            try {
                for (Key k : storage.listObjects(name, null)) {
                    storage.deleteObject(name, k.getKey());
                }
                storage.deleteContainer(name);
            } catch (RuntimeException e) {
                // already gone, or never made
            }
        }
    }

    private String create(String name) {
        // The name is recorded before the service call, so a container that is created even though
        // the call then throws still gets a cleanup attempt.
        made.add(name);
        storage.createContainer(name);
        return name;
    }

    private Key store(String key, String content) {
        // Every object goes into the current test container c as text/plain.
        return storage.storeObject(c, key, "text/plain", bytes(content));
    }

    private static InputStream bytes(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The stream is always closed, even if reading fails; StorageInputStream callers read metadata
     * before calling this.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A four-byte buffer forces several read calls, so retrieval streams, including the
            // multipart stream of two ranges, are read across chunk boundaries; for example the
            // twelve bytes "Hello, World" take three full reads and then end of stream.
            byte[] buffer = new byte[4];
            for (int n = s.read(buffer); n != -1; n = s.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static Map<QueryOption, String> options(QueryOption option, String value) {
        // An EnumMap, so callers can add further options, as listContainers adds LIMIT to the
        // MARKER map.
        Map<QueryOption, String> options = new EnumMap<QueryOption, String>(QueryOption.class);
        options.put(option, value);
        return options;
    }

    private static List<String> names(List<Key> keys) {
        // Keeps listing order, so comparing with List.of also checks the order the service
        // returns.
        return keys.stream().map(Key::getKey).collect(Collectors.toList());
    }

    @Test
    public void listContainers() {
        // c is a prefix of c + "b", so the new name sorts after c; the test expects it to be the
        // first container after c.
        String next = create(c + "b");

        assertTrue(storage.listContainers().stream().anyMatch(x -> x.getName().equals(c)));

        // With MARKER c, the listing starts after c itself, and LIMIT 1 cuts it to one entry,
        // expected to be next.
        Map<QueryOption, String> options = options(QueryOption.MARKER, c);
        options.put(QueryOption.LIMIT, "1");
        List<Container> page = storage.listContainers(options);
        assertEquals(1, page.size());
        assertEquals(next, page.get(0).getName());
    }

    /** Container listings take no DELIMITER or PREFIX, plain object listings no DELIMITER. */
    @Test
    public void refusedQueryOptions() {
        // Each refusal is expected as IllegalArgumentException, not as one of the storage
        // exceptions the other tests catch.
        assertThrows(IllegalArgumentException.class,
                () -> storage.listContainers(options(QueryOption.DELIMITER, "/")));
        assertThrows(IllegalArgumentException.class,
                () -> storage.listContainers(options(QueryOption.PREFIX, "c")));
        assertThrows(IllegalArgumentException.class,
                () -> storage.listObjects(c, options(QueryOption.DELIMITER, "/")));
    }

    @Test
    public void describeContainer() {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("Color", "red");
        String named = TestSettings.unique("m");
        // Recorded by hand because this container is made through the metadata overload rather
        // than create.
        made.add(named);
        storage.createContainer(named, metadata);
        storage.storeObject(named, "a.txt", "text/plain", bytes("hello"));
        storage.storeObject(named, "b.txt", "text/plain", bytes("abc"));

        Container described = storage.describeContainer(named);
        assertEquals(named, described.getName());
        assertEquals(2, described.getCount());
        // Size is the total of the two objects, 5 bytes for "hello" plus 3 for "abc".
        assertEquals(8, described.getSize());
        assertEquals("red", described.getMetadataValue("Color"));

        assertThrows(NoSuchContainerException.class,
                () -> storage.describeContainer(TestSettings.unique("missing")));
    }

    /** The longest allowed name, 255 UTF-8 bytes, is accepted. */
    @Test
    public void createContainer() {
        // c is padded with "x" to exactly 255 characters, all one-byte in UTF-8; c longer than 255
        // characters would make repeat throw IllegalArgumentException.
        String name = c + "x".repeat(255 - c.length());
        assertEquals(name, storage.createContainer(name).getName());
        // Recorded only after creation succeeds, so a refused name leaves nothing to clean.
        made.add(name);

        Container described = storage.describeContainer(name);
        assertEquals(0, described.getCount());
        // No metadata was given, so the custom metadata map is empty rather than null.
        assertTrue(described.getCustomMetadata().isEmpty());
    }

    /** A slash, or more than 255 UTF-8 bytes (even in fewer characters), is refused. */
    @Test
    public void invalidContainerNames() {
        assertThrows(InvalidContainerNameException.class, () -> storage.createContainer(c + "/x"));
        // Same padding as in createContainer with one more character: 256 one-byte characters.
        assertThrows(InvalidContainerNameException.class,
                () -> storage.createContainer(c + "x".repeat(256 - c.length())));
        // The escaped character takes two bytes in UTF-8, so 128 of them make 256 bytes; this call
        // also uses the overload that takes a metadata map, here empty.
        assertThrows(InvalidContainerNameException.class,
                () -> storage.createContainer("\u00e9".repeat(128), new HashMap<String, String>()));
    }

    @Test
    public void deleteContainer() {
        // After this the cleanup of c fails inside its try block and is skipped.
        storage.deleteContainer(c);
        assertThrows(NoSuchContainerException.class, () -> storage.describeContainer(c));
    }

    @Test
    public void deleteNonEmptyContainer() {
        store("a.txt", "hello");
        assertThrows(ContainerNotEmptyException.class, () -> storage.deleteContainer(c));
        // The refused delete leaves the container and its one object in place.
        assertEquals(1, storage.describeContainer(c).getCount());
    }

    /** A READ ACL of ".r:*" opens the objects to anonymous readers. */
    @Test
    public void containerAcl() throws IOException {
        store("a.txt", "hello");
        // The object URL is built from the same base URL, /v1/ and service name the connection
        // uses; HttpURLConnection sends it with no credentials.
        URL object = new URL(TestSettings.url() + "/v1/" + TestSettings.serviceName() + "/" + c + "/a.txt");
        assertEquals(401, anonymousGet(object));
        // Before any ACL is set, the anonymous GET is refused with 401 and the READ ACL reads back
        // as null.
        assertNull(storage.getContainerAcl(c, AclType.READ));

        storage.setContainerAcl(c, AclType.READ, ".r:*");
        // The WRITE ACL is set only to check that it reads back unchanged; it has no part in the
        // anonymous GET.
        storage.setContainerAcl(c, AclType.WRITE, "Storage-beta:bob");

        assertEquals(".r:*", storage.getContainerAcl(c, AclType.READ));
        assertEquals("Storage-beta:bob", storage.getContainerAcl(c, AclType.WRITE));
        assertEquals(200, anonymousGet(object));
    }

    private static int anonymousGet(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // getResponseCode returns error statuses such as 401 instead of throwing, so both the
            // refused and the allowed case come back as plain codes.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** Updates and deletes keep the other metadata; keys are matched in any case. */
    @Test
    public void containerMetadata() {
        storage.updateContainerMetadata(c, "color", "red");
        storage.updateContainerMetadata(c, "Shape", "round");
        // "COLOR" replaces the value written as "color", which the later size of 1 confirms: no
        // second color entry was added.
        storage.updateContainerMetadata(c, "COLOR", "blue");
        Container described = storage.describeContainer(c);
        assertEquals("blue", described.getMetadataValue("Color"));
        assertEquals("round", described.getMetadataValue("Shape"));

        // Deleting with a third spelling still removes the entry, leaving only Shape.
        storage.deleteContainerMetadata(c, "Color");
        described = storage.describeContainer(c);
        assertNull(described.getMetadataValue("Color"));
        assertEquals("round", described.getMetadataValue("Shape"));
        assertEquals(1, described.getCustomMetadata().size());
    }

    @Test
    public void listObjects() {
        store("a1", "x");
        store("a2", "xy");
        store("b1", "xyz");

        List<Key> all = storage.listObjects(c, null);
        // Keys come back sorted by name; the size of b1 is 3 bytes for "xyz".
        assertEquals(List.of("a1", "a2", "b1"), names(all));
        assertEquals(3, all.get(2).getSize());
        assertEquals(List.of("a1", "a2"), names(storage.listObjects(c, options(QueryOption.PREFIX, "a"))));
        assertEquals(List.of("a1"), names(storage.listObjects(c, options(QueryOption.LIMIT, "1"))));
        // MARKER excludes the marker key itself, so a1 is left out.
        assertEquals(List.of("a2", "b1"), names(storage.listObjects(c, options(QueryOption.MARKER, "a1"))));
    }

    /** The implementation takes (container, delimiter, path, options). */
    @Test
    public void listObjectsByPath() {
        store("top.txt", "x");
        store("dir/a.txt", "x");
        store("dir/sub/b.txt", "x");

        // With no path, only top-level objects are keys; everything under "dir/", however deep,
        // collapses into the single path "dir/".
        QueryResult root = storage.listObjectsByPath(c, "/", null, null);
        assertEquals(List.of("top.txt"), names(root.getKeys()));
        assertEquals(List.of("dir/"), root.getPaths());

        // Keys under a path keep their full names, and the nested "dir/sub/b.txt" shows only as
        // the path "dir/sub/".
        QueryResult dir = storage.listObjectsByPath(c, "/", "dir/", null);
        assertEquals(List.of("dir/a.txt"), names(dir.getKeys()));
        assertEquals(List.of("dir/sub/"), dir.getPaths());
    }

    @Test
    public void storeAndDescribeObject() {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("Color", "blue");
        // One key is given in short form and one with the full X-Object-Meta- prefix; both read
        // back by the short name.
        metadata.put("X-Object-Meta-Shape", "round");
        storage.storeObject(c, "a.txt", "text/plain", metadata, bytes("hello world"));

        Key described = storage.describeObject(c, "a.txt");
        assertEquals("a.txt", described.getKey());
        assertEquals(11, described.getSize());
        assertEquals("text/plain", described.getContentType());
        assertEquals("blue", described.getMetadataValue("Color"));
        assertEquals("round", described.getMetadataValue("Shape"));
        // An object stored directly has no manifest, so the value is null.
        assertNull(described.getObjectManifest());
    }

    /** Storing over an object replaces its content and metadata. */
    @Test
    public void storeAndRetrieveObject() throws IOException {
        store("a.txt", "first");
        assertEquals("first", read(storage.retrieveObject(c, "a.txt")));

        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("Color", "blue");
        storage.storeObject(c, "a.txt", "text/plain", metadata, bytes("second"));
        StorageInputStream retrieved = storage.retrieveObject(c, "a.txt");
        // Metadata is read from the stream before read consumes and closes it.
        assertEquals("blue", retrieved.getMetadataValue("Color"));
        assertEquals("second", read(retrieved));
    }

    @Test
    public void retrieveOneRange() throws IOException {
        store("a.txt", "0123456789");
        // The result shows ContentRange takes an offset and a length: offset 2, three bytes, gives
        // "234".
        assertEquals("234", read(storage.retrieveObject(c, "a.txt", new ContentRange(2, 3))));
    }

    /** Two ranges come back as a multipart body, read as one stream. */
    @Test
    public void retrieveTwoRanges() throws IOException {
        store("a.txt", "0123456789");
        // Offset 0 for 2 bytes gives "01" and offset 7 for 2 bytes gives "78", joined as "0178".
        assertEquals("0178", read(storage.retrieveObject(c, "a.txt", new ContentRange(0, 2), new ContentRange(7, 2))));
    }

    /** Only an object with the EnvelopeKey1 metadata counts as encrypted. */
    @Test
    public void isEncrypted() {
        store("plain.txt", "hello");
        assertFalse(storage.isEncrypted(c, "plain.txt"));

        Map<String, String> metadata = new HashMap<String, String>();
        // The value is not a real envelope key; the presence of the entry alone is expected to
        // mark the object as encrypted.
        metadata.put("EnvelopeKey1", "k");
        storage.storeObject(c, "sealed.bin", "application/octet-stream", metadata, bytes("x"));
        assertTrue(storage.isEncrypted(c, "sealed.bin"));
    }

    @Test
    public void deleteObject() {
        store("a.txt", "hello");
        storage.deleteObject(c, "a.txt");
        assertThrows(NoSuchObjectException.class, () -> storage.describeObject(c, "a.txt"));
        // The container count drops from 1 to 0.
        assertEquals(0, storage.describeContainer(c).getCount());
    }

    /** Updates and deletes keep the other metadata. */
    @Test
    public void objectMetadata() throws IOException {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("Color", "blue");
        metadata.put("Shape", "round");
        metadata.put("Color-Code", "c1");
        storage.storeObject(c, "a.txt", "text/plain", metadata, bytes("hello"));

        // Given with the full prefix, this entry is later read back as "Size".
        storage.updateObjectMetadata(c, "a.txt", "X-Object-Meta-Size", "big");
        storage.updateObjectMetadata(c, "a.txt", "Color", "green");
        // "Color-Code" shares its start with "Color"; updating Color must leave it alone, as c2
        // and then green show.
        storage.updateObjectMetadata(c, "a.txt", "Color-Code", "c2");
        Key described = storage.describeObject(c, "a.txt");
        assertEquals("green", described.getMetadataValue("Color"));
        assertEquals("c2", described.getMetadataValue("Color-Code"));
        assertEquals("round", described.getMetadataValue("Shape"));
        assertEquals("big", described.getMetadataValue("Size"));

        storage.deleteObjectMetadata(c, "a.txt", "Color");
        storage.deleteObjectMetadata(c, "a.txt", "Color-Code");
        described = storage.describeObject(c, "a.txt");
        assertNull(described.getMetadataValue("Color"));
        assertNull(described.getMetadataValue("Color-Code"));
        assertEquals("round", described.getMetadataValue("Shape"));
        assertEquals("big", described.getMetadataValue("Size"));
        // Metadata updates and deletes leave the content unchanged.
        assertEquals("hello", read(storage.retrieveObject(c, "a.txt")));
    }

    /**
     * The implementation takes (container, key, contentType, segmentContainer, segmentPrefix); the
     * manifest object reads back as its segments joined in name order.
     */
    @Test
    public void storeObjectManifest() throws IOException {
        // The segment container goes through create so that cleanup removes it as well.
        String segments = create(TestSettings.unique("s"));
        storage.storeObject(segments, "big/00000002", "text/plain", bytes("World"));
        // Segments are stored in reverse order, so the joined text shows that reading follows name
        // order, not store order.
        storage.storeObject(segments, "big/00000001", "text/plain", bytes("Hello, "));
        // This segment is in the same container but outside the "big/" prefix, so "!" must not
        // appear in the result.
        storage.storeObject(segments, "other/00000001", "text/plain", bytes("!"));

        storage.storeObjectManifest(c, "big.txt", "text/csv", segments, "big/");

        assertEquals("Hello, World", read(storage.retrieveObject(c, "big.txt")));
        Key described = storage.describeObject(c, "big.txt");
        // The manifest value is the segment container, a slash, then the prefix.
        assertEquals(segments + "/big/", described.getObjectManifest());
        // The size is the joined length, 7 bytes for "Hello, " plus 5 for "World"; the content
        // type is the manifest's text/csv, not the segments' text/plain.
        assertEquals(12, described.getSize());
        assertEquals("text/csv", described.getContentType());
    }
}

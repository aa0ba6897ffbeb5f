/*
 * Sends puts to the live service through one session opened with an RSA key pair and
 * re-authentication on 401, then reads the results back through head, get and a raw container
 * listing. It covers segmented puts that store segments plus a manifest, with and without
 * encryption, striped puts that deal fixed-width stripes to a set number of segments, a put lock
 * conflict, a failed segment put, and the extraction of tar and gzip archives into objects. The
 * segments and assertStriped helpers rebuild the expected segment contents from the input data to
 * compare against what was stored.
 */
package oracle.cloudstorage.api.put;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import oracle.cloud.storage.TestSettings;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.TestSessions;
import oracle.cloudstorage.api.cipher.CryptoUtils;
import oracle.cloudstorage.api.head.IHeadObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;

import org.junit.BeforeClass;
import org.junit.Test;

public class LargeObjectTest {

	/**
	 * Segment size in bytes; 10000 bytes make segments of 3000, 3000, 3000 and 1000, which is why
	 * the tests expect four.
	 */
	private static final int SEGMENT = 3000;
	/**
	 * Stripe width in bytes; consecutive stripes go to the segments in turn.
	 */
	private static final int WIDTH = 1024;
	/**
	 * Number of segments a striped object is spread over.
	 */
	private static final int COUNT = 3;

	/**
	 * Opened once for the class; its re-authentication on 401 lets it survive token flushes made
	 * by other tests.
	 */
	private static ISession session;

	@BeforeClass
	public static void open() throws Exception {
		session = TestSessions.open(CryptoUtils.createRSAKeyPair(), true);
	}

	private static String head(String container, String object, Header header) throws Exception {
		IHeadObjectReply reply = session.head().container(container).object(object).send();
		assertTrue(reply.toString(), reply.isSuccessful());
		return header.get(reply);
	}

	/**
	 * @return the segments of a dynamic large object, each checked to be the size asked for but
	 *         the last, joined
	 */
	private static byte[] segments(String container, String prefix, int count) throws Exception {
		// The listing is in the service's order, and only names under the prefix are kept.
		List<String> names = new ArrayList<String>();
		for (String name : TestSessions.list(session, container))
			if (name.startsWith(prefix))
				names.add(name);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			// Segment names are the prefix plus an eight-digit zero-padded index, such as
			// o/00000002.
			assertEquals(prefix + String.format("%08d", i), names.get(i));
			byte[] segment = TestSessions.get(session, container, names.get(i));
			// Every segment but the last must be full; the last may be shorter.
			assertTrue(names.get(i), i == count - 1 ? segment.length <= SEGMENT : segment.length == SEGMENT);
			joined.write(segment);
		}
		// Checked after the loop so that segments beyond the expected count also fail.
		assertEquals(count, names.size());
		return joined.toByteArray();
	}

	@Test
	public void segmentedPutStoresSegmentsAndAManifest() throws Exception {
		byte[] data = TestSessions.random(10000);
		String container = TestSessions.container(session, "dlo");
		// Without encryption the stored segments equal the plain data, so joining them must give
		// it back.
		IPutObjectReply reply = session.put().container(container).object("o").encrypt(false).segment(SEGMENT)
				.data(new ByteArrayInputStream(data)).send();
		assertEquals(Status.CREATED, reply.getStatus());
		assertArrayEquals(data, segments(container, "o/", 4));
		// The manifest names its segments as container/prefix, and a get of it returns the joined
		// segments.
		assertEquals(container + "/o/", head(container, "o", Header.dynamicLargeObjectManifest));
		assertArrayEquals(data, TestSessions.get(session, container, "o"));

		String named = TestSettings.unique("dlo-segments");
		// The segments go into another container under p/, while the manifest stays in the first;
		// the test does not create that container beforehand.
		reply = session.put().container(container).object("n").encrypt(false).segment(SEGMENT).container(named)
				.prefix("p/").data(new ByteArrayInputStream(data)).send();
		assertEquals(Status.CREATED, reply.getStatus());
		assertArrayEquals(data, segments(named, "p/", 4));
		assertEquals(named + "/p/", head(container, "n", Header.dynamicLargeObjectManifest));
		assertArrayEquals(data, TestSessions.get(session, container, "n"));
	}

	@Test
	public void encryptedSegmentedPutIsReadBackDecrypted() throws Exception {
		byte[] data = TestSessions.random(10000);
		String container = TestSessions.container(session, "dlo-encrypted");
		IPutObjectReply reply = session.put().container(container).object("o").encrypt().segment(SEGMENT)
				.data(new ByteArrayInputStream(data)).send();
		assertEquals(Status.CREATED, reply.getStatus());
		// the initialization vector and the data padded by a whole block
		assertEquals(16 + 10016, segments(container, "o/", 4).length);
		// The envelope key sits on the manifest, and the get decrypts the joined ciphertext back
		// to the original data.
		assertNotNull(head(container, "o", Header.envelopeKey1));
		assertArrayEquals(data, TestSessions.get(session, container, "o"));
	}

	private static IPutObjectReply stripe(String container, byte[] data) throws Exception {
		// Always writes the object o, so a second call replaces the first striped object.
		return session.put().container(container).object("o").encrypt(false).stripe().width(WIDTH).segments(COUNT)
				.buffer(4096).data(new ByteArrayInputStream(data)).send();
	}

	/**
	 * @return the UUID of the striped object, whose manifest and segments are checked
	 */
	private static String assertStriped(String container, byte[] data) throws Exception {
		// A finished striped object carries its UUID, width, count and the hex MD5 of the whole
		// data, and no put lock.
		IHeadObjectReply manifest = session.head().container(container).object("o").send();
		String uuid = Header.stripedObjectUuid.get(manifest);
		assertNotNull(uuid);
		assertEquals(String.valueOf(WIDTH), Header.stripedSegmentWidth.get(manifest));
		assertEquals(String.valueOf(COUNT), Header.stripedSegmentCount.get(manifest));
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)),
				Header.stripedObjectMd5.get(manifest));
		assertNull(Header.stripedObjectPutLock.get(manifest));
		List<String> names = new ArrayList<String>(Arrays.asList("o"));
		for (int i = 0; i < COUNT; i++) {
			names.add("o/" + uuid + "/" + String.format("%08d", i));
			ByteArrayOutputStream stripes = new ByteArrayOutputStream();
			// Segment i holds the stripes starting at i*WIDTH, then every COUNT*WIDTH bytes; for
			// 7268 bytes that is segment 0 with stripes 0, 3 and 6 (3072 bytes), segment 1 with 1,
			// 4 and the 100-byte stripe 7 (2148 bytes), and segment 2 with 2 and 5 (2048 bytes).
			for (int from = i * WIDTH; from < data.length; from += COUNT * WIDTH)
				stripes.write(data, from, Math.min(WIDTH, data.length - from));
			assertArrayEquals(names.get(i + 1), stripes.toByteArray(), TestSessions.get(session, container, names.get(i + 1)));
		}
		// The container must hold exactly the manifest and its segments, so segments left from an
		// earlier striped object would fail this.
		assertEquals(names, TestSessions.list(session, container));
		return uuid;
	}

	@Test
	public void stripedPutDealsStripesToSegmentsAndAnotherReplacesThem() throws Exception {
		String container = TestSessions.container(session, "stripe");
		byte[] data = TestSessions.random(7 * WIDTH + 100);
		assertEquals(Status.CREATED, stripe(container, data).getStatus());
		String uuid = assertStriped(container, data);

		data = TestSessions.random(5 * WIDTH);
		assertEquals(Status.CREATED, stripe(container, data).getStatus());
		// The replacement has a new UUID, and its listing check shows the old segments are gone.
		assertNotEquals(uuid, assertStriped(container, data));
	}

	@Test
	public void putLockOfAnotherUuidMakesAStripedPutConflict() throws Exception {
		String container = TestSessions.container(session, "stripe-locked");
		// A plain object o already holds a put lock for the UUID other.
		IPutObjectReply reply = session.put().header(Header.stripedObjectPutLock.provide("other")).container(container)
				.object("o").encrypt(false).data(new ByteArrayInputStream(new byte[10])).send();
		assertEquals(Status.CREATED, reply.getStatus());
		assertEquals(Status.CONFLICT, stripe(container, TestSessions.random(4 * WIDTH)).getStatus());
		// The conflicting put left no segments behind, and the foreign lock remains on the object.
		assertEquals(Arrays.asList("o"), TestSessions.list(session, container));
		assertEquals("other", head(container, "o", Header.stripedObjectPutLock));
	}

	@Test
	public void failedSegmentPutFailsTheStripedPutAndReleasesItsLock() throws Exception {
		String container = TestSessions.container(session, "stripe-failed");
		// a name the service takes, but not once a segment's suffix is added to it
		String name = "o".repeat(1000);
		IPutObjectReply reply = session.put().container(container).object(name).encrypt(false).stripe().width(WIDTH)
				.segments(COUNT).buffer(4096).data(new ByteArrayInputStream(TestSessions.random(4 * WIDTH))).send();
		// The failure of a segment put is reported as 502 for the whole put.
		assertEquals(reply.toString(), Status.BAD_GATEWAY, reply.getStatus());
		// No manifest is left at the name after the failure.
		assertEquals(Status.NOT_FOUND, session.head().container(container).object(name).send().getStatus());
	}

	/**
	 * @return a ustar archive of the files, given as name, data, name, data...
	 */
	private static byte[] tar(Object... files) throws IOException {
		// Each file is a 512-byte ustar header at fixed offsets, its data and zero padding to a
		// multiple of 512; two zero blocks end the archive.
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		for (int i = 0; i < files.length; i += 2) {
			byte[] data = (byte[]) files[i + 1];
			byte[] header = new byte[512];
			// The size is 11 octal digits, so 700 bytes become 00000001274; the checksum field
			// starts as eight spaces, as the format requires while summing.
			String[][] fields = {{"0", (String) files[i]}, {"100", "0000644"}, {"108", "0000000"}, {"116", "0000000"},
					{"124", String.format("%011o", data.length)}, {"136", "00000000000"}, {"148", "        "},
					{"156", "0"}, {"257", "ustar"}, {"263", "00"}};
			for (String[] field : fields) {
				byte[] value = field[1].getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(value, 0, header, Integer.parseInt(field[0]), value.length);
			}
			int sum = 0;
			for (byte b : header)
				sum += b & 0xff;
			// Six octal digits and a NUL overwrite the first seven of the eight spaces, keeping
			// the final space.
			byte[] checksum = String.format("%06o\0", sum).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(checksum, 0, header, 148, checksum.length);
			tar.write(header);
			tar.write(data);
			// The outer modulo gives 0 for an exact multiple; 700 bytes need 324 bytes of padding
			// and 20 bytes need 492.
			tar.write(new byte[(512 - data.length % 512) % 512]);
		}
		tar.write(new byte[1024]);
		return tar.toByteArray();
	}

	@Test
	public void extractedArchivesBecomeObjects() throws Exception {
		String container = TestSessions.container(session, "extract");
		byte[] text = "a file in an archive".getBytes(StandardCharsets.UTF_8);
		byte[] binary = TestSessions.random(700);
		IExtractArchiveReply reply = session.put().container(container)
				.extract(new ByteArrayInputStream(tar("a.txt", text, "dir/b.bin", binary)), ArchiveFormat.TAR).send();
		assertEquals(reply.getMessage(), Status.CREATED, reply.getStatus());

		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer before the bytes are taken.
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(tar("gz/c.txt", text));
		}
		reply = session.put().container(container).extract(new ByteArrayInputStream(gz.toByteArray()), ArchiveFormat.TAR_GZ)
				.send();
		assertEquals(reply.getMessage(), Status.CREATED, reply.getStatus());

		// The listing spans both archives, so the gzip extraction added to the container rather
		// than replacing it.
		assertEquals(Arrays.asList("a.txt", "dir/b.bin", "gz/c.txt"), TestSessions.list(session, container));
		assertArrayEquals(text, TestSessions.get(session, container, "a.txt"));
		assertArrayEquals(binary, TestSessions.get(session, container, "dir/b.bin"));
		assertArrayEquals(text, TestSessions.get(session, container, "gz/c.txt"));
	}
}

/*
 * Checks that Md5InputStream puts the MD5 of everything its source yields into a Future only once
 * the end of the stream is reached, whether the stream is read byte by byte or copied through IO.
 */
package oracle.cloudstorage.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;

import oracle.cloudstorage.concurrent.Future;

import org.junit.Test;

/** Tests {@link Md5InputStream} and {@link IO}. */
public class Md5InputStreamTest {

	private final byte[] data = new byte[10000];
	{
		// The fixed seed keeps these 10000 bytes the same on every run.
		new Random(1).nextBytes(data);
	}

	private String expected() throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
	}

	@Test
	public void byteWise() throws Exception {
		Future<String> md5 = new Future<String>();
		InputStream in = new Md5InputStream(new ByteArrayInputStream(data), md5);
		for (int i = 0; i < 100; i++)
			in.read();
		// The final digest still covers all of data, so these 100 skipped bytes must feed it too;
		// until the end of the stream, getNow stays null.
		assertEquals(100, in.skip(100));
		assertNull(md5.getNow());
		while (in.read() != -1) {
		}
		assertEquals(expected(), md5.getNow());
		assertFalse(in.markSupported());
	}

	@Test
	public void blocksThroughIO() throws Exception {
		Future<String> md5 = new Future<String>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// into returns the number of bytes copied, and reaching the end of the stream is what sets
		// md5.
		long n = IO.read(new Md5InputStream(new ByteArrayInputStream(data), md5)).into(out);
		assertEquals(data.length, n);
		assertEquals(expected(), md5.getNow());
	}
}

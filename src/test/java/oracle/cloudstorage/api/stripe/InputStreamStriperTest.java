/*
 * Checks how InputStreamStriper deals an in-memory stream out to Md5SegmentInputStreamProcessor
 * instances. Each test calls segment(), reads each processor's result with getResult, and then
 * rethrows any processor failure with throwConcurrentException.
 */
package oracle.cloudstorage.api.stripe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

/** Tests {@link InputStreamStriper} with {@link Md5SegmentInputStreamProcessor}s. */
public class InputStreamStriperTest {

	/**
	 * A cached pool gives each processor its own thread, and shutdownNow after each test
	 * interrupts any processor still running.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	@After
	public void shutdown() {
		executor.shutdownNow();
	}

	/** Reads up to {@code limit} bytes of its segment, then returns. */
	private static class Reader extends Md5SegmentInputStreamProcessor {
		final ByteArrayOutputStream read = new ByteArrayOutputStream();
		final int limit;

		Reader(int limit) {
			this.limit = limit;
		}

		@Override
		protected void process() throws Exception {
			int b;
			// The size check comes first, so the short-circuit stops before reading past the
			// limit; a limit of 1 reads one byte and leaves the rest unread.
			while (read.size() < limit && (b = getMd5InputStream().read()) != -1)
				read.write(b);
		}
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/**
	 * Gives the lower-case hex MD5 that getResult is compared against.
	 */
	private static String md5(byte[] b) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
	}

	@Test(timeout = 10000)
	public void roundRobin() throws Exception {
		byte[] data = new byte[20];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Reader[] readers = { new Reader(100), new Reader(100), new Reader(100) };
		InputStreamStriper<String> striper = new InputStreamStriper<String>(executor,
				new ByteArrayInputStream(data), 3, 4, readers);
		striper.segment();
		// With 3-byte segments dealt in turn to 3 readers, reader 0 gets 0-2, 9-11 and the short
		// tail 18-19, and readers 1 and 2 get the segments in between.
		byte[][] expected = { bytes(0, 1, 2, 9, 10, 11, 18, 19), bytes(3, 4, 5, 12, 13, 14),
				bytes(6, 7, 8, 15, 16, 17) };
		for (int i = 0; i < 3; i++) {
			assertEquals(md5(expected[i]), striper.getResult(i));
			assertArrayEquals(expected[i], readers[i].read.toByteArray());
		}
		striper.throwConcurrentException();
	}

	@Test(timeout = 10000)
	public void earlyStopDoesNotBlock() throws Exception {
		Reader[] readers = { new Reader(1), new Reader(Integer.MAX_VALUE) };
		InputStreamStriper<String> striper = new InputStreamStriper<String>(executor,
				new ByteArrayInputStream(new byte[1 << 20]), 16, 64, readers);
		striper.segment();
		// Reader 0 never reaches the end of its stream, so it has no MD5, and the timeout catches
		// segment() blocking on it.
		assertNull(striper.getResult(0));
		assertNotNull(striper.getResult(1));
		// Two readers share 1 << 20 bytes in 16-byte segments, so reader 1 gets every other
		// segment: 1 << 19 bytes.
		assertEquals(1 << 19, readers[1].read.size());
		striper.throwConcurrentException();
	}

	@Test(timeout = 10000)
	public void processorFailure() throws Exception {
		final IllegalStateException failure = new IllegalStateException("boom");
		Md5SegmentInputStreamProcessor failing = new Md5SegmentInputStreamProcessor() {
			@Override
			protected void process() {
				throw failure;
			}
		};
		InputStreamStriper<String> striper = new InputStreamStriper<String>(executor,
				new ByteArrayInputStream(new byte[1000]), 10, 16, new Reader(Integer.MAX_VALUE),
				failing);
		striper.segment();
		// The thrown failure yields no result and comes back as the cause of an
		// ExecutionException.
		assertNull(striper.getResult(1));
		try {
			striper.throwConcurrentException();
			throw new AssertionError("expected ExecutionException");
		} catch (ExecutionException e) {
			assertSame(failure, e.getCause());
		}
	}
}

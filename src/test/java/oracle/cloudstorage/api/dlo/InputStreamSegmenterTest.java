/*
 * Tests InputStreamSegmenter, which cuts one stream into consecutive sub-streams of a fixed size.
 * Each test byte equals its offset, so a segment's contents show exactly where it was cut.
 */
package oracle.cloudstorage.api.dlo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** Tests {@link InputStreamSegmenter}. */
public class InputStreamSegmenterTest {

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) i;
		return b;
	}

	/**
	 * Each segment is read to its end before the next is taken, and the segmenter is closed
	 * afterwards.
	 */
	private static List<byte[]> segments(byte[] data, int size) throws Exception {
		List<byte[]> segments = new ArrayList<byte[]>();
		try (InputStreamSegmenter segmenter = new InputStreamSegmenter(
				new ByteArrayInputStream(data), size)) {
			for (InputStream segment : segmenter)
				segments.add(segment.readAllBytes());
		}
		return segments;
	}

	@Test
	public void exactMultiple() throws Exception {
		// 8 bytes at size 4 make two full segments and no empty third one.
		List<byte[]> segments = segments(bytes(8), 4);
		assertEquals(2, segments.size());
		assertArrayEquals(new byte[] { 4, 5, 6, 7 }, segments.get(1));
	}

	@Test
	public void shortEnd() throws Exception {
		// 9 bytes at size 4 make segments of 4, 4 and 1 bytes.
		List<byte[]> segments = segments(bytes(9), 4);
		assertEquals(3, segments.size());
		assertArrayEquals(new byte[] { 8 }, segments.get(2));
	}

	@Test
	public void empty() throws Exception {
		// An empty source gives no segment at all, not one empty segment.
		assertEquals(0, segments(new byte[0], 4).size());
	}

	@Test
	public void halfReadSegmentIsSkipped() throws Exception {
		InputStreamSegmenter segmenter = new InputStreamSegmenter(
				new ByteArrayInputStream(bytes(10)), 4);
		Iterator<InputStream> iterator = segmenter.iterator();
		// Only byte 0 of the first segment is read; the next segment must still start at byte 4,
		// so its unread rest is skipped.
		assertEquals(0, iterator.next().read());
		assertArrayEquals(new byte[] { 4, 5, 6, 7 }, iterator.next().readAllBytes());
		assertArrayEquals(new byte[] { 8, 9 }, iterator.next().readAllBytes());
		assertFalse(iterator.hasNext());
	}
}

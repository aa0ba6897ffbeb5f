package oracle.cloudstorage.api.dlo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Cuts a stream into consecutive segment streams of at most segmentSize bytes each. Segments share
 * the source, so each must be used before the next is requested; whatever is left unread of a
 * segment is skipped when the next is requested.
 */
public class InputStreamSegmenter implements Iterable<InputStream>, Closeable {

	private final PushbackInputStream in;
	private final int segmentSize;
	private Segment current = null;

	/**
	 * Constructs a segmenter.
	 * 
	 * @param in
	 *            the source, closed by {@link #close()}.
	 * @param segmentSize
	 *            the maximum number of bytes per segment.
	 */
	public InputStreamSegmenter(InputStream in, int segmentSize) {
		// A pushback of one byte lets hasNextSegment peek for the end of the source without losing
		// the byte.
		this.in = new PushbackInputStream(in, 1);
		this.segmentSize = segmentSize;
	}

	/**
	 * Returns an iterator over the remaining segments. IOExceptions of the source are thrown by
	 * hasNext as UncheckedIOException.
	 */
	@Override
	public Iterator<InputStream> iterator() {
		return new Iterator<InputStream>() {

			@Override
			public boolean hasNext() {
				try {
					return hasNextSegment();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public InputStream next() {
				// hasNext skips the unread rest of the previous segment, so next() always starts
				// at a segment boundary. A second hasNext in a row only peeks again.
				if (!hasNext())
					throw new NoSuchElementException();
				current = new Segment();
				return current;
			}
		};
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	/**
	 * Skips the rest of the current segment, then peeks one byte of the source.
	 */
	private boolean hasNextSegment() throws IOException {
		if (current != null) {
			// The buffer is at most 8192 bytes and never larger than a segment: a segmentSize of
			// 1000 gives 1000 bytes.
			byte[] buffer = new byte[Math.min(segmentSize, 8192)];
			// Draining through the segment rather than the source stops at the segment's boundary
			// and leaves the next one intact.
			while (current.read(buffer) != -1) {
			}
			current = null;
		}
		// An empty source yields no segments. A source of 2000 bytes at segmentSize 1000 yields
		// exactly two, with no empty third.
		int b = in.read();
		if (b == -1)
			return false;
		in.unread(b);
		return true;
	}

	/**
	 * The next up to segmentSize bytes of the source. Closing it leaves the source open.
	 */
	private class Segment extends InputStream {

		private int remaining = segmentSize;

		@Override
		public int read() throws IOException {
			// Once remaining reaches 0 the segment ends, even if the source has more.
			if (remaining <= 0)
				return -1;
			int b = in.read();
			if (b != -1)
				remaining--;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			if (remaining <= 0)
				return -1;
			// The read is capped at remaining so it never crosses into the next segment. -1 means
			// the source ended.
			int n = in.read(b, off, Math.min(len, remaining));
			if (n > 0)
				remaining -= n;
			return n;
		}

		@Override
		public int available() throws IOException {
			// Capped so that no bytes beyond this segment are reported.
			return Math.min(in.available(), remaining);
		}

		@Override
		public void close() {
		}
	}
}

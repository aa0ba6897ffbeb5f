package oracle.cloudstorage.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Stream copying helpers, for example {@code IO.read(in).into(out)}.
 */
public final class IO {

	private IO() {
	}

	/**
	 * Starts a copy from the stream.
	 * 
	 * @param in
	 *            the stream to read, closed once the copy ends.
	 * @return the copy, run by {@link Read#into(OutputStream)}.
	 */
	public static Read read(InputStream in) {
		return new Read(in);
	}

	/**
	 * A copy from an input stream, waiting for its destination.
	 */
	public static class Read {

		private final InputStream in;

		private Read(InputStream in) {
			this.in = in;
		}

		/**
		 * Copies everything up to end of stream, then closes the input. The output is left open.
		 * 
		 * @param out
		 *            the destination.
		 * @return the number of bytes copied.
		 * @throws UncheckedIOException
		 *             if reading, writing or closing fails.
		 */
		public long into(OutputStream out) {
			// The try-with-resources closes the input even when reading or writing fails; a
			// failure while closing after a failed copy is then suppressed under the first one.
			// transferTo neither flushes nor closes out.
			try (InputStream source = in) {
				return source.transferTo(out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}

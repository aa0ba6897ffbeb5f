package oracle.cloudstorage.api.put;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it, so that a request whose body was not read yet can be sent
 * again.
 */
public class ReadAwareInputStream extends FilterInputStream {

	/**
	 * Volatile so that another thread sees the count; the increments are not atomic, so only one
	 * thread may read through the stream.
	 */
	private volatile long bytesRead;

	public ReadAwareInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1)
			bytesRead++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// Neither -1 at the end nor 0 for an empty read counts.
		if (n > 0)
			bytesRead += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		// Skipped bytes count as read: they can no longer be sent again either.
		bytesRead += skipped;
		return skipped;
	}

	public long getBytesRead() {
		return bytesRead;
	}
}

package oracle.cloudstorage.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import oracle.cloudstorage.concurrent.Future;

/**
 * Digests every byte read through it and, when the underlying stream first reports end of
 * stream, sets a future to the lowercase hex MD5 of all the bytes read. Mark and reset are not
 * supported.
 */
public class Md5InputStream extends FilterInputStream {

	private final MessageDigest digest;
	private final Future<String> md5;
	/**
	 * Set once end of stream has been seen, so the future is set only once. Without it, a second
	 * digest() call would return the MD5 of no bytes, because digest() resets the digest.
	 */
	private boolean ended;

	/**
	 * Constructs an MD5 digesting stream.
	 * 
	 * @param in
	 *            the stream to read.
	 * @param md5
	 *            set to the hex MD5 once {@code in} reaches end of stream.
	 */
	public Md5InputStream(InputStream in, Future<String> md5) {
		super(in);
		this.md5 = md5;
		try {
			this.digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b == -1)
			end();
		else
			digest.update((byte) b);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n == -1)
			end();
		else
			digest.update(b, off, n);
		return n;
	}

	/**
	 * Reads through the skipped bytes so that they are digested too.
	 */
	@Override
	public long skip(long n) throws IOException {
		if (n <= 0)
			return 0;
		// Caps the buffer at 8192 bytes whatever n is. For example, skip(20000) reads 8192, 8192,
		// then 3616 bytes.
		byte[] buffer = new byte[(int) Math.min(n, 8192)];
		long skipped = 0;
		while (skipped < n) {
			// Goes through read() so that the skipped bytes are digested and end of stream still
			// sets the future.
			int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
			if (r == -1)
				break;
			skipped += r;
		}
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * Does nothing, because reset always throws and markSupported reports false.
	 */
	@Override
	public synchronized void mark(int readlimit) {
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	private void end() {
		if (ended)
			return;
		ended = true;
		md5.set(HexFormat.of().formatHex(digest.digest()));
	}
}

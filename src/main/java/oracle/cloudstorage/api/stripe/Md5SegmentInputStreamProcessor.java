package oracle.cloudstorage.api.stripe;

import java.io.InputStream;

import oracle.cloudstorage.concurrent.Future;
import oracle.cloudstorage.io.Md5InputStream;

/**
 * A stripe processor whose result is the MD5 of its segment. Subclasses read the segment from
 * {@link #getMd5InputStream()} in {@link #process()}; the result is the hex MD5 if they read it to
 * end of stream, else null.
 */
public abstract class Md5SegmentInputStreamProcessor extends InputStreamStriper.Processor<String> {

	private Md5InputStream md5InputStream;

	/**
	 * Processes the segment, read from {@link #getMd5InputStream()}.
	 * 
	 * @throws Exception
	 *             kept as the processor's failure.
	 */
	protected abstract void process() throws Exception;

	/**
	 * @return the segment stream, digesting what is read; valid during {@link #process()}.
	 */
	protected InputStream getMd5InputStream() {
		return md5InputStream;
	}

	@Override
	protected String processSegment(InputStream segment) throws Exception {
		Future<String> md5 = new Future<String>();
		// The digest covers only what process reads through this stream, so reading the segment
		// directly leaves the MD5 unset.
		md5InputStream = new Md5InputStream(segment, md5);
		process();
		// getNow does not block. If process stopped before the end of the stream, no value was set
		// and the result is null.
		return md5.getNow();
	}
}

package oracle.cloudstorage.api.put;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.dlo.DynamicLargeObjectConfig;
import oracle.cloudstorage.api.retry.IRetryStrategy;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.api.stripe.StripeSegmentConfig;

/**
 * Builds a PUT of an object, a container or an archive. Each step may be skipped for a later one:
 * {@code put().retry(r).connect(t, u).read(t, u).chunk(n).buffer(n).header(h).param(p).account(a)
 * .container(c).object(o).encrypt().stripe().width(w).segments(n).buffer(n).enableExpect100Continue(e)
 * .data(d).send()}, or {@code .segment(size).container(c).prefix(p)} in place of the stripe steps.
 */
public interface IPutRequestBuilder extends IRequestBuilder {

	/**
	 * @return the stripe configuration, null unless striping was asked for
	 */
	StripeSegmentConfig getStripeSegmentConfig();

	/**
	 * @return the segment configuration, null unless segmenting was asked for
	 */
	DynamicLargeObjectConfig getDynamicLargeObjectConfig();

	/**
	 * @return the chunk size: 0 for chunks of the default size, -2 for no chunking, else bytes
	 */
	int getChunkSize();

	/**
	 * Read as it stands; nothing shown here sets it.
	 */
	boolean skipCryptography();

	boolean isExpect100ContinueEnabled();

	/**
	 * Starts the request in the session, sent through the processor.
	 */
	RetryStrategy root(ISession session, IPutRequestProcessor processor);

	/**
	 * Each step interface extends the next one, so any step may be skipped and its default kept.
	 */
	interface RetryStrategy extends ConnectTimeout {
		ConnectTimeout retry(IRetryStrategy retryStrategy);
	}

	interface ConnectTimeout extends ReadTimeout {
		ReadTimeout connect(long timeout, TimeUnit units);
	}

	interface ReadTimeout extends Chunk {
		Chunk read(long timeout, TimeUnit units);
	}

	interface Chunk extends TransferBuffer {
		TransferBuffer chunk();

		TransferBuffer chunk(boolean chunk);

		/**
		 * 0 gives chunks of the default size and -2 (NO_CHUNKING) sends the body unchunked; any
		 * other value is the chunk size in bytes.
		 */
		TransferBuffer chunk(int bytesPerChunk);
	}

	interface TransferBuffer extends Header {
		Header buffer(int bufferByteArraySize);
	}

	/**
	 * Inside this interface, Header is this step and not the Header class of the header package.
	 */
	interface Header extends QueryParam {
		/**
		 * Returns the same step so it can be called again; a later value for a name replaces an
		 * earlier one, and a null value removes it.
		 */
		Header header(Iterable<Map.Entry<String, String>> headerProvider);
	}

	interface QueryParam extends Account {
		/**
		 * May be repeated like header(); a null value removes the parameter.
		 */
		QueryParam param(Iterable<? extends Map.Entry<?, ?>> paramProvider);

		/**
		 * The account is set at this step, while the Account step only leads on to the container.
		 */
		Account account(String accountId);
	}

	/**
	 * Extends Extract so that an archive can be put into the account without naming a container.
	 */
	interface Account extends Extract {
		Container container(String containerId);
	}

	interface Extract {
		Archive extract(File archive) throws FileNotFoundException;

		Archive extract(InputStream data, ArchiveFormat format);
	}

	interface Archive {
		IExtractArchiveReply send() throws RetryException;
	}

	/**
	 * Extends Extract so that an archive can be unpacked into this container.
	 */
	interface Container extends Extract {
		Object object(String objectId);

		/**
		 * Puts the container itself, with no body.
		 */
		IPutContainerReply send() throws RetryException;

		ContainerDataRequestExecutor data(String data);

		ContainerDataRequestExecutor data(Reader data);
	}

	interface ContainerDataRequestExecutor {
		IPutContainerReply send() throws RetryException, InterruptedException;
	}

	/**
	 * Extends Expect so that encrypting, striping and segmenting may all be skipped.
	 */
	interface Object extends Expect, Extract {
		Encrypt encrypt(boolean encrypt);

		Encrypt encrypt();

		Width stripe(boolean stripe);

		Width stripe();

		/**
		 * Segmenting and striping exclude each other: after segment() no stripe step is offered.
		 */
		SegmentContainer segment(int dynamicLargeObjectSegmentSize);
	}

	/**
	 * Encrypt offers no encrypt step again, but striping or segmenting may follow.
	 */
	interface Encrypt extends Width {
		Width stripe(boolean stripe);

		Width stripe();

		SegmentContainer segment(int dynamicLargeObjectSegmentSize);
	}

	interface Width extends Segments {
		Segments width(int bytesPerStripeSegment);
	}

	interface Segments extends Buffer {
		Buffer segments(int numberOfStripeSegmentsPerStripe);
	}

	interface Buffer extends Expect {
		Expect buffer(int bytesPerStripeSegment);
	}

	interface SegmentContainer extends SegmentPrefix {
		SegmentPrefix container(String dynamicLargeObjectSegmentContainer);
	}

	interface SegmentPrefix extends Expect {
		Expect prefix(String dynamicLargeObjectSegmentPrefix);
	}

	interface Expect extends ObjectData {
		ObjectData enableExpect100Continue(boolean enableExpect100Continue);
	}

	interface ObjectData {
		Data data(String data);

		Data data(Reader data);

		Data data(InputStream data);
	}

	/**
	 * Unlike the archive send, this one can also throw InterruptedException.
	 */
	interface Data {
		IPutObjectReply send() throws RetryException, InterruptedException;
	}
}

/*
 * Builds an HTTP PUT request for an account, container or object through a chain of small step
 * objects, each returned by the step before. Every step records its setting in this builder's
 * fields or through the base class, then hands back the next step. Because each step class extends
 * the one that follows it, a caller may skip optional steps and jump ahead. root must be called
 * first because it creates the context. The chain ends in a send method that hands off to the
 * processor's archive, container or object call.
 */
package oracle.cloudstorage.api.put;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.dlo.DynamicLargeObjectConfig;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.builder.AbstractRequestBuilder;
import oracle.cloudstorage.api.request.processor.Content;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.ReaderContent;
import oracle.cloudstorage.api.retry.IRetryStrategy;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.api.stripe.StripeSegmentConfig;

/**
 * Creates a new HTTP PUT request builder.
 * 
 */
public class PutRequestBuilder
		extends
			AbstractRequestBuilder<IPutRequestBuilder, IPutRequestProcessor>
		implements
			IPutRequestBuilder {

	/**
	 * Stays null unless stripe(true) is called. Width, Segments and Buffer check for null and
	 * silently skip their values when it is null.
	 */
	private StripeSegmentConfig stripeSegmentConfig = null;
	/**
	 * Set only by segment(int). SegmentContainer and SegmentPrefix use it without a null check,
	 * which works because those steps can only be reached through segment.
	 */
	private DynamicLargeObjectConfig dynamicLargeObjectConfig = null;
	/**
	 * -1 means unset. chunk(true) stores 0, chunk(false) stores -2, and chunk(int) stores its
	 * argument unchanged.
	 */
	private int chunkSize = -1;
	private boolean skipCryptography;
	private boolean expect100ContinueEnabled = true;
	/**
	 * Set by extract or by a data method; whichever runs last before send supplies the body.
	 */
	private IContent content = null;

	/**
	 * Constructs an HTTP PUT request builder.
	 * 
	 * @param that
	 *            the parent request builder.
	 */
	public PutRequestBuilder(IRequestBuilder that) {
		super(that, Method.put);
	}

	@Override
	public StripeSegmentConfig getStripeSegmentConfig() {
		return stripeSegmentConfig;
	}

	@Override
	public DynamicLargeObjectConfig getDynamicLargeObjectConfig() {
		return dynamicLargeObjectConfig;
	}

	@Override
	protected IContent getContent() {
		return content;
	}

	/**
	 * Only -1 falls back to the session's chunk setting. For example, chunk(4096) returns 4096,
	 * and chunk(false) returns -2 unchanged.
	 */
	@Override
	public int getChunkSize() {
		// -1 means no chunk size was set; use the session's setting
		return (chunkSize == -1) ? getSession().getChunk() : chunkSize;
	}

	@Override
	public boolean skipCryptography() {
		return skipCryptography;
	}

	@Override
	public RetryStrategy root(ISession session, IPutRequestProcessor processor) {
		// Creates the context from the session and processor, then returns the first step. Each
		// later step is a new inner object that writes into this same builder.
		createContext(session, processor);
		return new RetryStrategy();
	}

	/**
	 * Extends ConnectTimeout, so retry may be skipped and connect or any later step called
	 * directly; every step class below follows the same pattern.
	 */
	private class RetryStrategy extends ConnectTimeout
			implements
				IPutRequestBuilder.RetryStrategy {

		@Override
		public ConnectTimeout retry(IRetryStrategy retryStrategy) {
			setRetryStrategy(retryStrategy);
			return new ConnectTimeout();
		}
	}

	private class ConnectTimeout extends ReadTimeout
			implements
				IPutRequestBuilder.ConnectTimeout {

		@Override
		public IPutRequestBuilder.ReadTimeout connect(long timeout, TimeUnit units) {
			// The timeout is stored in milliseconds, so connect(5, TimeUnit.SECONDS) records 5000.
			setConnectTimeout(units.toMillis(timeout));
			return new ReadTimeout();
		}
	}

	private class ReadTimeout extends Chunk
			implements
				IPutRequestBuilder.ReadTimeout {

		@Override
		public IPutRequestBuilder.Chunk read(long timeout, TimeUnit units) {
			setReadTimeout(units.toMillis(timeout));
			return new Chunk();
		}
	}

	private class Chunk extends TransferBuffer
			implements
				IPutRequestBuilder.Chunk {

		@Override
		public IPutRequestBuilder.TransferBuffer chunk() {
			return chunk(true);
		}

		@Override
		public IPutRequestBuilder.TransferBuffer chunk(boolean chunk) {
			// Both 0 and -2 differ from -1, so after either chunk(true) or chunk(false)
			// getChunkSize no longer uses the session value.
			int chunkSize = chunk ? 0 : -2;
			return chunk(chunkSize);
		}

		@Override
		public IPutRequestBuilder.TransferBuffer chunk(int bytesPerChunk) {
			chunkSize = bytesPerChunk;
			return new TransferBuffer();
		}
	}

	private class TransferBuffer extends Header
			implements
				IPutRequestBuilder.TransferBuffer {

		@Override
		public IPutRequestBuilder.Header buffer(int bufferByteArraySize) {
			setBufferSize(bufferByteArraySize);
			return new Header();
		}
	}

	private class Header extends QueryParam
			implements
				IPutRequestBuilder.Header {

		@Override
		public Header header(Iterable<Map.Entry<String, String>> headerProvider) {
			addHeaders(headerProvider);
			return this;
		}
	}

	private class QueryParam extends Account
			implements
				IPutRequestBuilder.QueryParam {

		@Override
		public QueryParam param(Iterable<? extends Map.Entry<?, ?>> paramProvider) {
			getQueryParams().put(paramProvider);
			return this;
		}

		@Override
		public Account account(String accountId) {
			setAccountId(accountId);
			return new Account();
		}
	}

	/**
	 * The final step of an archive extraction; send calls the processor's archive handler.
	 */
	private class Archive implements IPutRequestBuilder.Archive {

		@Override
		public IExtractArchiveReply send() throws RetryException {
			return getProcessor().archive();
		}
	}

	private class Extract implements IPutRequestBuilder.Extract {

		@Override
		public Archive extract(File archive) throws FileNotFoundException {
			// The format comes from the file before the stream is opened. A missing file raises
			// FileNotFoundException from the FileInputStream constructor.
			ArchiveFormat format = ArchiveFormat.from(archive);
			InputStream inputStream = new FileInputStream(archive);
			
			return extract(inputStream, format);
		}

		@Override
		public Archive extract(InputStream data, ArchiveFormat format) {
			// The stream is wrapped using the buffer size set earlier. The extractArchive query
			// parameter, built for this format, is then added.
			content = new Content(data, getBufferSize());
			getQueryParams().put(
					oracle.cloudstorage.api.queryparam.QueryParam.extractArchive.provide(format));

			return new Archive();
		}
	}

	/**
	 * Extends Extract, so after account the caller can either extract an archive or name a
	 * container.
	 */
	private class Account extends Extract implements IPutRequestBuilder.Account {

		@Override
		public Container container(String containerId) {
			setContainerId(containerId);
			return new Container();
		}
	}

	private class Container extends Extract
			implements
				IPutRequestBuilder.Container {

		@Override
		public IPutRequestBuilder.Object object(String objectId) {
			setObjectId(objectId);
			return new Object();
		}

		@Override
		public IPutContainerReply send() throws RetryException {
			return getProcessor().container();
		}

		@Override
		public ContainerDataRequestExecutor data(String data) {
			return data(new StringReader(data));
		}

		@Override
		public ContainerDataRequestExecutor data(Reader data) {
			// A container body from a Reader is encoded with the platform default charset and
			// given 1024 as its buffer argument.
			content = new ReaderContent(data, Charset.defaultCharset(), 1024);
			return new ContainerDataRequestExecutor() {

				@Override
				public IPutContainerReply send()
						throws RetryException, InterruptedException {
					return getProcessor().container();
				}
			};
		}
	}

	private class Object extends Expect
			implements
				IPutRequestBuilder.Object {

		@Override
		public Encrypt encrypt(boolean encrypt) {
			// The session's cipher is checked only when encrypting. encrypt(false) skips the check
			// and sets skipCryptography to true.
			if (encrypt)
				getSession().validateCipher();
			skipCryptography = !encrypt;

			return new Encrypt();
		}

		@Override
		public Encrypt encrypt() {
			return encrypt(true);
		}

		@Override
		public IPutRequestBuilder.Width stripe(boolean stripe) {
			// stripe(false) leaves the config null, so any width, segments and buffer calls that
			// follow have no effect.
			if (stripe)
				stripeSegmentConfig = new StripeSegmentConfig();
			return new Width();
		}

		@Override
		public IPutRequestBuilder.Width stripe() {
			return stripe(true);
		}

		@Override
		public SegmentContainer segment(int dynamicLargeObjectSegmentSize) {
			// Each call replaces any earlier config with a new one for the given segment size.
			dynamicLargeObjectConfig = new DynamicLargeObjectConfig(
					dynamicLargeObjectSegmentSize);
			return new SegmentContainer();
		}

		@Override
		public Archive extract(File archive) throws FileNotFoundException {
			// Object extends Expect rather than Extract, so extraction goes through a new Extract
			// instance that writes to the same builder.
			return new Extract().extract(archive);
		}

		@Override
		public Archive extract(InputStream data, ArchiveFormat format) {
			return new Extract().extract(data, format);
		}
	}

	/**
	 * Repeats stripe and segment so they stay available after encrypt. Through Width, calling
	 * width directly is allowed and is a no-op while striping is off.
	 */
	private class Encrypt extends Width implements IPutRequestBuilder.Encrypt {

		@Override
		public IPutRequestBuilder.Width stripe(boolean stripe) {
			if (stripe)
				stripeSegmentConfig = new StripeSegmentConfig();
			return new Width();
		}

		@Override
		public IPutRequestBuilder.Width stripe() {
			return stripe(true);
		}

		@Override
		public IPutRequestBuilder.SegmentContainer segment(int dynamicLargeObjectSegmentSize) {
			dynamicLargeObjectConfig = new DynamicLargeObjectConfig(
					dynamicLargeObjectSegmentSize);
			return new SegmentContainer();
		}
	}

	private class Width extends Segments
			implements
				IPutRequestBuilder.Width {

		@Override
		public IPutRequestBuilder.Segments width(int bytesPerStripeSegment) {
			// Ignored if striping was not requested.
			if (stripeSegmentConfig != null)
				stripeSegmentConfig.setWidth(bytesPerStripeSegment);
			return new Segments();
		}
	}

	private class Segments extends Buffer
			implements
				IPutRequestBuilder.Segments {

		@Override
		public IPutRequestBuilder.Buffer segments(int numberOfStripeSegmentsPerStripe) {
			if (stripeSegmentConfig != null)
				stripeSegmentConfig.setCount(numberOfStripeSegmentsPerStripe);
			return new Buffer();
		}
	}

	private class Buffer extends Expect implements IPutRequestBuilder.Buffer {

		@Override
		public IPutRequestBuilder.Expect buffer(int bytesPerStripeSegment) {
			// Sets the stripe config's buffer size, which is separate from the transfer buffer set
			// through TransferBuffer.buffer.
			if (stripeSegmentConfig != null)
				stripeSegmentConfig.setBufferSize(bytesPerStripeSegment);
			return new Expect();
		}
	}

	private class SegmentContainer extends SegmentPrefix
			implements
				IPutRequestBuilder.SegmentContainer {

		@Override
		public IPutRequestBuilder.SegmentPrefix container(String dynamicLargeObjectSegmentContainer) {
			// Safe to dereference because this step only follows segment(int), which creates the
			// config.
			dynamicLargeObjectConfig
					.setSegmentContainer(dynamicLargeObjectSegmentContainer);
			return new SegmentPrefix();
		}
	}

	private class SegmentPrefix extends Expect
			implements
				IPutRequestBuilder.SegmentPrefix {

		@Override
		public IPutRequestBuilder.Expect prefix(String dynamicLargeObjectSegmentPrefix) {
			dynamicLargeObjectConfig
					.setSegmentPrefix(dynamicLargeObjectSegmentPrefix);
			return new Expect();
		}
	}

	private class Expect extends ObjectData
			implements
				IPutRequestBuilder.Expect {

		@Override
		public IPutRequestBuilder.ObjectData enableExpect100Continue(boolean enableExpect100Continue) {
			// Read later through isExpect100ContinueEnabled. If this step is skipped, the default
			// of true remains.
			expect100ContinueEnabled = enableExpect100Continue;
			return new ObjectData();
		}
	}

	private class ObjectData implements IPutRequestBuilder.ObjectData {

		@Override
		public Data data(String data) {
			return data(new StringReader(data));
		}

		@Override
		public Data data(Reader data) {
			// Same encoding as the container Reader body: default charset and 1024.
			content = new ReaderContent(data, Charset.defaultCharset(), 1024);
			return new Data() {

				@Override
				public IPutObjectReply send()
						throws RetryException, InterruptedException {
					// The body set just above is sent by the processor's object call.
					return getProcessor().object();
				}
			};
		}

		@Override
		public Data data(InputStream data) {
			// Stream body wrapped with the buffer size from the TransferBuffer step, as in
			// extract.
			content = new Content(data, getBufferSize());
			return new Data() {

				@Override
				public IPutObjectReply send()
						throws RetryException, InterruptedException {
					return getProcessor().object();
				}
			};
		}
	}

	@Override
	public boolean isExpect100ContinueEnabled() {
		return this.expect100ContinueEnabled;
	}
}

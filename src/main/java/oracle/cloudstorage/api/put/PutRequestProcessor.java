/*
 * Uploads an object in one of three ways, tried in order: as a striped object, as a dynamic large
 * object, or as a single atomic put done by a subclass. For a striped object, segments are written
 * in parallel and tracked by a manifest that holds a lock header. For a dynamic large object,
 * numbered segments are written one after another and then a manifest is written. object() first
 * wraps the content stream so that a shared future receives the MD5 of the plain data, and
 * encrypts it unless cryptography is skipped. It then offers the same content to stripe and then
 * segment, and each returns null when its config is absent. Striped segments are written by
 * SegmentProcessor instances driven by an InputStreamStriper on the session executor, and each
 * processor hands its reply back through a future that stripe waits on.
 */
package oracle.cloudstorage.api.put;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.cloudstorage.api.delete.IDeleteObjectReply;
import oracle.cloudstorage.api.delete.IDeleteOrphansReply;
import oracle.cloudstorage.api.dlo.DynamicLargeObjectConfig;
import oracle.cloudstorage.api.dlo.InputStreamSegmenter;
import oracle.cloudstorage.api.head.IHeadObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.request.processor.AbstractRequestProcessor;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.api.stripe.InputStreamStriper;
import oracle.cloudstorage.api.stripe.Md5SegmentInputStreamProcessor;
import oracle.cloudstorage.api.stripe.StripeSegmentConfig;
import oracle.cloudstorage.concurrent.Future;
import oracle.cloudstorage.io.Md5InputStream;
import oracle.cloudstorage.util.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply atomicObject, which writes a plain object in one request and also writes the
 * final manifest of a striped put.
 */
public abstract class PutRequestProcessor extends
                                          AbstractRequestProcessor<IPutRequestBuilder, IPutRequestProcessor>
  implements IPutRequestProcessor
{
  private static final Logger logger =
    LoggerFactory.getLogger(PutRequestProcessor.class);

  protected PutRequestProcessor(final IProcessorFactory factory)
  {
    super(factory);
  }

  /**
   * Returns null when no builder is set. Otherwise a Content-Type already on the sendable's
   * headers wins, and defaultContentType is used only when that header is absent.
   */
  protected String getContentType(final String defaultContentType)
  {
    if (this.getBuilder() == null)
    {
      return null;
    }

    String contentType =
      Header.contentType.get(this.getBuilder().getSendable().getHeaders());

    if (contentType == null)
    {
      contentType = defaultContentType.toString();
    }

    return contentType;
  }

  /**
   * Returns null when no builder is set, and a null config makes stripe return null so the next
   * way of writing is tried.
   */
  protected StripeSegmentConfig getStripeSegmentConfig()
  {
    if (this.getBuilder() == null)
    {
      return null;
    }

    return this.getBuilder().getStripeSegmentConfig();
  }


  /**
   * Returns null when no builder is set, and a null config makes segment return null so object()
   * falls back to atomicObject.
   */
  protected DynamicLargeObjectConfig getDynamicLargeObjectConfig()
  {
    if (this.getBuilder() == null)
    {
      return null;
    }

    return this.getBuilder().getDynamicLargeObjectConfig();
  }

  /**
   * object() calls this with the content and a null existing reply. stripe calls it with null
   * content and the orphan-delete reply, after loading the final manifest headers onto the
   * builder.
   */
  protected abstract IPutObjectReply atomicObject(final IContent content,
                                                  final IDeleteObjectReply existingObjectReply)
    throws RetryException;

  @Override
  public final IPutObjectReply object() throws RetryException,
                                               InterruptedException
  {
    try
    {
      final ISendable sendable = this.getBuilder().getSendable();
      final IContent content = sendable.getContent();

      // futureMd5 is filled in by an Md5InputStream around the plain input, so it holds the
      // digest of the data before encryption.
      final Future<String> futureMd5 = new Future<String>();
      // added to get MD5 of the data before encryption
      // wrapInputStream is used to wrap this stream
      InputStream inputStream = content.getInputStream();
      inputStream = new Md5InputStream(inputStream, futureMd5);
      // rewrap content stream with Md5InputStream
      content.wrapInputStream(inputStream);

      final boolean skipCryptography =
        this.getBuilder().skipCryptography();
      // When cryptography is on, the encrypted stream replaces the content stream, so every later
      // reader sends ciphertext. That is why the segment, stripe-segment and manifest puts below
      // pass encrypt(false) instead of encrypting again.
      if (!skipCryptography)
      {
        // first encrypt the input stream
        inputStream =
          this.getSession().encrypt(this.getBuilder(),
                                    content.getInputStream());
        // rewrap content stream with encrypted stream
        // encrypted stream is not Md5InputStream.
        content.wrapInputStream(inputStream);
      }

      // A null reply from stripe or segment means that way did not handle the put, so the next one
      // is tried, ending with the atomic put.
      IPutObjectReply reply = this.stripe(content, futureMd5);

      if (reply == null)
      {
        reply = this.segment(content, futureMd5);
      }

      if (reply == null)
      {
        reply = this.atomicObject(content, null);
      }

      return reply;
    }
    catch (final RetryException e)
    {
      throw e;
    }
    catch (final RuntimeException e)
    {
      throw e;
    }
    catch (final InterruptedException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      // RetryException, RuntimeException and InterruptedException pass through unchanged. Any
      // other checked exception, such as an IOException while reading or a TimeoutException while
      // waiting for the stripe MD5, is wrapped in a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes the content as a dynamic large object: segments of segmentSize bytes are stored under a
   * common prefix, then an empty manifest at the target name points at that prefix. Returns null
   * when no DLO config is set.
   */
  private IPutObjectReply segment(final IContent content, final Future<String> futureMd5)
    throws RetryException, InterruptedException, ExecutionException,
           IOException
  {
    final DynamicLargeObjectConfig dynamicLargeObjectConfig =
      this.getDynamicLargeObjectConfig();

    if (dynamicLargeObjectConfig == null)
    {
      return null;
    }

    final String accountId = this.getBuilder().getAccountId();
    final String containerId = this.getBuilder().getContainerId();
    final String objectId = this.getBuilder().getObjectId();

    String segmentContainerId = dynamicLargeObjectConfig.getSegmentContainer();

    // With no segment container configured, segments go into the target's own container. A named
    // container is PUT first, and a failed create ends the whole put with that status, a message
    // and length 0.
    if (segmentContainerId == null)
    {
      segmentContainerId = containerId;
    }
    else
    {
      final IPutContainerReply putContainerReply =
        this.put()
        .account(this.getBuilder().getAccountId())
        .container(segmentContainerId)
        .send();

      if (!putContainerReply.isSuccessful())
      {
        final String message =
          "Could not create Dynamic Large Object segment container "
          + segmentContainerId;
        return new PutObjectReply(putContainerReply.getHeaders(),
                                  putContainerReply.getStatus().getStatusCode(),
                                  message, 0L, futureMd5,
                                  putContainerReply.getContext());
      }
    }

    String segmentObjectPrefix =
      dynamicLargeObjectConfig.getSegmentPrefix();

    // The default prefix places the segments under the object name, e.g. object "video.mp4" gives
    // the prefix "video.mp4/".
    if (segmentObjectPrefix == null)
    {
      segmentObjectPrefix = objectId + "/";
    }

    final int segmentSize = dynamicLargeObjectConfig.getSegmentSize();
    int segment = 0;
    InputStreamSegmenter segmentedData = null;
    content.prepareForRead();
    // Records an exception leaving the try, so that a later failure in close() is attached to it
    // as suppressed rather than replacing it.
    Throwable thrown = null;
    try
    {
      segmentedData =
        new InputStreamSegmenter(content.getInputStream(), segmentSize);
      final Iterator<InputStream> iterator = segmentedData.iterator();
      while (iterator.hasNext())
      {
        final InputStream segmentData = iterator.next();
        // The counter is zero-padded to eight digits so that the lexical order of the names
        // matches the segment order, e.g. prefix "video.mp4/" and the third segment give
        // "video.mp4/00000002".
        final String segmentId =
          segmentObjectPrefix
          + String.format("%08d", segment++);
        // Each segment sends the already prepared stream with encrypt(false) and supplies the two
        // envelope key headers and the two digest key headers with null values.
        final IPutObjectReply reply =
          this.put()
          .header(Header.envelopeKey1.provide(null))
          .header(Header.envelopeKey2.provide(null))
          .header(Header.digestKey1.provide(null))
          .header(Header.digestKey2.provide(null))
          .account(accountId)
          .container(segmentContainerId)
          .object(segmentId)
          .encrypt(false)
          .enableExpect100Continue(this.getBuilder().isExpect100ContinueEnabled())
          .data(segmentData)
          .send();

        // The first failed segment ends the put with its reply. The finally block still closes the
        // segmenter, no manifest is written, and segments already stored are left in place.
        if (!reply.isSuccessful())
        {
          return reply;
        }
      }
    }
    catch (final RetryException e)
    {
      thrown = e;
      throw e;
    }
    catch (final InterruptedException e)
    {
      thrown = e;
      throw e;
    }
    catch (final RuntimeException e)
    {
      thrown = e;
      throw e;
    }
    finally
    {
      if (segmentedData != null)
      {
        try
        {
          segmentedData.close();
        }
        catch (final Exception e)
        {
          // A close failure after a normal exit, including the early return above, is raised as a
          // RuntimeException. If an exception is already propagating, the close failure is only
          // added to it as suppressed.
          if (thrown == null)
          {
            throw new RuntimeException(e);
          }
          else
          {
            Throwables.addSuppressed(thrown, e);
          }
        }
      }
    }

    // all segments stored, write the manifest object
    final String manifestValue =
      segmentContainerId + "/" + segmentObjectPrefix;
    // The manifest value is "container/prefix", e.g. "segments/video.mp4/". futureMd5.get() waits
    // for the digest of the plain data, which is sent on the bodiless manifest as its MD5 header.
    final String md5 = futureMd5.get();
    final IPutObjectReply manifestReply =
      this.put()
      .header(Header.dynamicLargeObjectManifest.provide(manifestValue))
      .header(Header.dynamicLargeObjectMd5.provide(md5))
      .account(accountId)
      .container(containerId)
      .object(objectId)
      .encrypt(false)
      .enableExpect100Continue(this.getBuilder().isExpect100ContinueEnabled())
      .data((InputStream) null)
      .send();
    // The caller receives the manifest reply, not the reply of any segment.
    return new PutObjectReply(manifestReply, content);
  }

  /**
   * Writes the content as a striped object in four steps: a locked manifest, parallel segment puts
   * named by UUID-based suffixes, a per-segment MD5 check, and then the final manifest with the
   * whole-object MD5 and no lock. Failure replies after the locked manifest is stored go through
   * unlock. Returns null when no stripe config is set.
   */
  private IPutObjectReply stripe(final IContent content,
                               final Future<String> futureMd5) throws
                                                                 RetryException,
                                                                 InterruptedException,
                                                                 IOException,
                                                                 ExecutionException,
                                                                 TimeoutException
  {
    final StripeSegmentConfig stripeSegmentConfig =
      this.getStripeSegmentConfig();

    if (stripeSegmentConfig == null)
    {
      return null;
    }

    // Both maps are built from the caller's headers before builderHeaders is cleared, so the
    // caller's headers travel on the manifest and on every segment.
    final Map builderHeaders = this.getBuilder().getSendable().getHeaders();
    final Map manifest = new Map(builderHeaders);
    // segment map will also contain the builder headers
    final Map segmentHeaders = new Map(builderHeaders);
    // clear headers
    builderHeaders.clearHeaders();

    final String accountId = this.getBuilder().getAccountId();
    final String containerId = this.getBuilder().getContainerId();
    final String objectId = this.getBuilder().getObjectId();

    final String uuid = StripeSegmentConfig.calculateStripedObjectUuid();

    // check for another striped PUT of the same object in progress
    final IHeadObjectReply headObjectReply =
      this.getInternalRequestBuilderRoot().head().account(accountId).container(
        containerId).object(objectId).send();
    // A lock held under another UUID means another striped put of this object is in progress. This
    // put is then refused with 409 CONFLICT, length -1 and no MD5, before anything is written.
    final String lock = Header.stripedObjectPutLock.get(headObjectReply);

    if (lock != null && !lock.equals(uuid))
    {
      final String msg =
        "Conflicting PUT of striped object to " + getObjectUrl()
        + " in progress with UUID " + lock + ".";
      return new PutObjectReply(headObjectReply.getHeaders(),
                                Status.CONFLICT.getStatusCode(), msg,
                                -1L, null,
                                headObjectReply.getContext());
    }

    // create striped object manifest
    final int count = stripeSegmentConfig.getCount();
    final int width = stripeSegmentConfig.getWidth();

    // The first manifest carries the lock set to this put's UUID. Other striped puts see it and
    // refuse until the final manifest drops the lock or unlock deletes the object.
    manifest.put(Header.stripedObjectUuid, uuid);
    manifest.put(Header.stripedObjectPutLock, uuid);
    manifest.put(Header.stripedSegmentWidth, width);
    manifest.put(Header.stripedSegmentCount, count);

    IPutObjectReply reply =
      this.put()
      .header(manifest)
      .account(accountId)
      .container(containerId)
      .object(objectId)
      .enableExpect100Continue(this.getBuilder().isExpect100ContinueEnabled())
      .data((InputStream) null)
      .send();

    // A failed manifest write is returned as is, without calling unlock.
    if (!reply.isSuccessful())
    {
      return reply;
    }

    // delete orphans left in the container
    final IDeleteOrphansReply deleteOrphansReply =
      this.getInternalRequestBuilderRoot().delete().account(accountId).container(
                                   containerId).orphans().send();

    // A null orphan-delete reply is accepted. Only a non-null failed reply aborts the put,
    // answered with CONFLICT, and unlocks.
    if (deleteOrphansReply != null && !deleteOrphansReply.isSuccessful())
    {
      final String msg =
        "Conflicting PUT of striped object to " + getObjectUrl()
        + ". Unalbe to delete existing object "
        + deleteOrphansReply.getStatus() + ".";

      return unlock(new PutObjectReply(deleteOrphansReply.getHeaders(),
                                       Status.CONFLICT.getStatusCode(), msg,
                                       -1L, null,
                                       deleteOrphansReply.getContext()));
    }

    // Each SegmentProcessor copies segmentHeaders in its constructor, so the stripeSegment header
    // must be added before the loop below creates them.
    segmentHeaders.put(Header.stripeSegment, uuid);

    final SegmentProcessor[] processors =
      new SegmentProcessor[stripeSegmentConfig.getCount()];

    for (int segment = 0; segment < count; segment++)
    {
      // The segment object's name is the target object name followed by this suffix, which is
      // derived from the UUID and the segment index.
      final String stripeSegmentSuffix =
        StripeSegmentConfig.calculateSegmentSuffix(uuid, segment);

      processors[segment] =
        new SegmentProcessor(stripeSegmentSuffix, segmentHeaders);
    }

    final ExecutorService executor = this.getSession().getExecutor();

    content.prepareForRead();

    // The striper reads the content stream with the configured width and buffer size and feeds the
    // processors, using the session executor. segment() sets this going.
    final InputStreamStriper<String> striper =
      new InputStreamStriper<String>(executor, content.getInputStream(),
                                     width, stripeSegmentConfig.
                                     getBufferSize(),
                                     processors);

    striper.segment();

    // Replies are checked in segment order, and getReply blocks until that processor has set its
    // reply. The first bad segment ends the loop and unlocks.
    for (int segment = 0; segment < count; segment++)
    {
      logger.trace("getting stripe segment {} reply", segment);
      reply = processors[segment].getReply();
      logger.trace("got stripe segment {} reply {}", segment, reply);

      // A null reply means the segment's put threw; process() logs the error and sets null. It is
      // answered as a failed put, not as a put that is not striped.
      if (reply == null)
      {
        final String msg =
          "Put of stripe segment " + getObjectUrl()
          + processors[segment].stripeSegmentSuffix + " failed.";
        return unlock(new PutObjectReply(segmentHeaders,
                                         Status.BAD_GATEWAY.getStatusCode(),
                                         msg, -1L, null,
                                         this.getBuilder().getSendable()));
      }

      if (!reply.isSuccessful())
      {
        return unlock(reply);
      }

      // Three digests must agree: inMd5 from the striper, the ETag the server returned, and the
      // MD5 the reply reports. For example, if inMd5 equals outMd5 but the ETag differs, the put
      // is answered with 502 BAD_GATEWAY.
      final String inMd5 = striper.getResult(segment);
      final String eTagMd5 = Header.eTag.get(reply);
      final String outMd5 = reply.getMd5(0L, TimeUnit.MILLISECONDS);

      if (inMd5 == null || !inMd5.equals(eTagMd5) || !inMd5.equals(outMd5))
      {
        final String msg =
          "Unexpected message digest for " + getObjectUrl()
          + processors[segment].stripeSegmentSuffix
          + ".  Expected: " + inMd5 + ", sent: " + outMd5 + ", eTag: "
          + eTagMd5 + ".";

        // combine segment, manifest and reply headers
        segmentHeaders.putAll(manifest);
        // The error reply carries the segment, manifest and reply headers merged into one map,
        // with outMd5 as its digest.
        segmentHeaders.putAll(reply.getHeaders());

        return unlock(new PutObjectReply(segmentHeaders,
                                  Status.BAD_GATEWAY.getStatusCode(),
                                  msg,
                                  -1L,
                                  new Future(outMd5),
                                  reply.getContext()));
      }
    }

    striper.throwConcurrentException();
    // clear headers
    builderHeaders.clearHeaders();
    
    // create last striped object manifest
    final String md5 = futureMd5.get(1L, TimeUnit.SECONDS);
    // note that striped object manifest headers and high level object
    // headers are the same
    manifest.put(Header.stripedObjectMd5, md5);
    // The whole-object MD5 is awaited for at most one second, and a TimeoutException leaves here
    // to be wrapped by object(). Removing the lock means the final manifest releases the object to
    // other striped puts.
    manifest.remove(Header.stripedObjectPutLock);
    // builderHeaders was cleared just before, so after this it holds exactly the final manifest,
    // which atomicObject finds on the builder.
    builderHeaders.putAll(manifest);

    // Content is null because all the data went to the segments. The orphan-delete reply is passed
    // as the existing-object reply.
    reply = atomicObject(null, deleteOrphansReply);

    // A failed final manifest write still unlocks before its reply is returned.
    return reply.isSuccessful() ? reply : unlock(reply);
  }

  /**
   * Deletes the locked manifest of a striped put that failed, so that its lock does not stop the
   * later striped puts of the object.
   *
   * @return the reply to the failed put
   */
  private IPutObjectReply unlock(final IPutObjectReply reply)
    throws RetryException, InterruptedException
  {
    // The delete's reply is ignored, and the given reply is returned whatever the delete's
    // outcome.
    this.getInternalRequestBuilderRoot().delete().account(
      this.getBuilder().getAccountId()).container(
      this.getBuilder().getContainerId()).object(
      this.getBuilder().getObjectId()).send();
    return reply;
  }

  /**
   * Shortcut used for the segment container, the DLO segments and manifest, and the locked striped
   * manifest.
   */
  private IPutRequestBuilder.Header put() throws InterruptedException
  {
    return this.getInternalRequestBuilderRoot().put();
  }

  /**
   * One per stripe segment. process sends this segment's data, taken through the MD5 stream of its
   * base class, to the target name plus the suffix, and publishes the reply on futureReply for
   * stripe.
   */
  private class SegmentProcessor extends Md5SegmentInputStreamProcessor
  {
    private final String stripeSegmentSuffix;
    private final Map headers = new Map();
    /**
     * Written by the thread running process and read by cancel, which may run on another thread,
     * so it is volatile. It is only logged.
     */
    private volatile Thread thread = null;

    private final Future<IPutObjectReply> futureReply =
      new Future<IPutObjectReply>();

    public SegmentProcessor(final String stripeSegmentSuffix,
                            final Map headers)
    {
      this.stripeSegmentSuffix = stripeSegmentSuffix;
      // Copying into this processor's own map keeps later changes to the shared segmentHeaders,
      // such as the merge on a digest mismatch, away from it.
      this.headers.putAll(headers);
    }

    @Override
    protected void process() throws Exception
    {
      this.thread = Thread.currentThread();

      InputStream md5InputStream = this.getMd5InputStream();
      final String accountId = PutRequestProcessor.this.getBuilder().getAccountId();
      final String containerId = PutRequestProcessor.this.getBuilder().getContainerId();
      final String objectId =
        PutRequestProcessor.this.getBuilder().getObjectId() + this.stripeSegmentSuffix;

      final ReadAwareInputStream data = new ReadAwareInputStream(md5InputStream);
      try
      {
        final IPutObjectReply reply =
          PutRequestProcessor.this.getInternalRequestBuilderRoot().put()
          .header(this.headers)
          .account(accountId)
          .container(containerId)
          .object(objectId)
          .encrypt(false)
          .enableExpect100Continue(PutRequestProcessor.this.getBuilder().isExpect100ContinueEnabled())
          .data(data)
          .send();

        this.futureReply.set(reply);
      }
      catch (final Exception e)
      {
        logger.error("stripe segment {} put exception",
                     this.stripeSegmentSuffix, e);
        // Setting null on failure, instead of leaving the future unset, keeps stripe from waiting
        // in getReply on a put that threw. stripe answers null with 502.
        this.futureReply.set(null);
        return;
      }
      finally
      {
        logger.trace("stripe segment {} put reply: {}",
                     this.stripeSegmentSuffix,
                     this.futureReply.getNow());
      }
    }

    @Override
    public void cancel()
    {
      super.cancel();
      logger.info("stripe segment {}, thread: {}, put cancelled reply: {}",
                   this.stripeSegmentSuffix,
                   this.thread,
                   this.futureReply.getNow());
      // The pending reply is logged first, then futureReply is cancelled after the base cancel.
      this.futureReply.cancel(true);
    }

    /**
     * Blocks until process sets the reply. A null result means the segment's put threw.
     */
    public IPutObjectReply getReply() throws InterruptedException,
                                             ExecutionException
    {
      return this.futureReply.get();
    }
  }
}

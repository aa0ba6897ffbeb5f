/*
 * Adds client-side encryption to the storage client. When the config holds an RSA key pair, the
 * constructor opens and authenticates a separate low-level session, and storeObject and
 * retrieveObject send their requests through it. The overridden wrap hooks make a fresh AES key
 * and a fresh HMAC key for an upload, store both RSA-encrypted in object metadata as two
 * 256-character halves each, and rebuild them from metadata to filter a download.
 * rotateEncryptionKey re-encrypts those stored keys under the config's current public key.
 * Low-level replies and retry failures are turned into this library's CloudException types.
 */
package oracle.cloud.storage.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.EncryptedCloudStorage;
import oracle.cloud.storage.exception.AccessDeniedException;
import oracle.cloud.storage.exception.AuthenticationException;
import oracle.cloud.storage.exception.CloudException;
import oracle.cloud.storage.exception.ExceptionUtil;
import oracle.cloud.storage.exception.SystemException;
import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.StorageInputStream;
import oracle.cloud.storage.nls.ClientMessage;
import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.cipher.ICipher;
import oracle.cloudstorage.api.cipher.RSAEnvelopeCipher;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.head.IHeadObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.api.session.SessionBuilder;

/**
 * @see oracle.cloud.storage.EncryptedCloudStorage
 *
 */
public final class EncryptedCloudStorageImpl extends CloudStorageImpl implements
		EncryptedCloudStorage {

	/**
	 * Split points for a stored RSA-encrypted key string: characters [0, 256) go into the entry
	 * ending in 1 and [256, 512) into the entry ending in 2. Envelope and digest keys both use
	 * these bounds, and an encrypted string shorter than 512 characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private static final int ENVELOPE_KEY1_UPPER_BOUND = 256;
	private static final int ENVELOPE_KEY2_UPPER_BOUND = 512;
	/**
	 * Metadata name that retrieveObject looks for in the map returned by getMetaDataFromResponse
	 * before it accepts an object as encrypted.
	 */
	private static final String LLAPI_ENVELOPE_KEY1 = "Envelopekey1";
	/**
	 * Only set when the config had a key pair at construction; storeObject and retrieveObject send
	 * every request through it.
	 */
	private ISession llapiSession;
	/**
	 * Handed to the session builder together with the config's key pair.
	 */
	private final ICipher cipher = new RSAEnvelopeCipher();
	
	public EncryptedCloudStorageImpl(CloudStorageConfig config) {
		super(config);
		
		// Without a key pair no session is built and construction ends here, leaving llapiSession
		// null.
		if (null == config.getKeyPair()) return;
		
		IAuthReply authReply = null;
		try {
			llapiSession = new SessionBuilder().cipher(this.cipher).cipherKeys(config.getKeyPair()).session();

			// The service name is split at its first hyphen: "abc-xyz-1" yields "abc" and "xyz-1"
			// as the first two user arguments, followed by the username. A name with no hyphen
			// makes substring(0, -1) throw, which the catch below turns into SystemException.
			authReply = llapiSession
					.auth()
					.keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED))
					.url(config.getServiceUrl().toString())
					.user(config.getServiceName().substring(0,
									config.getServiceName().indexOf("-")),
					config.getServiceName().substring(
							config.getServiceName().indexOf("-") + 1),
					config.getUsername()).password(new String(config.getPassword())).send();
			if (!authReply.isSuccessful()) {
				throw new AuthenticationException(authReply.getMessage());
			}
		} catch (Exception e) {
			// Catches everything from the try, so callers get SystemException with the cause
			// attached, even for the AuthenticationException raised above for a rejected login.
			throw new SystemException("Failed to create a session.", e);
		}
	}

	/**
	 * @see oracle.cloud.storage.EncryptedCloudStorage#getKeyPair()
	 */
	@Override
	public KeyPair getKeyPair() {
		// Returns whatever the config holds at the time of the call, which may be null.
		return this.config.getKeyPair();
	}

	/**
	 * @see oracle.cloud.storage.EncryptedCloudStorage#rotateEncryptionKey(java.lang.String,
	 *      java.lang.String, java.security.PrivateKey)
	 */
	@Override
	public void rotateEncryptionKey(String container, String key,
			PrivateKey decryptionKey) {

		try
		{
			// Stored keys are decrypted with decryptionKey and re-encrypted under this pair's
			// public key, so the config must hold the target pair before this is called.
			KeyPair keyPair = this.config.getKeyPair();
			// Metadata is read once up front, so the digest halves below still come from the
			// object as it was before the envelope updates.
			Key object = this.describeObject(container, key);

			// Envelope handling
			StringBuffer oldKey = new StringBuffer();
			// Halves are joined in the order 1 then 2, rebuilding the full string that
			// wrapInboundInputStream split.
			oldKey.append(object.getMetadataValue("EnvelopeKey1"));
			oldKey.append(object.getMetadataValue("EnvelopeKey2"));

			SecretKey aes = new SecretKeySpec(oracle.cloudstorage.api.cipher.CryptoUtils.decrypt(oldKey.toString(),
					decryptionKey), "AES");
			String envelopeKey = oracle.cloudstorage.api.cipher.CryptoUtils.encrypt(aes.getEncoded(),
					keyPair.getPublic());

			// Four separate metadata updates follow, envelope halves first and then digest halves;
			// if one throws, the earlier ones have already been applied.
			this.updateObjectMetadata(container, key, "EnvelopeKey1",
					envelopeKey.substring(0, ENVELOPE_KEY1_UPPER_BOUND));
			this.updateObjectMetadata(container, key, "EnvelopeKey2",
					envelopeKey.substring(ENVELOPE_KEY1_UPPER_BOUND,
							ENVELOPE_KEY2_UPPER_BOUND));

			// HMAC handling
			oldKey  = new StringBuffer();
			oldKey.append(object.getMetadataValue("DigestKey1"));
			oldKey.append(object.getMetadataValue("DigestKey2"));

			SecretKey hmac = new SecretKeySpec(oracle.cloudstorage.api.cipher.CryptoUtils.decrypt(oldKey.toString(),
					decryptionKey), "HMACSHA256");

			String digestKey = oracle.cloudstorage.api.cipher.CryptoUtils.encrypt(hmac.getEncoded(),
					keyPair.getPublic());

			this.updateObjectMetadata(container, key, "DigestKey1", digestKey
					.substring(0, ENVELOPE_KEY1_UPPER_BOUND));
			this.updateObjectMetadata(container, key, "DigestKey2", digestKey
					.substring(ENVELOPE_KEY1_UPPER_BOUND,
							ENVELOPE_KEY2_UPPER_BOUND));			
		} catch (GeneralSecurityException e) {
			// Only GeneralSecurityException is mapped here; runtime exceptions, such as one from
			// substring or from the metadata calls, pass through unchanged.
			throw new SystemException(ClientMessage.systemError(), e);
		}
	}
	
	/**
	 * @see oracle.cloud.storage.internal.CloudStorageImpl#wrapInboundInputStream()
	 */
	@Override
	protected oracle.cloudstorage.api.cipher.CryptoUtils.DigestInputStream wrapInboundInputStream(InputStream in,
			Map<String,String> metadata) 
	{
		KeyPair keyPair = this.config.getKeyPair();
		// Encryption needs the public key, so a missing pair fails with IllegalStateException
		// before the stream is touched.
		if (null == keyPair) throw new IllegalStateException("No KeyPair found associated with this storage.");

		try {
			// Generate and add envelope related metadata
			SecretKey aes = oracle.cloudstorage.api.cipher.CryptoUtils.createAESKey();
			String envelopeKey = oracle.cloudstorage.api.cipher.CryptoUtils.encrypt(aes.getEncoded(),
					keyPair.getPublic());
			// Writes into the caller's map, so the caller sees the four key entries added to the
			// metadata it passed in.
			metadata.put("EnvelopeKey1",
					envelopeKey.substring(0, ENVELOPE_KEY1_UPPER_BOUND));
			metadata.put("EnvelopeKey2", envelopeKey.substring(
					ENVELOPE_KEY1_UPPER_BOUND, ENVELOPE_KEY2_UPPER_BOUND));

			SecretKey hmac = oracle.cloudstorage.api.cipher.CryptoUtils.createHMACKey();
			String hmacKey = oracle.cloudstorage.api.cipher.CryptoUtils.encrypt(hmac.getEncoded(),
					keyPair.getPublic());
			metadata.put("DigestKey1",
					hmacKey.substring(0, ENVELOPE_KEY1_UPPER_BOUND));
			metadata.put("DigestKey2", hmacKey.substring(
					ENVELOPE_KEY1_UPPER_BOUND, ENVELOPE_KEY2_UPPER_BOUND));			
		
			// Wrap inputstream in an encrypting stream
			return oracle.cloudstorage.api.cipher.CryptoUtils.createEncryptionFilter(in, aes,
					hmac);
		} catch (GeneralSecurityException gse) {
			// No wrapped stream is returned on this path, so the input stream is closed here and
			// errors from close are swallowed.
			try {
				in.close();
			} catch (Exception e2) {
				// No exception expected during close.
			}
			throw new SystemException(ClientMessage.systemError(), gse);
		}
	}
	
	/**
	 * @see oracle.cloud.storage.internal.CloudStorageImpl#wrapOutboundInputStream()
	 */
	@Override
	protected StorageInputStream wrapOutboundInputStream(StorageInputStream in, String container, String key) 
	{
		KeyPair keyPair = this.config.getKeyPair();
		if (null == keyPair) throw new IllegalStateException("No KeyPair found associated with this storage.");
		try {
			// describeObject makes a metadata request in addition to the download, to get the
			// stored key halves.
			Key object = this.describeObject(container, key);

			// Envelope handling
			StringBuffer envelopeKey = new StringBuffer();
			envelopeKey.append(object.getMetadataValue("EnvelopeKey1"));
			envelopeKey.append(object.getMetadataValue("EnvelopeKey2"));

			// Uses the private key of the config's current pair, so keys written under a different
			// pair must first be rotated to it.
			SecretKey aes = new SecretKeySpec(oracle.cloudstorage.api.cipher.CryptoUtils.decrypt(envelopeKey
					.toString(), keyPair.getPrivate()), "AES");

			// HMAC handling
			StringBuffer digestKey = new StringBuffer();
			digestKey.append(object.getMetadataValue("DigestKey1"));
			digestKey.append(object.getMetadataValue("DigestKey2"));
			SecretKey hmac = new SecretKeySpec(oracle.cloudstorage.api.cipher.CryptoUtils.decrypt(digestKey
					.toString(), keyPair.getPrivate()), "HMACSHA256");

			byte[] digest = null;
            // The Digest entry is optional: when it is absent, null is passed to the decryption
            // filter; otherwise its text goes through hexStringToByteArray.
            if (null != object.getMetadataValue("Digest")) {
            	digest = oracle.cloudstorage.api.cipher.CryptoUtils.hexStringToByteArray(object.getMetadataValue("Digest"));
            }
            InputStream decryptionStream = oracle.cloudstorage.api.cipher.CryptoUtils.createDecryptionFilter(
					in, aes, hmac, digest);
            // The custom metadata of the incoming stream is carried over to the decrypted one.
            return new StorageInputStream(decryptionStream, in.getCustomMetadata());
		} catch (GeneralSecurityException gse) {
			throw new SystemException(ClientMessage.systemError(), gse);
		}
	}	
	
	/**
	 * Replaces the pair in the config, which the wrap methods and rotateEncryptionKey read on each
	 * call; llapiSession is not rebuilt.
	 */
	public void setKeyPair(KeyPair keyPair) {
		this.config.setKeyPair(keyPair);
	}	
	
	/**
	 * @see oracle.cloud.storage.CloudStorage#storeObject(java.lang.String,
	 *      java.lang.String, java.lang.String, java.util.Map,
	 *      java.io.InputStream)
	 */
	@Override
	public Key storeObject(String container, String key, String contentType,
			Map<String, String> customMetadata, InputStream data) {
		// A null metadata map becomes a new empty map, so the header map always has a source.
		Map<String, String> metadata = customMetadata != null ? customMetadata
				: new HashMap<String, String>();
		oracle.cloudstorage.api.header.Map headersMap = new oracle.cloudstorage.api.header.Map(metadata);
		// Content-Type is sent only when it is non-null and non-empty.
		if (contentType != null && !contentType.isEmpty()) {
			headersMap.put(Header
					.provide("Content-Type", contentType));
		}
		IPutObjectReply putObjectReply = null;
		Key k = null;
		try {
			// The body goes through the session's encrypt() step on upload.
			putObjectReply = llapiSession.put().header(headersMap)
					.container(container).object(key).encrypt().data(data)
					.send();
			// Checking for status 202
			if (!putObjectReply.isSuccessful()
					&& !putObjectReply.getStatus().equals(Status.ACCEPTED)) {
				// Reached only when the reply is neither successful nor 202 Accepted, so a 202
				// reply counts as stored.
				throw convertLlapiResponseToException(putObjectReply);
			}
			// Last-Modified is parsed with English day and month names, such as "Tue" and "Jun"; a
			// header in another format raises ParseException, mapped to SystemException below.
			Date lastModified = new SimpleDateFormat(
					"EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(putObjectReply
					.getHeader(Header.lastModified));
			// Sending head object request to get the object's ETag
			IHeadObjectReply headObjectReply = llapiSession.head()
					.container(container).object(key).send();
			// The HEAD reply supplies the ETag and the user metadata, and its failure is converted
			// the same way as the put's.
			if (!headObjectReply.isSuccessful()) {
				throw convertLlapiResponseToException(headObjectReply);
			}
			// Size is recorded as 0 instead of being read from a reply; metadata comes from the
			// HEAD headers filtered by getMetaDataFromResponse.
			k = Key.create(key, contentType, lastModified, 0l, headObjectReply
					.getHeader(Header.eTag), getMetaDataFromResponse(
					headObjectReply.getHeaders(), "X-Object-Meta-"));

		} catch (RetryException re) {
			throw convertLlapiRetryExceptionToSystemException(re);
		} catch (InterruptedException ie) {
			throw new SystemException(ClientMessage.systemError(), ie);
		} catch (ParseException pe) {
			throw new SystemException(ClientMessage.systemError(), pe);
		}

		return k;

	}
	
	/**
	 * @see oracle.cloud.storage.CloudStorage#retrieveObject(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public StorageInputStream retrieveObject(String container, String key) {
		
		StorageInputStream sis = null;
		IGetObjectReply getObjectReply = null;
		oracle.cloudstorage.api.header.Map headersMap = new oracle.cloudstorage.api.header.Map();

	    		/* do the newest-copy retrieval */
		if (config.isNewestCopyRetrievalEnabled()){
			headersMap.put(Header
					.provide("X-Newest", "true"));			
		}

		try {
			
			getObjectReply = llapiSession
																		.get()
																		.header(headersMap)
																		.container(container)
																		.object(key).send();
           			
			/* catch an unsuccessful reply */
            if (!getObjectReply.isSuccessful()){
                   throw convertLlapiResponseToException(getObjectReply); 
            }
            
            		/* check if there are encryption-related headers */
			Map<String, String> headers = getObjectReply.getHeaders();
			Map<String, String> normHeaders;
			// Throws SystemException before any data is read when the metadata lacks
			// LLAPI_ENVELOPE_KEY1. The assignment inside the condition keeps normHeaders for the
			// stream below.
			if (headers == null 
					|| !(normHeaders = getMetaDataFromResponse(getObjectReply.getHeaders(), "X-Object-Meta-")).containsKey(LLAPI_ENVELOPE_KEY1)) {
				throw new SystemException(
						ClientMessage.systemError("", "Object is not encrypted."));
			}            		

            // The reply goes into the stream too; once sis is set, the finally block below leaves
            // the reply open.
            sis = new StorageInputStream(getObjectReply.getData(), normHeaders, getObjectReply);			

  		} catch (RetryException re) {
			// Unlike storeObject, a RetryException is wrapped directly here, without the
			// converter's access-denied check.
			throw new SystemException(ClientMessage.systemError(), re);
		} catch (InterruptedException ie) {
			throw new SystemException(ClientMessage.systemError(), ie);
		} catch (CloudException ce) {
			// CloudException, including those thrown by the checks inside the try, passes through
			// unchanged instead of being wrapped by the catch-all below.
			throw ce;
		} catch (Exception e) {
			throw new SystemException(ClientMessage.systemError(), e);
		} finally {
			try {
				// Closes the reply only when no stream was built, so on every failure path. An
				// IOException from close replaces whatever exception was already propagating.
				if (sis == null && getObjectReply != null) {
					getObjectReply.close();
				}
			} catch (IOException e) {
				throw new SystemException(ClientMessage.systemError(), e);
			}
		}
		return sis;
	}
	

	/**
	 * Returns a new map, never null. For the prefix "X-Object-Meta-", headers starting with it or
	 * with "x-object-meta-" are kept and passed with the matching prefix to normalizeKey. A header
	 * such as "X-OBJECT-META-A" matches neither form and is dropped, as is any entry whose value
	 * is null.
	 */
	protected Map<String, String> getMetaDataFromResponse(
			Map<String, String> headers, String metaPrefix) {
		String headerKey;
		Map<String, String> m = new HashMap<String, String>();
		if (headers == null || headers.size() == 0)
			return m;
		Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			headerKey = pairs.getKey();
			String val = null;
			if ((val = headers.get(headerKey)) == null)
				continue;
			if (headerKey.startsWith(metaPrefix)) {
				String normKey = normalizeKey(headerKey, metaPrefix);
				m.put(normKey, val);
			} else if (headerKey.startsWith(metaPrefix
					.toLowerCase(Locale.ENGLISH))) {
				String normKey = normalizeKey(headerKey, metaPrefix
						.toLowerCase(Locale.ENGLISH));
				m.put(normKey, val);
			}
		}
		return m;
	}
	
	/**
	 * Maps 401 to AuthenticationException, 403 to AccessDeniedException, and any other status to
	 * SystemException carrying the status text and message. The result is returned for the caller
	 * to throw.
	 */
	protected CloudException convertLlapiResponseToException(
			IReply response) {
		String message = response.getMessage();
		CloudException e = null;
		if (response.getStatus() == Status.UNAUTHORIZED) {
			e = new oracle.cloud.storage.exception.AuthenticationException(
					message);
		} else if (response.getStatus() == Status.FORBIDDEN) {
			e = new oracle.cloud.storage.exception.AccessDeniedException(message);
		} else {
			e = new oracle.cloud.storage.exception.SystemException(ClientMessage
					.systemError(response.getStatus().toString(), message));
		}
		ExceptionUtil.trimStackTrace(e, "convertLlapiResponseToException");
		return e;
	}

	/**
	 * Follows getCause to the deepest cause. If that is a ProtocolException whose lower-cased
	 * message starts with "server rejected operation", the result is an AccessDeniedException with
	 * that message, returned without stack trimming; otherwise the RetryException is wrapped in a
	 * SystemException.
	 */
	protected CloudException convertLlapiRetryExceptionToSystemException(
			RetryException retryException) {
		CloudException e = null;
		if (retryException.getCause() != null) {
			Throwable cause = retryException.getCause();
			while (cause != null && cause.getCause() != null) {
				cause = cause.getCause();
			}
			if (cause != null && cause instanceof ProtocolException
					&& cause.getMessage() != null
					&& cause.getMessage().toLowerCase(Locale.ENGLISH).startsWith(
							"server rejected operation")) {
				return new AccessDeniedException(cause.getMessage());
			}
		}
		e = new SystemException(ClientMessage.systemError(),
				retryException);
		ExceptionUtil.trimStackTrace(e,
				"convertLlapiResponseToException");
		return e;
	}


}

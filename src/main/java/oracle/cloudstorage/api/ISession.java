package oracle.cloudstorage.api;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.header.IHeaderReader;
import oracle.cloudstorage.api.put.IPutRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * A connection to the storage service: it authenticates once and sends every later request with
 * the token and account it got, encrypting and decrypting data with its cipher.
 */
public interface ISession {

	/**
	 * Each of these returns the first step of a fluent builder, and the type name is that step:
	 * put() starts at the retry strategy.
	 */
	IAuthRequestBuilder.KeepAlive auth();

	IPutRequestBuilder.RetryStrategy put();

	/**
	 * get() starts with optional headers and has no account step, so its account comes from the
	 * fallback of IRequestBuilder.getAccountId.
	 */
	IGetRequestBuilder.Header get();

	/**
	 * head() starts at the account step.
	 */
	IHeadRequestBuilder.Account head();

	/**
	 * @return the chunk size of puts that set none: 0 for chunks of the default size, -2 for no
	 *         chunking
	 */
	int getChunk();

	/**
	 * @throws IllegalStateException
	 *             if the session has no cipher, or the cipher's own check if it cannot encrypt
	 */
	void validateCipher();

	/**
	 * @return the data encrypted by the session's cipher, which writes its headers into the
	 *         request's headers; the data as it is without a cipher
	 */
	InputStream encrypt(IPutRequestBuilder builder, InputStream unencrypted);

	/**
	 * @return the data decrypted by the session's cipher where the headers carry its keys
	 */
	InputStream decrypt(IHeaderReader headers, InputStream encrypted);

	ExecutorService getExecutor();

	/**
	 * @return the URL of the service, as authenticated against
	 */
	String getUrl();

	/**
	 * @return the account of the authenticated user
	 */
	String getAccountId();

	/**
	 * @return the token sent with every request, null before authentication
	 */
	String getToken();

	/**
	 * Authenticates again with the same credentials if the session keeps alive on this status.
	 * 
	 * @return true if it did, and the request that got the status may be sent once more
	 */
	boolean reauthenticate(int statusCode) throws RetryException, InterruptedException;
}

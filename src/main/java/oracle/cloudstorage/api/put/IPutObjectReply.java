package oracle.cloudstorage.api.put;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to a put of an object.
 */
public interface IPutObjectReply extends IReply {

	/**
	 * @return the hex MD5 of the data as it was sent, waiting for it at most the timeout
	 */
	String getMd5(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}

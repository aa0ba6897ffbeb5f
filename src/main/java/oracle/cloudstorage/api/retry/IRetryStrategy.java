package oracle.cloudstorage.api.retry;

import java.io.IOException;

/**
 * Decides whether a request that failed with an I/O error is sent again. A request whose body was
 * read already is never sent again.
 */
public interface IRetryStrategy {

	/**
	 * @param attempt
	 *            the number of the attempt that failed, from 1
	 * @param failure
	 *            the error of that attempt
	 * @return true to send the request again, after any wait the strategy wants
	 */
	boolean retry(int attempt, IOException failure) throws InterruptedException;
}

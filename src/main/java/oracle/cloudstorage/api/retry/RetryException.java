package oracle.cloudstorage.api.retry;

/**
 * A request that failed and is not sent again; the cause is the error of its last attempt.
 */
public class RetryException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause is the error of the last attempt that was made.
	 */
	public RetryException(Throwable cause) {
		super(cause);
	}
}

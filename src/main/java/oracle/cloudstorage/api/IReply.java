package oracle.cloudstorage.api;

import oracle.cloudstorage.api.header.IHeaderReader;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.request.Method;

/**
 * The answer of the storage service to a request.
 */
public interface IReply extends IHeaderReader {

	/**
	 * The request that a reply answers.
	 */
	interface Context {
		/**
		 * The processors pass the request they sent (its ISendable) as this context.
		 */
		Method getMethod();

		String getUrl();
	}

	/**
	 * @return true for a 2xx status
	 */
	boolean isSuccessful();

	/**
	 * @return the status, or null for a code that Status does not list
	 */
	Status getStatus();

	/**
	 * @return the text of a failure, or the status line's reason for a success
	 */
	String getMessage();

	/**
	 * This is the header Map of this API, not java.util.Map.
	 */
	Map getHeaders();

	Context getContext();
}

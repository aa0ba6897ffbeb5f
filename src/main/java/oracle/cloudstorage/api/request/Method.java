package oracle.cloudstorage.api.request;

/**
 * The HTTP methods of the requests.
 */
public enum Method {
	get, head, put, delete;

	/**
	 * @return the method as HTTP names it
	 */
	public String toHttp() {
		// The English locale keeps "head" as "HEAD" whatever the default locale is.
		return name().toUpperCase(java.util.Locale.ENGLISH);
	}
}

package oracle.cloudstorage.api.header;

/**
 * Something that headers can be read from.
 */
public interface IHeaderReader {

	/**
	 * @return the value of the header, or null if it is absent
	 */
	String getHeader(Header header);
}

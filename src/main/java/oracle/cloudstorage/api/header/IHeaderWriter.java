package oracle.cloudstorage.api.header;

import java.util.Map;

/**
 * Headers that can be changed as well as read.
 */
public interface IHeaderWriter extends IHeaderReader {

	/**
	 * Sets each header the provider holds; a null value removes the header.
	 */
	void setHeader(Iterable<Map.Entry<String, String>> provider);

	/**
	 * On a Map this removes every header, those copied from a parent request included.
	 */
	void clearHeaders();
}

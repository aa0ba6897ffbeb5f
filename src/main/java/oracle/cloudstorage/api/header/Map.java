package oracle.cloudstorage.api.header;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * HTTP headers: a map whose names are compared without regard to case, keeping the case they
 * were first put in with.
 */
public class Map extends TreeMap<String, String>
		implements
			Iterable<java.util.Map.Entry<String, String>>,
			IHeaderReader,
			IHeaderWriter {

	private static final long serialVersionUID = 1L;

	public Map() {
		// "content-type" and "Content-Type" are one key; a later put replaces only the value, so
		// the first case is the one sent.
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public Map(java.util.Map<String, String> headers) {
		this();
		// Names that differ only in case collapse into one entry; the value put last wins.
		putAll(headers);
	}

	@Override
	public Iterator<java.util.Map.Entry<String, String>> iterator() {
		return entrySet().iterator();
	}

	@Override
	public String getHeader(Header header) {
		return get(header.toString());
	}

	@Override
	public void setHeader(Iterable<java.util.Map.Entry<String, String>> provider) {
		put(provider);
	}

	@Override
	public void clearHeaders() {
		clear();
	}

	/**
	 * Puts each header the provider holds; a null value removes the header.
	 */
	public void put(Iterable<java.util.Map.Entry<String, String>> provider) {
		for (java.util.Map.Entry<String, String> entry : provider) {
			// A null value removes the entry instead of storing it, so a header provided with null
			// never reaches the connection.
			if (entry.getValue() == null)
				remove(entry.getKey());
			else
				put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Puts the header with the value as text; a null value removes the header.
	 */
	public void put(Header header, Object value) {
		// Any value goes as its toString(), for example an Integer 4 as "4".
		put(header.provide(value == null ? null : value.toString()));
	}

	public String remove(Header header) {
		return remove(header.toString());
	}
}

package oracle.cloudstorage.api.queryparam;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

/**
 * The name of a query parameter.
 */
public class QueryParam {

	/**
	 * Makes the service unpack an archive body into objects; its value is the archive format.
	 */
	public static final QueryParam extractArchive = new QueryParam("extract-archive");

	private final String name;

	public QueryParam(String name) {
		this.name = name;
	}

	/**
	 * @param value
	 *            the value as its text, or null to remove the parameter where it is set
	 * @return this parameter with the value, for a request builder
	 */
	public Iterable<Map.Entry<String, String>> provide(Object value) {
		// A single immutable entry; a null value is kept so that QueryParams.put removes the
		// parameter. For example extractArchive.provide(ArchiveFormat.TAR_GZ) gives
		// extract-archive=tar.gz.
		return Collections.<Map.Entry<String, String>> singletonList(
				new AbstractMap.SimpleImmutableEntry<String, String>(name, (value == null) ? null : value.toString()));
	}

	@Override
	public String toString() {
		return name;
	}
}

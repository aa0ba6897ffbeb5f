package oracle.cloudstorage.api.header;

/**
 * The name of an HTTP header. Every header that must persist on an object is object metadata
 * (X-Object-Meta-...), but for the service's own X-Object-Manifest.
 */
public class Header {

	/**
	 * Map compares names without case, so the case of these constants is what is sent only where
	 * the name is first put through them.
	 */
	public static final Header contentType = new Header("Content-Type");
	public static final Header lastModified = new Header("Last-Modified");
	public static final Header eTag = new Header("ETag");

	public static final Header envelopeKey1 = new Header("X-Object-Meta-EnvelopeKey1");
	public static final Header envelopeKey2 = new Header("X-Object-Meta-EnvelopeKey2");
	public static final Header digestKey1 = new Header("X-Object-Meta-DigestKey1");
	public static final Header digestKey2 = new Header("X-Object-Meta-DigestKey2");
	public static final Header digest = new Header("X-Object-Meta-Digest");

	public static final Header dynamicLargeObjectManifest = new Header("X-Object-Manifest");
	public static final Header dynamicLargeObjectMd5 = new Header("X-Object-Meta-Dynamic-Large-Object-Md5");

	public static final Header stripedObjectUuid = new Header("X-Object-Meta-Striped-Object-Uuid");
	public static final Header stripedObjectPutLock = new Header("X-Object-Meta-Striped-Object-Put-Lock");
	public static final Header stripedSegmentWidth = new Header("X-Object-Meta-Striped-Segment-Width");
	public static final Header stripedSegmentCount = new Header("X-Object-Meta-Striped-Segment-Count");
	public static final Header stripeSegment = new Header("X-Object-Meta-Stripe-Segment");
	public static final Header stripedObjectMd5 = new Header("X-Object-Meta-Striped-Object-Md5");

	private final String name;

	/**
	 * The name must not be null: putting it into a Map would then throw NullPointerException from
	 * its case-insensitive comparator.
	 */
	public Header(String name) {
		this.name = name;
	}

	/**
	 * @param value
	 *            the value, or null to remove the header where it is set
	 * @return this header with the value, for a request builder or a header map
	 */
	public Map provide(String value) {
		// A null value is kept as an entry rather than dropped, so that Map.put(Iterable) and
		// setHeader see it and remove the header.
		Map map = new Map();
		map.put(name, value);
		return map;
	}

	/**
	 * For headers not declared as constants here.
	 */
	public static Map provide(String name, String value) {
		return new Header(name).provide(value);
	}

	/**
	 * @return the value of this header in the headers, or null if it is absent
	 */
	public String get(IHeaderReader headers) {
		// With a Map as reader the lookup ignores case, so "etag" finds "ETag".
		return headers.getHeader(this);
	}

	@Override
	public String toString() {
		return name;
	}
}

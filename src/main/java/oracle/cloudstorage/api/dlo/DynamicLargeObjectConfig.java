package oracle.cloudstorage.api.dlo;

/**
 * Settings of a Dynamic Large Object put: the segment size and where the segments are stored.
 */
public class DynamicLargeObjectConfig {

	/**
	 * Fixed at construction; the container and prefix may be set later.
	 */
	private final int segmentSize;
	private String segmentContainer = null;
	private String segmentPrefix = null;

	/**
	 * Constructs a Dynamic Large Object configuration.
	 * 
	 * @param segmentSize
	 *            the maximum number of bytes per segment.
	 */
	public DynamicLargeObjectConfig(int segmentSize) {
		this.segmentSize = segmentSize;
	}

	public int getSegmentSize() {
		return segmentSize;
	}

	/**
	 * @return the container of the segments, or null for the object's own container.
	 */
	public String getSegmentContainer() {
		return segmentContainer;
	}

	/**
	 * null goes back to the object's own container.
	 */
	public void setSegmentContainer(String segmentContainer) {
		this.segmentContainer = segmentContainer;
	}

	/**
	 * @return the name prefix of the segments, or null for the default.
	 */
	public String getSegmentPrefix() {
		return segmentPrefix;
	}

	/**
	 * null goes back to the default prefix.
	 */
	public void setSegmentPrefix(String segmentPrefix) {
		this.segmentPrefix = segmentPrefix;
	}
}

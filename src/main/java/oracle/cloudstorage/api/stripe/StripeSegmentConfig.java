package oracle.cloudstorage.api.stripe;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Settings of a striped put: the stripe width, the number of segments and the buffer size, plus
 * the naming of the segment objects, {@code <object>/<uuid>/<8 digit index>}.
 */
public class StripeSegmentConfig {

	/**
	 * Matches a whole segment object name. Group 1 is the striped object's name, group 2 the
	 * striped object's UUID and group 3 the segment index.
	 */
	public static final Pattern SEGMENT = Pattern.compile(
			"^(.+)/([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})/(\\d{8})$");

	/**
	 * Unless set, stripes are 1 MiB (1048576), there are 4 segments, and the buffer is 64 KiB
	 * (65536).
	 */
	private int width = 1048576;
	private int count = 4;
	private int bufferSize = 65536;

	/**
	 * @return the number of bytes dealt to a segment at a time.
	 */
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return the number of segments.
	 */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * @return a new random UUID identifying one striped put.
	 */
	public static String calculateStripedObjectUuid() {
		// The UUID text is lower-case hex with dashes, which is what group 2 of SEGMENT matches.
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the suffix appended to the object name to name a segment, for example
	 * {@code /<uuid>/00000002} for segment 2.
	 * 
	 * @param uuid
	 *            the striped object's UUID.
	 * @param segment
	 *            the segment index.
	 * @return the suffix.
	 */
	public static String calculateSegmentSuffix(String uuid, int segment) {
		// The index is zero-padded to 8 digits to match group 3 of SEGMENT, so 12 becomes
		// 00000012. An index above 99999999 gets more digits and no longer matches.
		return "/" + uuid + "/" + String.format("%08d", segment);
	}
}

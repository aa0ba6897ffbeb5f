package oracle.cloudstorage.text;

import org.slf4j.MarkerFactory;

/**
 * Log markers, each holding a detached slf4j marker of the same name.
 */
public enum Marker {

	cipher, put, get;

	/**
	 * Detached markers are not kept by the factory, so adding references in and() never changes a
	 * marker that other code gets by the same name.
	 */
	private final org.slf4j.Marker marker = MarkerFactory.getDetachedMarker(name());

	/**
	 * Combines this marker with others, for example {@code cipher.and(put)} gives a marker named
	 * "cipher+put" that references both.
	 * 
	 * @param others
	 *            the markers to add.
	 * @return a new detached slf4j marker.
	 */
	public org.slf4j.Marker and(Marker... others) {
		StringBuilder name = new StringBuilder(name());
		for (Marker other : others)
			name.append('+').append(other.name());
		org.slf4j.Marker combined = MarkerFactory.getDetachedMarker(name.toString());
		combined.add(marker);
		for (Marker other : others)
			combined.add(other.marker);
		return combined;
	}
}

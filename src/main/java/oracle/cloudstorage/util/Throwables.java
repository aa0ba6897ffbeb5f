package oracle.cloudstorage.util;

/**
 * Throwable helpers.
 */
public final class Throwables {

	private Throwables() {
	}

	/**
	 * Adds {@code suppressed} to the exceptions suppressed by {@code t}.
	 * 
	 * @param t
	 *            the exception being thrown.
	 * @param suppressed
	 *            the exception suppressed in its favour.
	 */
	public static void addSuppressed(Throwable t, Throwable suppressed) {
		// Throwable.addSuppressed throws IllegalArgumentException when both are the same
		// throwable, and NullPointerException when suppressed is null.
		t.addSuppressed(suppressed);
	}
}

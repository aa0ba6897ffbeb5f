package oracle.cloudstorage.api.put;

import java.io.File;
import java.util.Locale;

/**
 * The archive formats that the service unpacks.
 */
public enum ArchiveFormat {
	/**
	 * No extension is a suffix of another format's, so the order of the constants does not change
	 * the result.
	 */
	TAR("tar", ".tar"),
	TAR_GZ("tar.gz", ".tar.gz", ".tgz"),
	TAR_BZ2("tar.bz2", ".tar.bz2", ".tbz2");

	private final String value;
	private final String[] extensions;

	private ArchiveFormat(String value, String... extensions) {
		this.value = value;
		this.extensions = extensions;
	}

	/**
	 * @return the format that the file's name ends in
	 * @throws IllegalArgumentException
	 *             for a name that ends in none
	 */
	public static ArchiveFormat from(File archive) {
		// Lower-cased with the English locale so that "A.TGZ" matches ".tgz" whatever the default
		// locale is.
		String name = archive.getName().toLowerCase(Locale.ENGLISH);
		for (ArchiveFormat format : values()) {
			for (String extension : format.extensions) {
				if (name.endsWith(extension))
					return format;
			}
		}
		throw new IllegalArgumentException("Not an archive the service unpacks: " + archive);
	}

	/**
	 * @return the format as the extract-archive parameter names it
	 */
	@Override
	public String toString() {
		// For example TAR_GZ gives "tar.gz", the text sent as the extract-archive value.
		return value;
	}
}

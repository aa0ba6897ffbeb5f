package oracle.cloud.storage.model;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents an Input stream implementation.
 */
public class StorageInputStream extends InputStream {
    private final Map<String, String> customMetadata;
    /**
     * Protected and mutable so that subclasses can move to another underlying stream.
     */
    protected InputStream is;

    // Resource which is closed together with the underlying InputStream.
    private Closeable closableResource;

    public StorageInputStream(InputStream is, Map<String, String> customMetadata) {
        this.is = is;
        this.customMetadata = customMetadata;
    }

    public StorageInputStream(InputStream is, Map<String, String> customMetadata,
            Closeable closable) {
        this.is = is;
        this.customMetadata = customMetadata;
        this.closableResource = closable;
    }

    /**
     * Get the metadata.
     * @return the customMetadata.
     */
    public final Map<String, String> getCustomMetadata() {
        return this.customMetadata;
    }

    /**
     * Get the metadata value for the specified key.
     * @param metadataKeyParam the metadata key.
     * @return the value associated with the key, null if not found.
     */
    public final String getMetadataValue(String metadataKeyParam) {
        String metadataKey = metadataKeyParam;
        // Normalize the key: the first character to upper case and the rest
        // of the string to lower case, e.g. sample-Key would become Sample-key.
        metadataKey = Character.toUpperCase(metadataKey.charAt(0)) + metadataKey.substring(1).toLowerCase(Locale.ENGLISH);
        if (customMetadata == null) return null;
        return customMetadata.get(metadataKey);
    }

    public int read() throws IOException {
            return is.read();
    }

    public  int read(byte[] b, int off, int len) throws IOException {
        return is.read(b, off, len);
    }

    public int read(byte[] b) throws IOException {
        return is.read(b);
    }

    public final int available() throws IOException {
        return is.available();
    }

    public final void close() throws IOException {
        if (closableResource != null) {
            try {
                // First close the underlying InputStream, then close the associated resource.
                is.close();
                closableResource.close();
                closableResource = null;
            } catch (Exception e) {
            }
        } else {
            is.close();
        }
    }

    public final synchronized void mark(int readlimit) {
        is.mark(readlimit);
    }

    public final boolean markSupported() {
        return is.markSupported();
    }

    public final synchronized void reset() throws IOException {
        is.reset();
    }

    public final long skip(long n) throws IOException {
        return is.skip(n);
    }
}

package oracle.cloud.storage.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents an Key Object (data and metadata), stored in a 
 * Container Object. 
 */
public final class Key implements Serializable {
    private static final long serialVersionUID = 4562565558745188027L;

    private final String key;
    private final String contentType;
    private final Date lastModified;
    private final long size;
    private final String etag;
    private final Map<String, String> customMetadata;
    private String objectManifest;
    
    public static Key create(String name, String ctype, Date modified, long size, String etag, Map<String, String> metadata) {
        Date lastModified = null;
        if (modified != null) {
            // Copied on the way in and out, because Date is mutable.
            lastModified = (Date)modified.clone();
        }
        return new Key(name, ctype, lastModified, size, etag, metadata);
    }
    
    private Key(String name, String ctype, Date modified, long size, String etag, Map<String, String> metadata) {
        this.key = name;
        this.contentType = ctype;
        this.lastModified = modified;
        this.size = size;
        this.etag = etag;
        // Stored as given, possibly null; getCustomMetadata and updateMetadata then fail, unlike
        // Container, which substitutes an empty map.
        this.customMetadata = metadata;
    }
    
    public String getKey() {
        return key;
    }

    public String getContentType() {
        return contentType;
    }
    
    public Date getLastModified() {
        Date result = null;
        if (lastModified != null) {
            result = (Date)lastModified.clone();
        }
        return result;
    }

    public long getSize() {
        return size;
    }

    public String getETag() {
        return etag;
    }
    
    public Map<String, String> getCustomMetadata() {
        return Collections.unmodifiableMap(customMetadata);
    }
    
    public void removeMetadata(String key){
        this.customMetadata.remove(key);
    }
    
    public void updateMetadata(String key, String val){
        this.customMetadata.put(key, val);
    }

    /**
     * Gets the metadata value for the specified metadata key.
     * @param metadataKey the metadata key.
     * @return the metadata value corresponding to the key, null if not found.
     */
    public String getMetadataValue(String metadataKey){
        // The null check here is what keeps a key created with a null map from failing on lookup.
        if(this.customMetadata == null || this.customMetadata.size() == 0){
            return null;
        }

        // Normalize the key: the first character to upper case and the rest
        // of the string to lower case, e.g. sample-Key would become Sample-key.
        // Falls back to the key as given.
        String normKey = Character.toUpperCase(metadataKey.charAt(0)) + metadataKey.substring(1).toLowerCase(Locale.ENGLISH);
        // Normalized lookup first, e.g. "x-ABC" becomes "X-abc"; falls back to the raw key.
        String val = this.customMetadata.get(normKey);
        if(val == null){
            val = this.customMetadata.get(metadataKey);
        }

        return val;
    }

    /**
     * Get the object manifest for this key.
     * @return the object manifest
     */
    public String getObjectManifest() {
        // Not final and not set by create; it stays null until setObjectManifest is called.
        return objectManifest;
    }

    /**
     * Set the object manifest for this key.
     * @param objectManifest the object manifest
     */
    public void setObjectManifest(String objectManifest) {
        this.objectManifest = objectManifest;
    }
}

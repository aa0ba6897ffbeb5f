package oracle.cloud.storage.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents a Container Object (metadata), used to hold 
 * Key Objects (data and metadata). 
 */
public final class Container {
    private final String name;
    private final int count;
    private final long size;
    private final Map<String, String> customMetadata;
    
    public static Container create(String name, int count, long size, Map<String, String> mdata){
        return new Container(name, count, size, mdata);
    }
    
    private Container(String name, int count, long size, Map<String, String> metadata) {
        this.name = name;
        this.count = count;
        this.size = size;
        // A null map is replaced by an empty mutable one, so updateMetadata and removeMetadata
        // never hit a null map.
        this.customMetadata = metadata == null ? new HashMap<String, String>() : metadata; 
    }
    
    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

    public long getSize() {
        return this.size;
    }
    
    public Map<String, String> getCustomMetadata() {
        // Read-only view; changes must go through updateMetadata or removeMetadata.
        return Collections.unmodifiableMap(this.customMetadata);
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
        // An empty or null metadata key makes charAt throw unless the map is empty, since that
        // check comes first.
        if(this.customMetadata == null || this.customMetadata.size() == 0){
            return null;
        }

        // Normalize the key: the first character to upper case and the rest
        // of the string to lower case, e.g. sample-Key would become Sample-key.
        // Falls back to the key as given.
        String normKey = Character.toUpperCase(metadataKey.charAt(0)) + metadataKey.substring(1).toLowerCase(Locale.ENGLISH);
        // e.g. "CONTENT-tag" is looked up as "Content-tag" first, then as given.
        String val = this.customMetadata.get(normKey);
        if(val == null){
            val = this.customMetadata.get(metadataKey);
        }

        return val;
    }
}

package oracle.cloud.storage.model;

import oracle.cloud.storage.exception.InvalidRangeException;

/**
 * This class represents a Range of Content defined by an offset and an optional length.
 * When a length is specified, neither the offset nor the length may be negative.
 * Without a length, the offset may be negative.
 */
public final class ContentRange {
    private final long offset;
    private final Long length;

    /**
     * Constructor
     * @param offset the offset.
     */
    public ContentRange(long offset) {
        this.offset = offset;
        this.length = null;
    }

    /**
     * Constructor
     * @param offset the offset.
     * @param length the length.
     * @throws InvalidRangeException if the offset or the length is negative.
     */
    public ContentRange(long offset, long length) throws InvalidRangeException {
        if (offset < 0) {
            throw new InvalidRangeException("Offset cannot be negative (" + offset + ") when length is specified");
        }

        if (length < 0) {
            throw new InvalidRangeException("Length cannot be negative (" + length + ")");
        }
        
        this.offset = offset;
        this.length = length;
    }
    
    /**
     * Get the offset.
     * @return the offset.
     */
    public long getOffset() {
        return offset;
    }
  
    /**
     * Get the length.
     * @return the length.
     */
    public Long getLength() {
        return length;
    }

    /**
     * Get a textual representation of this object.
     * @return string representation.
     */
    public @Override String toString() {
        if (length == null) {
            // An open range: offset 100 gives "100-" (from 100 to the end), offset -100 gives
            // "-100" (the last 100 bytes).
            return Long.toString(offset) + ((offset >= 0) ? "-" : "");
        } else {
            // Ends are inclusive: offset 10, length 5 gives "10-14". A length of 0 gives "10-9".
            return Long.toString(offset) + "-" + (offset + length - 1);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((length == null) ? 0 : length.hashCode());
        // Folds the high and low 32 bits of the long offset into the hash.
        result = prime * result + (int)(offset ^ (offset >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ContentRange))
            return false;
        ContentRange other = (ContentRange)obj;
        if (length == null) {
            if (other.length != null)
                return false;
        } else if (!length.equals(other.length))
            return false;
        if (offset != other.offset)
            return false;
        return true;
    }
}

package oracle.cloud.storage.model;

/**
 * This enumeration represents the ACL types, that could be associated with 
 * the container.
 */
public enum AclType {
    /**
     * ACL for controlling who can read the container contents.
     */
    READ("X-Container-Read"),
    /**
     * ACL for controlling who can add or remove objects in the container.
     */
    WRITE("X-Container-Write");

    /**
     * Header associated with the Access Control Type.
     */
    private final String header;

    /**
     * Private constructor.
     * 
     * @param header header carrying this ACL.
     */
    private AclType(final String header) {
        // The header name is sent as the HTTP header carrying this ACL, so it must match what the
        // server expects.
        this.header = header;
    }

    /**
     * Get the header associated with the AclType.
     *
     * @return the header
     */
    public String getHeader() {
        return header;
    }
}

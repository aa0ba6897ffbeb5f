package oracle.cloud.storage.model;

/**
 * This enumeration represents the several query parameters that could be
 * specified in REST requests, that could be associated with the URL of the request.
 */
public enum QueryOption {
    /**
     * Pseudo-hierarchical interface using pseudo-directories.
     */
    DELIMITER("delimiter"),
    /** 
     * Only keys beginning with this string will be returned.
     */
    PREFIX("prefix"),
    /**
     * Upper limit of the number of tuples to return if the query results 
     * would otherwise exceed this limit.
     */
    LIMIT("limit"),
    /**
     * Any key greater than this value will be returned.
     */
    MARKER("marker"),
    /**
     * Upper bound for the keys to be returned.
     */
    END_MARKER("end_marker");

    /**
     * Name associated with the query parameter.
     */
    private final String name;

    /**
     * Private constructor.
     * 
     * @param name the query parameter name.
     */
    private QueryOption(final String name) {
        // This name is the literal URL query parameter, so it must match what the server accepts.
        this.name = name;
    }

    /**
     * Get the name associated with the QueryOption.
     *
     * @return the name.
     */
    public String getName() {
        return this.name;
    }
}

package oracle.cloud.storage.exception;

/**
 * Exception thrown when an attempt to delete a non-empty container occurs and the
 * <code>delete</code> explicitly prohibits.
 */
public class ContainerNotEmptyException extends CloudException {
    private static final long serialVersionUID = 2802412206020515152L;

    /**
     * Constructs a new <code>ContainerNotEmptyException</code>
     * with the specified detail message and cause.
     * @param message the detail message.
     * @param e the cause.
     */    
    public ContainerNotEmptyException(String message, Throwable e) {
        // Tags the exception as CONTAINER_NOT_EMPTY, which maps to 409 and shares that code with
        // CONTAINER_ALREADY_EXISTS.
        super(CloudExceptionType.CONTAINER_NOT_EMPTY, message, e);
    }

    /**
     * Constructs a new <code>ContainerNotEmptyException</code>
     * with the specified detail message.
     * @param message the detail message.
     */ 
    public ContainerNotEmptyException(String message) {
        // Has no cause, so getDetails() on this exception returns null.
        super(CloudExceptionType.CONTAINER_NOT_EMPTY, message);
    }

}

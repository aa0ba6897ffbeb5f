package oracle.cloud.storage.exception;

/**
 * Exception thrown identify that requested container does not have
 * a valid name.
 */
public class InvalidContainerNameException extends CloudException {
    private static final long serialVersionUID = -2056348998831410695L;

    /**
     * Constructs a new <code>InvalidContainerNameException</code>
     * with the specified detail message and cause.
     * 
     * @param message the detail message.
     * @param e the cause.
     *
     */
    public InvalidContainerNameException(String message, Throwable e) {
        // Carries the INVALID_CONTAINER_NAME type, with response code 400. That code is shared
        // with several other types in CloudExceptionType.
        super(CloudExceptionType.INVALID_CONTAINER_NAME, message, e);
    }

    /**
     * Constructs a new <code>InvalidContainerNameException</code>
     * with the specified detail message.
     * 
     * @param message the detail message.
     */
    public InvalidContainerNameException(String message) {
        // Has no cause, so getDetails() on this exception returns null.
        super(CloudExceptionType.INVALID_CONTAINER_NAME, message);
    }

}

package oracle.cloud.storage.exception;

/**
 * Exception thrown identify that requested container does not exist.
 */
public class NoSuchContainerException extends CloudException {

    private static final long serialVersionUID = -6306021360234993480L;

    /**
     * Constructs a new <code>NoSuchContainerException</code>
     * with the specified detail message and cause.
     * 
     * @param message the detail message.
     * @param e the cause.
     *
     */
    public NoSuchContainerException(String message, Throwable e) {
        // Carries the NO_SUCH_CONTAINER type. Its 404 code is shared with NO_SUCH_OBJECT, so use
        // getType() to tell them apart.
        super(CloudExceptionType.NO_SUCH_CONTAINER, message, e);
    }

    /**
     * Constructs a new <code>NoSuchContainerException</code>
     * with the specified detail message.
     * 
     * @param message the detail message.
     *
     */
    public NoSuchContainerException(String message) {
        // Has no cause, so getDetails() on this exception returns null.
        super(CloudExceptionType.NO_SUCH_CONTAINER, message);
    }

}

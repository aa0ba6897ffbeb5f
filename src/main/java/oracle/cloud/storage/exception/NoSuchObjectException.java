package oracle.cloud.storage.exception;

/**
 * Exception thrown identify that requested object does not exist.
 */
public class NoSuchObjectException extends CloudException {

    private static final long serialVersionUID = 6365201639575284690L;

    /**
     * Constructs a new <code>NoSuchObjectException</code>
     * with the specified detail message and cause.
     * @param message the detail message.
     * @param e the cause.
     */
    public NoSuchObjectException(String message, Throwable e) {
        // Carries the NO_SUCH_OBJECT type. Its 404 code is shared with NO_SUCH_CONTAINER.
        super(CloudExceptionType.NO_SUCH_OBJECT, message, e);
    }

    /**
     * Constructs a new <code>NoSuchObjectException</code>
     * with the specified detail message.
     * @param message the detail message.
     */
    public NoSuchObjectException(String message) {
        // Has no cause, so getDetails() on this exception returns null.
        super(CloudExceptionType.NO_SUCH_OBJECT, message);
    }

}

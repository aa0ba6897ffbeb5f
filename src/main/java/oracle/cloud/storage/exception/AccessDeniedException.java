package oracle.cloud.storage.exception;

/**
 * Exception thrown to identify that caller does not have
 * the required access privileges for the requested operation.
 */
public class AccessDeniedException extends CloudException {
    private static final long serialVersionUID = -7010451386727613424L;

    /**
     * Constructs a new <code>AccessDeniedException</code>
     * with the specified detail message and cause.
     * 
     * @param message the detail message.
     * @param e the cause.
     *
     */
    public AccessDeniedException(String message, Throwable e) {
        // Carries the ACCESS_DENIED type, so getType() reports the 403 code defined for it in
        // CloudExceptionType.
        super(CloudExceptionType.ACCESS_DENIED, message, e);
    }

    /**
     * Constructs a new <code>AccessDeniedException</code>
     * with the specified detail message.
     * 
     * @param message the detail message.
     *
     */
    public AccessDeniedException(String message) {
        // Same type as the two-argument form, but with no cause, so getDetails() returns null.
        super(CloudExceptionType.ACCESS_DENIED, message);
    }

}

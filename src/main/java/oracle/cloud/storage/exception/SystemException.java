package oracle.cloud.storage.exception;

/**
 * Exception to identify remote system error.
 */
public class SystemException extends CloudException {

    private static final long serialVersionUID = -2801723055581386659L;

    /**
     * Constructs a new <code>SystemException</code>
     * with the specified detail message and cause.
     * @param message the detail message.
     * @param e the cause.
     */
    public SystemException(String message, Throwable e) {
        // Tags the exception as SYSTEM_ERROR, the only type mapped to 500.
        super(CloudExceptionType.SYSTEM_ERROR, message, e);
    }

    /**
     * Constructs a new <code>SystemException</code>
     * with the specified detail message.
     * @param message the detail message.
     */
    public SystemException(String message) {
        // Has no cause, so getDetails() on this exception returns null.
        super(CloudExceptionType.SYSTEM_ERROR, message);
    }
}

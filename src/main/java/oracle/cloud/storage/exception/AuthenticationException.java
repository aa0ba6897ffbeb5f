package oracle.cloud.storage.exception;

/**
 * Exception to identify an error with the user authentication credentials.
 */
public class AuthenticationException extends CloudException {

    private static final long serialVersionUID = -8445009004018087191L;

    /**
     * Constructs a new <code>AuthenticationException</code>
     * with the specified detail message and cause.
     * @param message the detail message.
     * @param e the cause.
     */
    public AuthenticationException(String message, Throwable e) {
        // Tags the exception as AUTHENTICATION_ERROR, which maps to response code 401 in
        // CloudExceptionType.
        super(CloudExceptionType.AUTHENTICATION_ERROR, message, e);
    }

    /**
     * Constructs a new <code>AuthenticationException</code>
     * with the specified detail message.
     * @param message the detail message.
     */
    public AuthenticationException(String message) {
        // Has no cause, so getDetails() on this exception returns null.
        super(CloudExceptionType.AUTHENTICATION_ERROR, message);
    }

}

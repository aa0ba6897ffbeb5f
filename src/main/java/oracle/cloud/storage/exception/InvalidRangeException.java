package oracle.cloud.storage.exception;

/**
 * Exception thrown identify that request range is invalid for the object.
 */
public class InvalidRangeException extends CloudException {
    private static final long serialVersionUID = 1996211364620671947L;

    /**
     * Constructs a new <code>InvalidRangeException</code>
     * with the specified detail message and cause.
     * 
     * @param message the detail message.
     * @param e the cause.
     *
     */
    public InvalidRangeException(String message, Throwable e) {
        // Carries the INVALID_RANGE type, the only type mapped to 416.
        super(CloudExceptionType.INVALID_RANGE, message, e);
    }

    /**
     * Constructs a new <code>InvalidRangeException</code>
     * with the specified detail message.
     * 
     * @param message the detail message.
     *
     */
    public InvalidRangeException(String message) {
        // Has no cause, so getDetails() on this exception returns null.
        super(CloudExceptionType.INVALID_RANGE, message);
    }

}

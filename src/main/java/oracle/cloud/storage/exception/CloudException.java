package oracle.cloud.storage.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base class for exceptions encountered by a cloud storage service.
 *
 * <p>
 * When used with Simple Storage Service, most errors return a XML document 
 * in the following format
 * 
 * <pre>{@code 
 * <Error>
 *     <Code>error-specific code string</Code>
 *     <Message>description of error</Message>
 *     <Details>Specific to this failure instance</Details>
 * </Error>
 * }
 * </pre>
 * 
 * Details for specific exceptions can be seen in the following classes:
 * <ul>
 * <li>{@link AccessDeniedException}
 * <li>{@link AuthenticationException} <i>(not used in all failure modes)</i>
 * <li>{@link ContainerNotEmptyException}
 * <li>{@link InvalidContainerNameException} 
 * <li>{@link InvalidRangeException} 
 * <li>{@link NoSuchContainerException} 
 * <li>{@link NoSuchObjectException} 
 * <li>{@link SystemException} <i>(server-side error)</i>
 * </ul>
 * 
 */
public class CloudException extends RuntimeException {

    private static final long serialVersionUID = 1936735549620394992L;
    /**
     * Fixed at construction and never null-checked. Subclasses always pass their own constant
     * here.
     */
    private final CloudExceptionType type;

    /**
     * Constructs a new <code>CloudException</code> object
     * with the specified type, detail message and cause.
     * @param type the exception type
     * @param message the detail message
     * @param e the cause
     */
    public CloudException(CloudExceptionType type, String message,
            Throwable e) {
        // This is unchecked, so CloudStorage methods can throw any subclass without declaring it.
        super(message, e);
        this.type = type;
    }

    /**
     * Constructs a new <code>CloudException</code> object
     * with the specified type and detail message.
     * 
     * @param type the exception type
     * @param message the detail message.
     */
    public CloudException(CloudExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    /**
     * Gets the exception type
     * @return the exception type.
     */
    public final CloudExceptionType getType() {
        return type;
    }

    /**
     * Gets the stacktrace of the cause as a string
     * @return The cause's stacktrace as a string, or null if there is no cause.
     */
    public final String getDetails() {
        // Only the cause's stack trace is rendered, not this exception's own trace. Without a
        // cause the result is null, not an empty string.
        String details = null;
        if (getCause() != null) {
            StringWriter s = new StringWriter();
            getCause().printStackTrace(new PrintWriter(s));
            details = s.toString();
        }
        return details;
    }
}

/*
 * Builds the texts of the client's exceptions from fixed MessageFormat patterns. Each public
 * method fills one pattern with its arguments through format, which also trims the result. There
 * is no instance state: the members are static and the constructor is private.
 */
package oracle.cloud.storage.nls;

import java.text.MessageFormat;

/**
 * Messages of the exceptions that the client raises.
 */
public final class ClientMessage {

    /**
     * {0} and {1} are positional MessageFormat placeholders, filled in the order the arguments are
     * passed to format. A single quote in a pattern would be read as MessageFormat quoting.
     */
    private static final String SYSTEM_ERROR = "A system error occurred.";
    private static final String SYSTEM_ERROR_STATUS = "A system error occurred: {0} {1}";
    private static final String NO_SUCH_CONTAINER = "Container \"{0}\" does not exist.";
    private static final String NO_SUCH_OBJECT = "Object \"{0}\" does not exist in container \"{1}\".";
    private static final String INVALID_CONTAINER_NAME_CHARACTER =
            "Container name \"{0}\" is not valid: it must not contain \"/\".";
    /**
     * The 255-byte limit is only stated in the text; nothing here checks a name against it.
     */
    private static final String INVALID_CONTAINER_NAME_LENGTH =
            "Container name \"{0}\" is not valid: it must not be longer than 255 bytes in UTF-8.";
    private static final String CONTAINER_NOT_EMPTY = "Container \"{0}\" is not empty.";

    private ClientMessage() {
    }

    public static String systemError() {
        return SYSTEM_ERROR;
    }

    /**
     * @param status - the status of the refused request
     * @param message - the text the service answered with
     */
    public static String systemError(String status, String message) {
        return format(SYSTEM_ERROR_STATUS, status, message);
    }

    public static String noSuchContainer(String container) {
        return format(NO_SUCH_CONTAINER, container);
    }

    /**
     * The key fills {0} and the container {1}, e.g. noSuchObject("a.txt", "docs") gives Object
     * "a.txt" does not exist in container "docs".
     */
    public static String noSuchObject(String key, String container) {
        return format(NO_SUCH_OBJECT, key, container);
    }

    public static String invalidContainerNameCharacter(String container) {
        return format(INVALID_CONTAINER_NAME_CHARACTER, container);
    }

    public static String invalidContainerNameLength(String container) {
        return format(INVALID_CONTAINER_NAME_LENGTH, container);
    }

    public static String containerNotEmpty(String container) {
        return format(CONTAINER_NOT_EMPTY, container);
    }

    private static String format(String pattern, Object... arguments) {
        // MessageFormat renders a null argument as "null". The trim drops surrounding whitespace,
        // e.g. systemError("500", "") gives "A system error occurred: 500" rather than ending in a
        // space.
        return MessageFormat.format(pattern, arguments).trim();
    }
}

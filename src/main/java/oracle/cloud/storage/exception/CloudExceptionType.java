/*
 * Pairs each cloud failure kind with a string name and an HTTP status code; each exception
 * subclass shown passes one to CloudException, read back through getType.
 */
package oracle.cloud.storage.exception;

/**
 * Exception types encountered pushing or pulling data from a cloud service.
 */
public enum CloudExceptionType {
    SYSTEM_ERROR("SystemError", 500),
    /**
     * Status codes repeat (404, 400 and 409 each cover several constants), so a code alone does
     * not identify the type.
     */
    NO_SUCH_OBJECT("NoSuchObject", 404),
    NO_SUCH_CONTAINER("NoSuchContainer", 404),
    CONTAINER_ALREADY_EXISTS("ContainerAlreadyExists", 409),
    BAD_DIGEST("BadDigest", 400),
    MISSING_FORM_FIELD("MissingFormField", 400),
    AUTHENTICATION_ERROR("AuthenticationError", 401),
    ACCESS_DENIED("AccessDenied", 403),
    CONTAINER_NOT_EMPTY("ContainerNotEmpty", 409),
    INVALID_CONTAINER_NAME("InvalidContainerName", 400),
	INVALID_KEY_NAME("InvalidKeyName", 400),
    INVALID_RANGE("InvalidRange", 416);

    private final String name;
    private final int responseCode;

    private CloudExceptionType(String name, int responseCode) {
        this.name = name;
        this.responseCode = responseCode;
    }

    /**
     * Returns the constructor string, e.g. "NoSuchObject", not Enum.name()'s "NO_SUCH_OBJECT".
     */
    public String getName() {
        return name;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

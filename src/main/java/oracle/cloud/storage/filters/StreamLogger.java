package oracle.cloud.storage.filters;

import com.sun.jersey.api.client.filter.LoggingFilter;

import java.util.logging.Logger;

/**
 * Logs each request and response with its headers and its body, to the
 * "oracle.cloud.storage.filters" logger.
 */
public class StreamLogger extends LoggingFilter {

    /**
     * The logger name is shared with HeaderOnlyLogger, so one logger setting controls both.
     */
    public StreamLogger() {
        super(Logger.getLogger(HeaderOnlyLogger.LOGGER_NAME));
    }
}

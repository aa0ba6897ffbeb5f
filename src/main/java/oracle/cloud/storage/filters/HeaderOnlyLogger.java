/*
 * Logs each HTTP exchange in two log records as a Jersey client filter. The first is written
 * before the request is passed down the chain: the method, the ASCII form of the URI, then every
 * header value. The second is written after the next handler returns: the status code, then every
 * response header. Request lines start with "> " and response lines with "< ".
 */
package oracle.cloud.storage.filters;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Logs the request line, the status line and the headers of each exchange, but no body, to the
 * "oracle.cloud.storage.filters" logger.
 */
public class HeaderOnlyLogger extends ClientFilter {

    /**
     * Package-visible so that StreamLogger uses the same logger name; changing it moves the output
     * of both filters.
     */
    static final String LOGGER_NAME = "oracle.cloud.storage.filters";
    private static final Logger logger = Logger.getLogger(LOGGER_NAME);

    @Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
        StringBuilder b = new StringBuilder("> ").append(request.getMethod()).append(' ')
                .append(request.getURI().toASCIIString()).append('\n');
        // A header with several values yields one line per value, e.g. two Accept values give two
        // "> Accept: ..." lines.
        for (Map.Entry<String, List<Object>> header : request.getHeaders().entrySet()) {
            for (Object value : header.getValue()) {
                b.append("> ").append(header.getKey()).append(": ")
                        .append(ClientRequest.getHeaderValue(value)).append('\n');
            }
        }
        // Written before sending, so the request is recorded even if the next handler throws.
        logger.info(b.toString());

        // Only status and headers are read from the response, so its entity stream is left unread
        // for the caller.
        ClientResponse response = getNext().handle(request);

        b = new StringBuilder("< ").append(response.getStatus()).append('\n');
        for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
            for (String value : header.getValue()) {
                b.append("< ").append(header.getKey()).append(": ").append(value).append('\n');
            }
        }
        logger.info(b.toString());
        return response;
    }
}

/*
 * Gets a storage token by sending a GET to the service URL plus auth/v1.0 with the service name,
 * username and password in request headers. It then adds a TokenAuthFilter, holding the token,
 * this provider, the client and the config, to the Jersey client. authenticate does this once.
 * reauthenticate may first reload the username and password through a reflectively loaded
 * StorageHelper, then repeats the exchange and also puts the new token on the request being
 * retried. Both throw SystemException carrying the status name and the response body when the
 * status is not OK.
 */
package oracle.cloud.storage.internal;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.UriBuilder;

import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.exception.SystemException;
import oracle.cloud.storage.javaservice.StorageHelper;
import oracle.cloud.storage.nls.ClientMessage;
import oracle.cloud.storage.spi.CloudStorageAuthenticationProvider;
import oracle.cloud.storage.spi.CloudStorageReAuthenticationProvider;

/**
 * Default CloudStorageAuthenticationProvider implementation, all the REST operations
 * against Storage requires a token, the very first step is to authentication and
 * obtain token from Storage authentication service, the token is populated
 * in TokenAuthFilter so that all requests can be filtered by TokenAuthFilter.
 */
public class TokenAuthenticationProvider implements CloudStorageAuthenticationProvider,
                                           CloudStorageReAuthenticationProvider {
    private static final String AUTH_HEADER = "X-Auth-Token";
    private static final String PASSWORD_HEADER = "X-Storage-Pass";
    private static final String USER_HEADER = "X-Storage-User";
    private static final String API_VERSION = "v1.0";
    public static final Logger logger = Logger.getLogger("oracle.cloud.storage.internal");
    /**
     * Adds the segments "auth" and then the API version to the service URL's external form, so a
     * URL ending in /storage becomes .../storage/auth/v1.0.
     */
    private UriBuilder getAuthUrl(URL serviceUrl) {
        return UriBuilder.fromPath(serviceUrl.toExternalForm()).
               path("auth").
               path(API_VERSION);
    }

    @Override
    public final void authenticate(Client client, CloudStorageConfig config) {
        WebResource resource = client.resource(getAuthUrl(config.getServiceUrl()).build());  
        // The user header joins the service name and the username with a colon; the char[]
        // password is turned into a String only to set the header.
        WebResource.Builder builder = resource.accept("*/*").
                           header(USER_HEADER, config.getServiceName() + ":" + config.getUsername()).
                           header(PASSWORD_HEADER, new String(config.getPassword()));
        ClientResponse response = builder.get(ClientResponse.class);
        // Only 200 OK counts as success; every other status, including other 2xx codes, goes to
        // the error branch.
        if (response.getClientResponseStatus() == ClientResponse.Status.OK) {
            String token = response.getHeaders().getFirst(AUTH_HEADER);
            // Only the token header is needed, so the response is closed once the header has been
            // read.
            response.close();
            // Adding the filter to the shared client makes later requests through this client go
            // through it.
            client.addFilter(new TokenAuthFilter(token, this, client, config));
        } else {
            // The response body becomes the detail text of the thrown SystemException.
            String message = response.getEntity(String.class);
            throw new SystemException(ClientMessage.systemError(response.getClientResponseStatus().name(), message));
        }
    }

    @Override
    public final void reauthenticate(Client client, CloudStorageConfig config, ClientRequest cr) {
        // helper stays null if the implementation class cannot be loaded or created, and the
        // credential refresh below is then skipped.
        StorageHelper helper = null;
        Class<?> clz = null;
        try {
            /**
             * Using reflection to instantiate StorageHelperImpl, as the
             * implementation class may not be present.
             */
            clz = Class.forName("oracle.cloud.storage.javaservice.StorageHelperImpl");
            helper = (StorageHelper)clz.newInstance();
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            //This can be really a ClassNotFoundException
            logger.log(Level.FINEST, "Association StorageHelper impl class missing. Hence not considering association for reauthentication logic.");
        }

        String serviceName = config.getServiceName();
        // The config passed in is changed in place: creds[0] becomes the username and creds[1] the
        // password. If the helper throws, a WARNING is logged and the old credentials are sent.
        if (helper != null && helper.isServiceAssociated(serviceName)) {
            try {
                Object[] creds = helper.getCredentials(serviceName);
                config.setUsername((String)creds[0]).
                         setPassword((char[])creds[1]);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Unable to reauthenticate", e);
            }
        }

        WebResource resource = client.resource(getAuthUrl(config.getServiceUrl()).build());  

        WebResource.Builder builder = resource.accept("*/*").
                           header(USER_HEADER, config.getServiceName() + ":" + config.getUsername()).
                           header(PASSWORD_HEADER, new String(config.getPassword()));
        ClientResponse response = builder.get(ClientResponse.class);
        if (response.getClientResponseStatus() == ClientResponse.Status.OK) {
            String token = response.getHeaders().getFirst(AUTH_HEADER);
            response.close();

            // The old token header is removed before the new one is added, so the retried request
            // carries only the fresh token.
            if (cr.getHeaders().containsKey("X-Auth-Token")) {
                cr.getHeaders().remove("X-Auth-Token");
            }

            cr.getHeaders().add("X-Auth-Token", token);

            // A filter with the new token is also added to the client, so requests after this one
            // use the new token.
            client.addFilter(new TokenAuthFilter(token, this, client, config));
        } else {
            String message = response.getEntity(String.class);
            throw new SystemException(ClientMessage.systemError(response.getClientResponseStatus().name(), message));
        }
    }
}

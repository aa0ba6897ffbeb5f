/*
 * Stand-in for the StorageHelperImpl that the application host supplies, which associates storage
 * services with a Java service. It is on the class path of the tests and the example only; the
 * library itself leaves it to the host. It reads one properties file per associated service,
 * "<service name>.properties", from the folder that the system property
 * oracle.cloud.storage.association.properties.dir names (DEFAULT_ASSOCIATION_PROPERTIES_LOCATION
 * otherwise): a service with no file is not associated. The credentials are the file's
 * cloud.storage.user and cloud.storage.password. It keeps no key store, so no service has a key
 * pair.
 */
package oracle.cloud.storage.javaservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.KeyPair;
import java.util.Properties;

public class StorageHelperImpl implements StorageHelper {

    private File getAssociationFile(String serviceName) {
        String dir = System.getProperty(ASSOCIATION_PROPERTIES_LOCATION, DEFAULT_ASSOCIATION_PROPERTIES_LOCATION);
        return new File(dir, serviceName + ".properties");
    }

    @Override
    public boolean isServiceAssociated(String serviceName) {
        return serviceName != null && getAssociationFile(serviceName).isFile();
    }

    @Override
    public Properties getStorageProperties(String serviceName) throws IOException {
        if (!isServiceAssociated(serviceName)) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(getAssociationFile(serviceName))) {
            props.load(in);
        }
        return props;
    }

    @Override
    public Object[] getCredentials(String serviceName) {
        try {
            Properties props = getStorageProperties(serviceName);
            if (props == null) {
                throw new IllegalArgumentException("service " + serviceName + " is not associated");
            }
            return new Object[] {props.getProperty(USER_PROPERTY_NAME),
                    props.getProperty(PASSWORD_PROPERTY_NAME, "").toCharArray()};
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public KeyPair getKeyPair(String serviceName) {
        return null;
    }
}

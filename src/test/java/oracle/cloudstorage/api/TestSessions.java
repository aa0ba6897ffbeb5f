package oracle.cloudstorage.api;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import oracle.cloud.storage.TestSettings;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.cipher.RSAEnvelopeCipher;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IPutContainerReply;
import oracle.cloudstorage.api.session.SessionBuilder;

/**
 * Sessions against the service of {@link TestSettings}, and the checks the session tests share.
 */
public final class TestSessions {

	private TestSessions() {
	}

	/**
	 * @return an authenticated session whose RSA envelope cipher has the keys, none for null;
	 *         kept alive on 401 if asked
	 */
	public static ISession open(KeyPair keys, boolean keepAlive) throws Exception {
		ISession session = new SessionBuilder().cipher(new RSAEnvelopeCipher()).cipherKeys(keys).session();
		IAuthRequestBuilder.KeepAlive auth = session.auth();
		// Without keep-alive the request goes straight to the URL step, and a 401 comes back as
		// the reply.
		IAuthRequestBuilder.Url url = keepAlive ? auth.keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED)) : auth;
		// The limit of 2 splits only at the first hyphen: "Storage-a-b" gives "Storage" and "a-b".
		// A name without a hyphen throws here.
		String[] service = TestSettings.serviceName().split("-", 2);
		IAuthReply reply = url.url(TestSettings.url()).user(service[0], service[1], TestSettings.user())
				.password(TestSettings.password()).send();
		assertTrue(reply.toString(), reply.isSuccessful());
		return session;
	}

	/**
	 * @return the name of a new container
	 */
	public static String container(ISession session, String prefix) throws Exception {
		String container = TestSettings.unique(prefix);
		IPutContainerReply reply = session.put().container(container).send();
		assertTrue(reply.toString(), reply.isSuccessful());
		return container;
	}

	/**
	 * @return the data of an object, as the session's get gives it
	 */
	public static byte[] get(ISession session, String container, String object) throws Exception {
		try (IGetObjectReply reply = session.get().container(container).object(object).send()) {
			assertTrue(reply.toString(), reply.isSuccessful());
			return reply.getData().readAllBytes();
		}
	}

	/**
	 * @return the names in a container that exists, in the service's order
	 */
	public static List<String> list(ISession session, String container) throws Exception {
		// A plain GET on the container lists its names as text, one per line.
		URL url = new URL(session.getUrl() + "/v1/" + session.getAccountId() + "/" + container);
		HttpURLConnection connection;
		int attempt = 0;
		// Only after the first 401 does it re-authenticate and repeat. A second 401, or a failed
		// re-authentication, leaves the 401 for the assertion below.
		do {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("X-Auth-Token", session.getToken());
		} while (connection.getResponseCode() == 401 && attempt++ == 0 && session.reauthenticate(401));
		// Any 2xx passes, since an empty container may list with 204.
		assertTrue(container + ": " + connection.getResponseCode(), connection.getResponseCode() / 100 == 2);
		List<String> names = new ArrayList<String>();
		try (InputStream in = connection.getInputStream()) {
			// An empty body splits into one empty name, which is dropped.
			for (String name : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
				if (!name.isEmpty())
					names.add(name);
		}
		return names;
	}

	public static byte[] random(int length) {
		byte[] data = new byte[length];
		// Seeded with the length, so equal lengths give equal bytes in every run.
		new Random(length).nextBytes(data);
		return data;
	}
}

/*
 * Tests ISession against the live service: creating a container, putting and getting a plain
 * object, re-authentication after the service's tokens are flushed, and how a failed put reports.
 * The shared session is opened once with re-authentication on 401; the re-authentication and
 * failure tests open their own, so each starts from a known token.
 */
package oracle.cloudstorage.api.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import oracle.cloud.storage.TestSettings;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.TestSessions;
import oracle.cloudstorage.api.cipher.CryptoUtils;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IPutContainerReply;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.retry.RetryException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {

	private static final byte[] DATA = "an object sent through a session".getBytes(StandardCharsets.UTF_8);

	private static ISession session;

	@BeforeClass
	public static void open() throws Exception {
		session = TestSessions.open(CryptoUtils.createRSAKeyPair(), true);
	}

	/**
	 * Always writes the object o without encryption; the flag decides whether the put sends
	 * Expect: 100-continue before its body.
	 */
	private static IPutObjectReply put(ISession session, String container, boolean expect100Continue)
			throws Exception {
		return session.put().container(container).object("o").encrypt(false)
				.enableExpect100Continue(expect100Continue).data(new ByteArrayInputStream(DATA)).send();
	}

	@Test
	public void putOfAContainerCreatesIt() throws Exception {
		String container = TestSettings.unique("session-container");
		// The account is given explicitly as the service name, and the new container must list as
		// empty.
		IPutContainerReply reply = session.put().account(TestSettings.serviceName()).container(container).send();
		assertEquals(Status.CREATED, reply.getStatus());
		assertEquals(Collections.emptyList(), TestSessions.list(session, container));
	}

	@Test
	public void putsAndGetsAPlainObject() throws Exception {
		String container = TestSessions.container(session, "session-plain");
		assertEquals(Status.CREATED, put(session, container, true).getStatus());
		// An empty extra header map adds nothing, and an unencrypted object carries no envelope
		// key.
		try (IGetObjectReply reply = session.get().header(new oracle.cloudstorage.api.header.Map())
				.container(container).object("o").send()) {
			assertEquals(Status.OK, reply.getStatus());
			assertNull(Header.envelopeKey1.get(reply));
			assertArrayEquals(DATA, reply.getData().readAllBytes());
		}
	}

	@Test
	public void reauthenticatesAfter401OnlyWhenKeptAlive() throws Exception {
		// Null keys give sessions without cipher keys; only the first re-authenticates on 401.
		ISession kept = TestSessions.open(null, true);
		ISession notKept = TestSessions.open(null, false);
		String container = TestSessions.container(kept, "session-reauth");
		String token = kept.getToken();
		TestSettings.forgetTokens();
		// rejected before its body, with Expect: 100-continue
		assertEquals(Status.CREATED, put(kept, container, true).getStatus());
		// The put succeeded only through a renewal, so the session holds a new token.
		assertNotEquals(token, kept.getToken());
		TestSettings.forgetTokens();
		// A get after another flush must also be renewed by the kept-alive session.
		assertArrayEquals(DATA, TestSessions.get(kept, container, "o"));

		TestSettings.forgetTokens();
		try (IGetObjectReply reply = notKept.get().container(container).object("o").send()) {
			// The session that is not kept alive gets the 401 itself and no data stream.
			assertEquals(Status.UNAUTHORIZED, reply.getStatus());
			assertNull(reply.getData());
		}
	}

	@Test
	public void failedPutGivesItsStatusAndMessage() throws Exception {
		// a fresh token: a put that sends its body at once is not re-authenticated after a 401
		ISession session = TestSessions.open(null, true);
		String missing = TestSettings.unique("session-missing");
		// Without Expect the body goes out at once, and the missing container comes back as 404
		// with its message.
		IPutObjectReply reply = put(session, missing, false);
		assertEquals(Status.NOT_FOUND, reply.getStatus());
		assertTrue(reply.getMessage(), reply.getMessage().contains("Not Found"));

		// With Expect the service rejects the put before its body; HttpURLConnection then throws
		// ProtocolException with the message Server rejected operation, which reaches the caller
		// wrapped in RetryException.
		RetryException e = assertThrows(RetryException.class, () -> put(session, missing, true));
		assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ProtocolException);
		assertEquals("Server rejected operation", e.getCause().getMessage());
	}
}

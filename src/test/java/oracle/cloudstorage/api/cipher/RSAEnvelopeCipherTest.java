/*
 * Tests RSAEnvelopeCipher with key pairs from CryptoUtils. Encrypt adds the two wrapped keys to a
 * header Map, each split across two headers, and returns a digesting stream of the initialization
 * vector followed by the ciphertext; decrypt reads the same headers to undo it. Other tests
 * recompute the HMAC digest over the ciphertext independently, rewrap the keys for a new pair with
 * rotate, and check the report rotate gives when headers are missing.
 */
package oracle.cloudstorage.api.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;

import org.junit.Test;

public class RSAEnvelopeCipherTest {

	/**
	 * 27 bytes, which padding takes to 32 bytes of ciphertext; with the 16-byte initialization
	 * vector the stream is 48 bytes long.
	 */
	private static final byte[] PLAIN = "the contents of an envelope".getBytes(StandardCharsets.UTF_8);

	private static RSAEnvelopeCipher cipher(KeyPair keys) {
		RSAEnvelopeCipher cipher = new RSAEnvelopeCipher();
		cipher.setKeyPair(keys);
		return cipher;
	}

	private static byte[] encrypt(RSAEnvelopeCipher cipher, Map headers) throws Exception {
		return cipher.encrypt(headers, new ByteArrayInputStream(PLAIN)).readAllBytes();
	}

	private static byte[] decrypt(RSAEnvelopeCipher cipher, Map headers, byte[] encrypted) throws Exception {
		return cipher.decrypt(headers, new ByteArrayInputStream(encrypted)).readAllBytes();
	}

	@Test
	public void encryptWritesTheEnvelopeHeadersThatDecryptReads() throws Exception {
		RSAEnvelopeCipher cipher = cipher(CryptoUtils.createRSAKeyPair());
		Map headers = new Map();
		byte[] encrypted = encrypt(cipher, headers);
		// An empty map gains exactly the four key headers; the two halves of each wrapped key are
		// joined again before unwrapping, as the digest test does.
		assertEquals(4, headers.size());
		for (Header header : new Header[] {Header.envelopeKey1, Header.envelopeKey2, Header.digestKey1, Header.digestKey2})
			assertEquals(header.toString(), 256, header.get(headers).length());
		// the initialization vector, then the padded ciphertext
		assertEquals(16 + 32, encrypted.length);
		assertArrayEquals(PLAIN, decrypt(cipher, headers, encrypted));
	}

	@Test
	public void digestIsOfTheCiphertextHoweverOftenItsEndIsRead() throws Exception {
		KeyPair keys = CryptoUtils.createRSAKeyPair();
		Map headers = new Map();
		CryptoUtils.DigestInputStream in = cipher(keys).encrypt(headers, new ByteArrayInputStream(PLAIN));
		byte[] encrypted = in.readAllBytes();
		// A second read at the end must return -1 and leave the digest as it was when the end was
		// first reached.
		assertEquals(-1, in.read());

		byte[] digestKey = CryptoUtils.decrypt(Header.digestKey1.get(headers) + Header.digestKey2.get(headers),
				keys.getPrivate());
		Mac mac = Mac.getInstance(CryptoUtils.HMAC);
		mac.init(new SecretKeySpec(digestKey, CryptoUtils.HMAC));
		// The first 16 bytes, the initialization vector, are skipped: the digest covers only the
		// ciphertext.
		mac.update(encrypted, 16, encrypted.length - 16);
		assertArrayEquals(mac.doFinal(), in.getDigest());
	}

	@Test
	public void rotateHandsTheObjectToTheNewPair() throws Exception {
		KeyPair old = CryptoUtils.createRSAKeyPair();
		RSAEnvelopeCipher oldCipher = cipher(old);
		Map headers = new Map();
		byte[] encrypted = encrypt(oldCipher, headers);
		RSAEnvelopeCipher newCipher = cipher(CryptoUtils.createRSAKeyPair());

		// A null result means success; the headers now hold keys wrapped for the new pair while
		// the stored bytes stay the same.
		assertNull(newCipher.rotate(headers, old.getPrivate()));
		assertArrayEquals(PLAIN, decrypt(newCipher, headers, encrypted));
		// The old pair can no longer open the rewrapped headers.
		assertThrows(IllegalArgumentException.class, () -> decrypt(oldCipher, headers, encrypted));
	}

	@Test
	public void rotateReportsMissingKeysInsteadOfThrowing() throws Exception {
		KeyPair keys = CryptoUtils.createRSAKeyPair();
		Map headers = new Map();
		// Only one of the four key headers is present.
		headers.put(Header.envelopeKey1.provide("00"));
		// The three absent headers are named in the order envelope key 2, digest key 1, digest key
		// 2.
		assertEquals("Original metadata is missing encryption key(s): X-Object-Meta-EnvelopeKey2, "
				+ "X-Object-Meta-DigestKey1, X-Object-Meta-DigestKey2.", cipher(keys).rotate(headers, keys.getPrivate()));
		// The map is left as it was, with its one header.
		assertEquals(1, headers.size());
	}
}

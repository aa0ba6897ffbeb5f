package oracle.cloudstorage.api.session;

import java.security.KeyPair;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.cipher.ICipher;

/**
 * Builds a session: {@code new SessionBuilder().cipher(c).cipherKeys(k).session()}, then
 * {@code session.auth()...send()} before any other request.
 */
public class SessionBuilder {

	private ICipher cipher;
	private KeyPair keyPair;

	/**
	 * @param cipher
	 *            encrypts the data of every put that does not call {@code encrypt(false)}, and
	 *            decrypts the data of gets that carry its headers
	 */
	public SessionBuilder cipher(ICipher cipher) {
		this.cipher = cipher;
		return this;
	}

	/**
	 * @param keyPair
	 *            the keys that the cipher encrypts with
	 */
	public SessionBuilder cipherKeys(KeyPair keyPair) {
		this.keyPair = keyPair;
		return this;
	}

	public ISession session() {
		// Keys are passed on only when given, so setting keys requires that a cipher was set as
		// well.
		if (keyPair != null)
			cipher.setKeyPair(keyPair);
		// A null cipher makes a session that puts and gets data as it is, with encryption and
		// decryption skipped.
		return new Session(cipher);
	}
}

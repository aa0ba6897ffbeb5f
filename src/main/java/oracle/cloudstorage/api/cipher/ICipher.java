/*
 * Contract for a content cipher: encrypt writes key headers and returns a stream whose digest
 * appears after draining, decrypt reads those headers back, and rotate rewraps the stored keys.
 */
package oracle.cloudstorage.api.cipher;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.IHeaderReader;
import oracle.cloudstorage.api.header.IHeaderWriter;

public interface ICipher {
	Header[] getRequiredHeaders();
	void setKeyPair(KeyPair keyPair);
	KeyPair getKeyPair();
	void validate();
	CryptoUtils.DigestInputStream encrypt(IHeaderWriter headers, InputStream unencrypted);
	InputStream decrypt(IHeaderReader headers, InputStream encrypted);
	String rotate(IHeaderWriter headers, PrivateKey decryptionKey);
}

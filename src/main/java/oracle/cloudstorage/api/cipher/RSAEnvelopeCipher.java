package oracle.cloudstorage.api.cipher;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.IHeaderReader;
import oracle.cloudstorage.api.header.IHeaderWriter;
import oracle.cloudstorage.text.Marker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The entire data payload is encrypted using an AES key using the CBC mode. The actual data payload is
 * preceded by a 16 byte unencrypted initialization vector.
 * 
 * Once the data is encrypted, we also create an HMAC of the cipher text using our HMAC key. The HMAC is not
 * part of the payload; on decryption it is read from the "digest" header. The two keys are encrypted using
 * the RSA key.
 * 
 * The two encrypted keys are stored hex encoded in the headers, each split into two parts:
 * 
 * o "envelopeKey1"/"envelopeKey2" -> RSA encrypted AES key for the encryption of the actual payload.
 * "digestKey1"/"digestKey2" -> RSA encrypted HMAC key.
 *
 */
public class RSAEnvelopeCipher implements ICipher {
    
    /////////////////////////////////////////////////////////////////////////////////
    //  Class Variables
    /////////////////////////////////////////////////////////////////////////////////

    private static final Logger logger = LoggerFactory.getLogger(RSAEnvelopeCipher.class);

    /**
     * Checked by rotate. The digest header is not listed; decrypt treats it as optional.
     */
    private static final Header[] HEADERS = new Header [] {
        Header.envelopeKey1,
        Header.envelopeKey2,
        Header.digestKey1,
        Header.digestKey2
    };

    /////////////////////////////////////////////////////////////////////////////////
    //  Instance Variables
    /////////////////////////////////////////////////////////////////////////////////

    private KeyPair keyPair = null;

    /////////////////////////////////////////////////////////////////////////////////
    //  Public Methods
    /////////////////////////////////////////////////////////////////////////////////
    
    /* (non-Javadoc)
	 * @see oracle.cloudstorage.api.cipher.ICipher#setKeyPair(java.security.KeyPair)
	 */
    @Override
	public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
        validateKeyPair();
    }

    /* (non-Javadoc)
	 * @see oracle.cloudstorage.api.cipher.ICipher#getKeyPair()
	 */
    @Override
	public KeyPair getKeyPair() {
        return keyPair;
    }

    /* (non-Javadoc)
	 * @see oracle.cloudstorage.api.cipher.ICipher#validate()
	 */
    @Override
	public void validate() {
        validateKeyPair();
    }

    /* (non-Javadoc)
	 * @see oracle.cloudstorage.api.cipher.ICipher#getRequiredHeaders()
	 */
    @Override
	public Header [] getRequiredHeaders() {
		return HEADERS;
	}

	/////////////////////////////////////////////////////////////////////////////////
    //  Protected Methods
    /////////////////////////////////////////////////////////////////////////////////

    protected void validateKeyPair() {
        KeyPair keyPair = getKeyPair();
        if (keyPair == null)
            throw new IllegalArgumentException("Attempt to encrypt with null key pair");
        PublicKey publicKey = keyPair.getPublic();
        if (publicKey == null)
            throw new IllegalArgumentException("Attempt to encrypt with null public key");
        String publicAlgorithm = publicKey.getAlgorithm();
        if (!CryptoUtils.RSA.equals(publicAlgorithm))
            throw new IllegalArgumentException("Attempt to encrypt with " + publicAlgorithm + " public key, expected " + CryptoUtils.RSA);
        PrivateKey privateKey = keyPair.getPrivate();
        if (privateKey == null)
            throw new IllegalArgumentException("Attempt to encrypt with null private key");
        String privateAlgorithm = privateKey.getAlgorithm();
        if (!CryptoUtils.RSA.equals(privateAlgorithm))
            throw new IllegalArgumentException("Attempt to encrypt with " + privateAlgorithm + " private key, expected " + CryptoUtils.RSA);
    }

    /////////////////////////////////////////////////////////////////////////////////
    //  ICipher methods
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Re-encrypt envelope keys by decrypting with old private key and re-encrypting
     * with the new public key.
     */
    public String rotate(IHeaderWriter headers, PrivateKey decryptionKey) {
        // Validate cipher
        KeyPair keyPair = getKeyPair();
        // Missing configuration is reported as a message, not an exception, like missing headers
        // below.
        if (keyPair==null) return "No KeyPair for re-encryption";

        // Check for encryption headers
        StringBuilder missing = new StringBuilder();
        for (Header header : getRequiredHeaders()) {
        	String value = headers.getHeader(header);
        	// A blank or whitespace-only value counts as missing.
        	if (value==null || value.trim().isEmpty()) missing.append(header).append(", ");
        }
        if (missing.length()>0) { 
        	// Drops the trailing ", " left by the loop.
        	missing.setLength(missing.length()-2);
        	return "Original metadata is missing encryption key(s): " + missing + ".";
        }

        try {
            // Decrypt the envelope keys with old private key to get AES SecretKey
        	String envelopeKey1 = headers.getHeader(Header.envelopeKey1);
        	String envelopeKey2 = headers.getHeader(Header.envelopeKey2);
        	String digestKey1   = headers.getHeader(Header.digestKey1);
        	String digestKey2   = headers.getHeader(Header.digestKey2);
    
        	// Envelope key
        	String oldEnvelopeKey = envelopeKey1 + envelopeKey2;
            // The two halves must rejoin to the full 512-char hex RSA ciphertext before
            // unwrapping.
            SecretKey aes         = new SecretKeySpec(CryptoUtils.decrypt(oldEnvelopeKey, decryptionKey), "AES");

            // Encrypt SecretKey with new public key
            String envelopeKey  = CryptoUtils.encrypt(aes.getEncoded(), keyPair.getPublic());
            // Assumes a 2048-bit key: 256 bytes gives 512 hex chars, split 256/256. A shorter
            // ciphertext makes substring throw StringIndexOutOfBoundsException.
            envelopeKey1        = envelopeKey.substring(0, 256);
            envelopeKey2        = envelopeKey.substring(256, 512);

            // HMAC key
            String oldDigestKey = digestKey1 + digestKey2;
            SecretKey hmac = new SecretKeySpec(CryptoUtils.decrypt(oldDigestKey, decryptionKey), "HMACSHA256");

            // Encrypt HMAC
            String hmacKey      = CryptoUtils.encrypt(hmac.getEncoded(), keyPair.getPublic());
            digestKey1          = hmacKey.substring(0, 256);
            digestKey2          = hmacKey.substring(256, 512);
              
            // Replace existing headers
            headers.clearHeaders();
            // Only the four re-wrapped key headers are written here. The payload and any digest
            // header are not touched, because the AES and HMAC keys themselves stay the same.
            headers.setHeader(Header.envelopeKey1.provide(envelopeKey1));
            headers.setHeader(Header.envelopeKey2.provide(envelopeKey2));
            headers.setHeader(Header.digestKey1.provide(digestKey1));
            headers.setHeader(Header.digestKey2.provide(digestKey2));
            return null;
        } catch (GeneralSecurityException e) {
            // Any failure to unwrap with the old key, such as a wrong private key, surfaces here
            // as unchecked.
            throw new IllegalArgumentException("Unable to rotate cipher keys.", e);
        }
    }
    
    /**
     * Encrypt the input stream, setting the encrypted envelope key and
     * digest key headers.
     * 
     * @see oracle.cloudstorage.api.cipher.CryptoUtils.DigestInputStream
     */
    public CryptoUtils.DigestInputStream encrypt(IHeaderWriter headers, InputStream unencrypted) {
        // Validate cipher
        KeyPair keyPair = getKeyPair();
        // No key pair means the data is stored in plain form. The stream emits no IV and getDigest
        // stays null.
        if (keyPair == null) {
            logger.debug(Marker.cipher.and(Marker.put), "No {} provided, skipping encryption.", KeyPair.class);
            return new CryptoUtils.DigestInputStream(unencrypted, null, null);
        }

        try {
            // Generate keys
            SecretKey aes = CryptoUtils.createAESKey();
            String envelopeKey  = CryptoUtils.encrypt(aes.getEncoded(), keyPair.getPublic());
            // Same 512-char split as in rotate.
            String envelopeKey1 = envelopeKey.substring(0, 256);
            String envelopeKey2 = envelopeKey.substring(256, 512);

            SecretKey hmac = CryptoUtils.createHMACKey();
            String hmacKey      = CryptoUtils.encrypt(hmac.getEncoded(), keyPair.getPublic());
            String digestKey1   = hmacKey.substring(0, 256);
            String digestKey2   = hmacKey.substring(256, 512);
              
            // Set encryption headers
            headers.setHeader(Header.envelopeKey1.provide(envelopeKey1));
            headers.setHeader(Header.envelopeKey2.provide(envelopeKey2));
            headers.setHeader(Header.digestKey1.provide(digestKey1));
            headers.setHeader(Header.digestKey2.provide(digestKey2));

            // Return encrypted stream
            CryptoUtils.DigestInputStream encrypted = CryptoUtils.createEncryptionFilter(unencrypted, aes, hmac);
            // The digest header is not set here. It exists only after the returned stream has been
            // read to the end and getDigest is called.
            logger.debug(Marker.cipher.and(Marker.put), "Encryption complete."); 
            return encrypted;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to encrypt", e);
        }
    }
    
    /**
     * Decrypt the input stream using the AES key and HMAC key obtained from the
     * envelope key, digest key and digest headers.
     * 
     */
    public InputStream decrypt(IHeaderReader headers, InputStream encrypted) {
        // Check encryption headers - if none assume unencrypted data       
        String envelopeKey1 = headers.getHeader(Header.envelopeKey1);
        // Only envelopeKey1 decides whether the content counts as encrypted.
        if(envelopeKey1 == null) {
            logger.debug(Marker.cipher.and(Marker.get), "No encryption headers found, skipping decryption.");
            return encrypted;
        }
        
        // Check for configured keys
        KeyPair keyPair = getKeyPair();
        if (keyPair == null) {
            // The caller gets the stored bytes unchanged, IV prefix and ciphertext included.
            logger.warn(Marker.cipher.and(Marker.get), "Encryped data found, but no keys provided on Session for decryption.");
            return encrypted;
        }
          
        try {
            // Decrypt keys
            String envelopeKey2 = headers.getHeader(Header.envelopeKey2);
            String envelopeKey  = envelopeKey1 + envelopeKey2;

            String digestKey1   = headers.getHeader(Header.digestKey1);
            String digestKey2   = headers.getHeader(Header.digestKey2);
            String digestKey    = digestKey1 + digestKey2;

            // May be null, in which case the HMAC is computed but not checked.
            String digest       = headers.getHeader(Header.digest);

            // Return decrypted stream
            InputStream decrypted = CryptoUtils.decrypt(envelopeKey, digestKey, digest, encrypted, keyPair);
            logger.debug(Marker.cipher.and(Marker.get), "Decryption complete.");  
            return decrypted;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to decrypt", e);
        }
    }
}

/*
 * Supplies the AES, RSA and HMAC-SHA256 primitives for envelope encryption of streamed content:
 * key generation, hex-string encryption of small values, and stream filters. On the encrypting
 * side, plaintext flows through a CipherInputStream into a DigestInputStream, which emits the
 * random IV in clear and then the ciphertext, computing an HMAC over the ciphertext only. On the
 * decrypting side, the RSA-wrapped hex keys are unwrapped first. Then createDecryptionFilter
 * consumes the IV, feeds the remaining bytes through a MAC-updating adapter into a
 * CipherInputStream, and compares digests at end of stream. The hex helpers are the shared string
 * encoding for every string input and output.
 */
package oracle.cloudstorage.api.cipher;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.cloudstorage.io.IO;

public class CryptoUtils {
    public static final String AES = "AES";
    
    public static final String RSA = "RSA";

    public static final String HMAC = "HMACSHA256";
    
    public static final String AES_CIPHER = "AES/CBC/PKCS5Padding";
    
    public static final String RSAWithPadding = "RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING";
    
    /**
     * Key length in bits for createAESKey; the AES block stays 16 bytes, so every IV here is 16
     * bytes, or 32 hex characters.
     */
    public static final int AES_KEYSIZE = 128;
    
    /**
     * A 2048-bit modulus makes each OAEP ciphertext 256 bytes, so the RSA encrypt returns 512 hex
     * characters, which RSAEnvelopeCipher splits into two 256-character headers.
     */
    public static final int RSA_KEYSIZE = 2048;

    // Key creation methods
    public static SecretKey createAESKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance(AES);
        keyGen.init(AES_KEYSIZE);
        return keyGen.generateKey();
    }

    public static KeyPair createRSAKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RSA);
        keyGen.initialize(RSA_KEYSIZE);
        return keyGen.generateKeyPair();
    }

    /**
     * No init call is made, so the key length is the provider's default for this algorithm.
     */
    public static SecretKey createHMACKey() throws NoSuchAlgorithmException {    	
		KeyGenerator keyGen = KeyGenerator.getInstance(HMAC);
		return keyGen.generateKey();
    }

    // Encryption methods
    public static String encrypt(byte[] value, PublicKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSAWithPadding);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(value);
        return byteArrayToHexString(encrypted);
    }

    /**
     * The result is the hex IV followed by the hex ciphertext, and decrypt(String, SecretKey)
     * depends on that layout; the fresh random IV makes equal inputs encrypt to different strings.
     */
    public static String encrypt(byte[] value, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_CIPHER);
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[cipher.getBlockSize()];
        random.nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value);
        return byteArrayToHexString(iv) + byteArrayToHexString(encrypted);
    }

    /**
     * Both hex keys must have been encrypted with the public half of keyPair; a null digest still
     * decrypts but accepts whatever content arrives.
     */
    public static InputStream decrypt(String envelopeKey, String digestKey, String digest, InputStream in, KeyPair keyPair) throws GeneralSecurityException {
        // decrypt the envelope and digest keys
        byte[] decryptedEnvelope = decrypt(envelopeKey, keyPair.getPrivate());
        byte[] decryptedDigest = decrypt(digestKey, keyPair.getPrivate());

        byte[] digestBytes = digest == null ? null : hexStringToByteArray(digest);

        // create the SecretKeys 
        SecretKey aes = new SecretKeySpec(decryptedEnvelope, AES);
        SecretKey hmac = new SecretKeySpec(decryptedDigest, HMAC);

        // create the decryption filter
        return createDecryptionFilter(in, aes, hmac, digestBytes);
    }

    public static byte[] decrypt(String encrypted, PrivateKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSAWithPadding);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(hexStringToByteArray(encrypted));
    }

    public static byte[] decrypt(String encrypted, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_CIPHER);
        // With a 16-byte block the first 32 hex characters are the IV and the remainder is
        // ciphertext; a string shorter than 32 characters makes substring throw.
        byte[] iv = hexStringToByteArray(encrypted.substring(0, cipher.getBlockSize()*2));
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(hexStringToByteArray(encrypted.substring(cipher.getBlockSize()*2)));
    }

    // Stream filter methods
    public static DigestInputStream createEncryptionFilter(InputStream in, SecretKey key, SecretKey hmac) throws GeneralSecurityException {

        // initialize the cipher
        Cipher cipher = Cipher.getInstance(AES_CIPHER);
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[cipher.getBlockSize()];
        random.nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // The IV is passed separately so DigestInputStream can emit it in clear ahead of the
        // ciphertext, the layout createDecryptionFilter reads back.
        CipherInputStream cin = new CipherInputStream(in, cipher);

        // initialize the digest stream
        Mac mac = Mac.getInstance(hmac.getAlgorithm());
        mac.init(hmac);
        // The MAC covers the ciphertext but not the IV, and getDigest stays null until the caller
        // has read this stream to its end.
        return new DigestInputStream(cin, iv, mac);
    }

    public static InputStream createDecryptionFilter(InputStream in, SecretKey key, SecretKey hmac, final byte[] digest) throws GeneralSecurityException {
        // initialize the cipher
        Cipher cipher = Cipher.getInstance(AES_CIPHER);
        // The IV is read from the raw stream before the MAC wrapper is attached, so the MAC sees
        // exactly the bytes the encrypting side digested.
        int len = cipher.getBlockSize();
        int off = 0;
        byte[] iv = new byte[len];
        try {
            int n;
        	// A read may return fewer bytes than asked, so the loop advances off and shrinks len
        	// until one read fills the rest; for example, 16 needed and reads of 10 then 6 end the
        	// loop.
        	while (((n = in.read(iv, off, len)) < len)) {
        		if (n == -1)
        			throw new EOFException("Encrypted content ends within its initialization vector");
        		off += n;
        		len -= n;
        	}
        } catch (IOException e) {
        	// The EOFException thrown above is caught here too, so a stream truncated inside its
        	// IV surfaces as an unchecked RuntimeException.
        	throw new RuntimeException(e);
        }
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

        // init mac 
        final Mac mac = Mac.getInstance(hmac.getAlgorithm());
        mac.init(hmac);

        // init hmac wrapper stream for check on read()
        InputStream hin = new InputStreamAdapter(in) {
        	public int read() throws IOException {
        		int n = super.read();
        		if (n == -1)
        			checkHMAC();
        		else
        			mac.update((byte)n);
        		return n;
        	}
        	public int read(byte[] b, int moff, int mlen) throws IOException {
        		int n = super.read(b, moff, mlen);
        		if (n == -1)
        			checkHMAC();
        		else
        			mac.update(b, moff, n);
        		return n;
        	}
        	// This runs when the underlying stream reports its end while CipherInputStream drains
        	// it, so a mismatch throws as the caller reaches the end of the decrypted data.
        	private void checkHMAC() {
        		byte d[] = mac.doFinal();
        		if (digest != null && !Arrays.equals(digest, d))
        			throw new IllegalStateException("HMAC digest does not match for decrypted content");
        	}
        };
        
		// return the cipher
		return new CipherInputStream(hin, cipher);
	}

    // Utility Methods
    public static String byteArrayToHexString(byte[] b) {
        // Each byte becomes exactly two upper-case hex digits; for example, {10, -1} masks to 10
        // and 255 and gives "0AFF".
        StringBuffer sb = new StringBuffer(b.length*2);
        for (int i=0 ; i<b.length ; i++) {
            int v = b[i] & 0xFF;
            if (v < 16)
                sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    public static byte[] hexStringToByteArray(String s) {
        // Each pair of characters becomes one byte, so "0AFF" gives {10, -1}; an odd trailing
        // character is dropped and non-hex pairs throw NumberFormatException.
        byte[] b = new byte[s.length() / 2];
        for (int i=0 ; i<b.length ; i++) {
            int index = i*2;
            int v = Integer.parseInt(s.substring(index, index+2), 16);
            b[i] = (byte)v;
        }
        return b;
    }
    
    /**
     * The returned text reports only the byte count copied out of encryptedData, never the bytes
     * themselves.
     */
    public static String encryptedToString(InputStream encryptedData) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		IO.read(encryptedData).into(baos);
		return "<" + baos.toByteArray().length + " bytes of encrypted data>";
    }
    
    
    // Custom Stream Implementations
    
    public static class DigestInputStream extends CryptoUtils.InputStreamAdapter {
    	private byte[] iv;
    	private Mac mac;
    	/**
    	 * done turns true once the whole IV has been served, and offset counts the IV bytes
    	 * already returned.
    	 */
    	private boolean done = false;
    	private int offset = 0;
    	
    	/**
    	 * The digest is set at the first end of stream seen after the IV, stays null before that,
    	 * and is never set in pass-through mode.
    	 */
    	byte[] digest;
    	
    	public DigestInputStream(InputStream in, byte[] iv, Mac mac) {
    		super(in);
    		this.iv = iv;
    		this.mac = mac;
    	}
    	
    	public int read() throws IOException {
    		// With no IV or MAC, the stream passes data through unchanged; this is the path
    		// RSAEnvelopeCipher takes when it has no key pair.
    		if (iv == null || mac == null) {
    			return super.read();
    		} else if (!done) {
    			byte b = iv[offset++];
    			if (offset == iv.length)
    				done = true;
    			return b & 0xFF;
    		} else {
        		int b = super.read();
        		if (b == -1) {
        			// the end may be read more than once; the digest is taken at the first
        			if (digest == null)
        				digest = mac.doFinal();
        		} else
        			mac.update((byte)b);
        		return b;
    		}
    	}
    	
		public int read(byte[] b, int off, int len) throws IOException {
			if (iv == null || mac == null) {
				return super.read(b, off, len);
			} else if (!done) {
				int remaining = iv.length - offset;
				// A bulk read never mixes IV and ciphertext: if the rest of the IV fits, only
				// those bytes return; for example, a 16-byte IV read with len 10 yields 10 bytes,
				// then the next call yields 6.
				if (remaining <= len) {
					System.arraycopy(iv, offset, b, off, remaining);
					done = true;
					return remaining;
				}
				System.arraycopy(iv, offset, b, off, len);
				offset += len;
    			return len;
			} else {
		   		int n = super.read(b, off, len);
		   		if (n == -1) {
		   			if (digest == null)
		   				digest = mac.doFinal();
		   		} else
		   			mac.update(b, off, n);
		   		return n;
			}
		}

		public byte[] getDigest() {
			return digest;
		}
    }
    

	/**
	 * Every call goes to the wrapped stream, and read(byte[]) routes through the three-argument
	 * read so that subclass overrides see all bulk reads.
	 */
	public static class InputStreamAdapter extends InputStream {
		private InputStream in;
		public InputStreamAdapter(InputStream in) {
			this.in = in;
		}
		public int available() throws IOException {
			return in.available();
		}

		public void close() throws IOException {
			in.close();
		}

		public synchronized void mark(int readlimit) {
			in.mark(readlimit);
		}

		public boolean markSupported() {
			return in.markSupported();
		}

		public int read() throws IOException {
			return in.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return in.read(b, off, len);
		}

		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		public synchronized void reset() throws IOException {
			in.reset();
		}

		public long skip(long n) throws IOException {
			return in.skip(n);
		}	
	}
}

/*
 * Generates AES, RSA and HMAC-SHA256 keys and does one-shot RSA-OAEP and AES-CBC encryption with
 * hex text results. It also builds streaming AES filters. The encryption filter emits a random IV
 * ahead of the ciphertext and computes an HMAC over the ciphertext only, which is available once
 * the stream is drained. The decryption filter first reads that IV back, then MACs the ciphertext
 * while decrypting it and compares the result with an expected digest at end of stream. Both
 * filters extend the delegating InputStreamAdapter.
 */
package oracle.cloud.storage.internal;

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
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import oracle.cloud.storage.exception.SystemException;

public class CryptoUtils {

	public static final String AES = "AES";
	public static final String RSA = "RSA";
	public static final String HMAC = "HMACSHA256";
	public static final String AES_CIPHER = "AES/CBC/PKCS5Padding";
	public static final String RSAWithPadding = "RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING";

	public static final int AES_KEYSIZE = 128;
	public static final int RSA_KEYSIZE = 2048;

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
	 * No size is set, so the generator's default key length for HMAC-SHA256 applies.
	 */
	public static SecretKey createHMACKey() throws NoSuchAlgorithmException {
		KeyGenerator keyGen = KeyGenerator.getInstance(HMAC);
		return keyGen.generateKey();
	}

	/**
	 * Returns the OAEP ciphertext as uppercase hex. With a 2048-bit key that is 256 bytes, or 512
	 * characters, and value may hold at most 214 bytes under SHA-1 OAEP.
	 */
	public static String encrypt(byte[] value, PublicKey key)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(RSAWithPadding);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(value);
		return byteArrayToHexString(encrypted);
	}

	/**
	 * A fresh random IV per call makes equal inputs encrypt differently. The result is hex(IV)
	 * followed by hex(ciphertext), and decrypt(String, SecretKey) splits the two apart again.
	 */
	public static String encrypt(byte[] value, SecretKey key)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(AES_CIPHER);
		// use secure random for initializing initial vector
		SecureRandom random = new SecureRandom();
		byte[] iv = new byte[cipher.getBlockSize()];
		random.nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(value);

		// the IV is prepended to the ciphertext
		return byteArrayToHexString(iv) + byteArrayToHexString(encrypted);
	}

	public static byte[] decrypt(String encrypted, PrivateKey key)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(RSAWithPadding);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(hexStringToByteArray(encrypted));
	}

	public static byte[] decrypt(String encrypted, SecretKey key)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(AES_CIPHER);
		// AES's 16-byte block means the first 32 hex characters are the IV. A string shorter than
		// that throws StringIndexOutOfBoundsException.
		byte[] iv = hexStringToByteArray(encrypted.substring(0,
				cipher.getBlockSize() * 2));
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return cipher.doFinal(hexStringToByteArray(encrypted
				.substring(cipher.getBlockSize() * 2)));
	}

	public static DigestInputStream createEncryptionFilter(InputStream in,
			SecretKey key, SecretKey hmac) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(AES_CIPHER);
		// use secure random for initializing initial vector
		SecureRandom random = new SecureRandom();
		final byte[] iv = new byte[cipher.getBlockSize()];
		random.nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		CipherInputStream cin = new CipherInputStream(in, cipher);
		final Mac mac = Mac.getInstance(hmac.getAlgorithm());
		mac.init(hmac);
		// The IV goes out in plain form before any ciphertext so a reader can recover it, and only
		// ciphertext bytes reach the MAC.
		return new DigestInputStream(cin) {
			private boolean done = false;
			private int offset = 0;
			byte[] digest;

			@Override
			public int read() throws IOException {
				if (!done) {
					byte b = iv[offset++];
					if (offset == iv.length) {
						done = true;
					}
					// Masking gives the IV byte as 0 to 255, which keeps -1 free to mean end of
					// stream.
					return b & 0xff;
				}
				int b = super.read();
				if (b == -1) {
					// the end may be read more than once; the digest is taken at the first
					if (digest == null) {
						digest = mac.doFinal();
					}
				} else {
					mac.update((byte) b);
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (!done) {
					int remaining = iv.length - offset;
					// A call never mixes IV and ciphertext. When len covers the rest of the IV,
					// only those bytes are returned: with 16 IV bytes and len 4096, the first call
					// returns 16.
					if (remaining <= len) {
						System.arraycopy(iv, offset, b, off, remaining);
						done = true;
						return remaining;
					} else {
						System.arraycopy(iv, offset, b, off, len);
						offset += len;
						return len;
					}
				}
				int n = super.read(b, off, len);
				if (n == -1) {
					if (digest == null) {
						digest = mac.doFinal();
					}
				} else {
					mac.update(b, off, n);
				}
				return n;
			}

			// Null until a read has reached end of stream, so callers must drain the stream before
			// asking for the digest.
			@Override
			public byte[] getDigest() {
				return this.digest;
			}
		};
	}

	public static InputStream createDecryptionFilter(InputStream in,
			SecretKey key, final SecretKey hmac, final byte[] digest)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(AES_CIPHER);
		int len = cipher.getBlockSize();
		int off = 0;
		byte[] iv = new byte[len];
		// Reads exactly one block of IV, looping over short reads. An end inside it raises
		// EOFException, which the catch wraps in a RuntimeException like any other IOException.
		try {
			for (;;) {
				int n = in.read(iv, off, len);
				if (n >= len) {
					break;
				}
				if (n == -1) {
					throw new EOFException("Encrypted content ends within its initialization vector");
				}
				off += n;
				len -= n;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		final Mac mac = Mac.getInstance(hmac.getAlgorithm());
		mac.init(hmac);
		// MACs the raw ciphertext as CipherInputStream pulls it from below, which matches what the
		// encryption filter digested.
		InputStream hin = new InputStreamAdapter(in) {
			@Override
			public int read() throws IOException {
				int n = super.read();
				if (n == -1) {
					checkHMAC();
				} else {
					mac.update((byte) n);
				}
				return n;
			}

			@Override
			public int read(byte[] b, int moff, int mlen) throws IOException {
				int n = super.read(b, moff, mlen);
				if (n == -1) {
					checkHMAC();
				} else {
					mac.update(b, moff, n);
				}
				return n;
			}

			private void checkHMAC() {
				byte[] d = mac.doFinal();
				// A null expected digest skips verification. A mismatch is thrown from the read
				// that reached the end.
				if (digest != null) {
					if (!Arrays.equals(digest, d)) {
						throw new SystemException(
								"HMAC digest does not match for decrypted content");
					}
				}
			}
		};
		return new CipherInputStream(hin, cipher);
	}

	/**
	 * Forwards every call to the wrapped stream; subclasses override only the two non-final read
	 * methods.
	 */
	public static class InputStreamAdapter extends InputStream {

		private InputStream in;

		public InputStreamAdapter(InputStream in) {
			this.in = in;
		}

		@Override
		public final int available() throws IOException {
			return in.available();
		}

		@Override
		public final void close() throws IOException {
			in.close();
		}

		@Override
		public final synchronized void mark(int readlimit) {
			in.mark(readlimit);
		}

		@Override
		public final boolean markSupported() {
			return in.markSupported();
		}

		@Override
		public int read() throws IOException {
			return in.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return in.read(b, off, len);
		}

		/**
		 * This method is final and routed through the three-argument read, so an override of that
		 * method also sees whole-array reads.
		 */
		@Override
		public final int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		@Override
		public final synchronized void reset() throws IOException {
			in.reset();
		}

		@Override
		public final long skip(long n) throws IOException {
			return in.skip(n);
		}
	}

	public abstract static class DigestInputStream extends InputStreamAdapter {
		public DigestInputStream(InputStream in) {
			super(in);
		}

		public abstract byte[] getDigest();
	}

	/**
	 * Writes two uppercase hex digits per byte, with a leading zero below 16: bytes 10 and -1
	 * become "0A" and "FF".
	 */
	public static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xff;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase(Locale.ENGLISH);
	}

	public static byte[] hexStringToByteArray(String s) {
		// A trailing odd character is ignored and either letter case parses. The cast turns 255
		// back into byte -1, and non-hex text throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = (byte) v;
		}
		return b;
	}
}

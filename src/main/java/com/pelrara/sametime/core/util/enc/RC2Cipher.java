package com.pelrara.sametime.core.util.enc;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2 in CBC mode with PKCS#5 padding, on the JDK's cipher. The effective key size is the
 * length of the key; the IV is fixed, so each doFinal is a message of its own.
 */
public class RC2Cipher {

	private static final String TRANSFORMATION = "RC2/CBC/PKCS5Padding";

	private static final byte[] IV = new byte[8];

	private Cipher m_cipher;

	public RC2Cipher() {
	}

	/**
	 * @param mode 0 encrypts, 1 decrypts
	 * @param key the key, all of whose bytes are used
	 */
	public void init(int mode, byte[] key) {
		try {
			m_cipher = Cipher.getInstance(TRANSFORMATION);
			// The effective key size follows the key length: a 16-byte key gives 128 effective
			// bits.
			m_cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(key.length * 8, IV));
		} catch (GeneralSecurityException e) {
			// A missing algorithm or unusable key becomes an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Encrypts or decrypts the whole of data, as init chose.
	 * @throws IOException if the data to decrypt is not a valid ciphertext for the key
	 */
	public synchronized byte[] doFinal(byte[] data) throws IOException {
		// Synchronized because a Cipher is not safe for concurrent use; doFinal resets it for the
		// next message.
		try {
			return m_cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Encrypts data once, with a key of keyLength bytes taken from rawKey.
	 */
	public static byte[] encryptOT(byte[] data, byte[] rawKey, int keyLength) {
		return doFinalOT(0, data, rawKey, keyLength);
	}

	/**
	 * Decrypts data once, with a key of keyLength bytes taken from rawKey.
	 */
	public static byte[] decryptOT(byte[] data, byte[] rawKey, int keyLength) {
		return doFinalOT(1, data, rawKey, keyLength);
	}

	private static byte[] doFinalOT(int mode, byte[] data, byte[] rawKey, int keyLength) {
		RC2Cipher cipher = new RC2Cipher();
		cipher.init(mode, makeKey(rawKey, keyLength));
		try {
			return cipher.doFinal(data);
		} catch (IOException e) {
			// A ciphertext that does not decrypt becomes an unchecked exception for one-time
			// callers.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * The last keyLength bytes of rawKey, or all of it right-aligned in zeros if it is shorter.
	 */
	private static byte[] makeKey(byte[] rawKey, int keyLength) {
		// Example: a 20-byte raw key and keyLength 16 take its last 16 bytes; a 10-byte raw key
		// fills bytes 6 to 15, leaving the first six zero.
		byte[] key = new byte[keyLength];
		int len = Math.min(keyLength, rawKey.length);
		System.arraycopy(rawKey, rawKey.length - len, key, keyLength - len, len);
		return key;
	}
}

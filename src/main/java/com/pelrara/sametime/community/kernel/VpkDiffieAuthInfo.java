package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * Authentication data encrypted with a key agreed with the server (Diffie-Hellman on the
 * server's public key from the handshake ack). Data: the client's public key (bytes), then
 * the salt followed by the original data, RC2-encrypted with the agreed key (bytes).
 */
public class VpkDiffieAuthInfo extends VpkAuthInfo {

	/** Length in bytes of the RC2 key taken from the agreed value. */
	public static final int KEY_LENGTH = 16;

	/**
	 * Kept for getAgreedKey; the RC2 key of KEY_LENGTH bytes is taken from it.
	 */
	private final byte[] m_agreedKey;

	public VpkDiffieAuthInfo(short type, VpkAuthInfo authInfo, byte[] serverPublicKey, byte[] salt,
		Random random) {
		// The base class starts with no data, which is set at the end once encrypted.
		super(type, null);
		DiffieHellman dh = new DiffieHellman(DiffieHellman.Default_Modulus,
			DiffieHellman.Default_Base);
		byte[] privateKey = dh.generatePrivateKey(random);
		m_agreedKey = dh.generateAgreedValue(privateKey, serverPublicKey);

		byte[] data = authInfo.getData();
		// The salt comes first: a 4-byte salt with 10 bytes of data gives 14 bytes, with the salt
		// at 0-3.
		byte[] plain = new byte[salt.length + data.length];
		System.arraycopy(salt, 0, plain, 0, salt.length);
		System.arraycopy(data, 0, plain, salt.length, data.length);

		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeBytes(dh.generatePublicKey(privateKey));
			out.writeBytes(RC2Cipher.encryptOT(plain, m_agreedKey, KEY_LENGTH));
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		// Wipes the plain copy once it is encrypted; the data of authInfo itself is not touched
		// here.
		Arrays.fill(plain, (byte) 0);
		setData(out.toByteArrayPurge());
	}

	public byte[] getAgreedKey() {
		return m_agreedKey;
	}
}

package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;
import java.util.Random;

/**
 * A password for servers without Diffie-Hellman support (auth type 2): a random 40-bit
 * key (bytes), then the original data RC2-encrypted with it (bytes).
 */
public class VpkRC240AuthInfo extends VpkAuthInfo {

	/**
	 * 5 bytes, a 40-bit key.
	 */
	private static final int KEY_LENGTH = 5;

	public VpkRC240AuthInfo(VpkAuthInfo authInfo, Random random) {
		super((short) 2, null);
		// A fresh key per instance, written unencrypted ahead of the data so that the receiver can
		// decrypt what follows.
		byte[] key = new byte[KEY_LENGTH];
		random.nextBytes(key);

		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeBytes(key);
			out.writeBytes(RC2Cipher.encryptOT(authInfo.getData(), key, KEY_LENGTH));
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		setData(out.toByteArrayPurge());
	}
}

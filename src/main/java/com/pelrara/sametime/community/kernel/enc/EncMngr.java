package com.pelrara.sametime.community.kernel.enc;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Agrees the encryption of a channel and encrypts its data. A channel is either not encrypted
 * or encrypted with RC2 and a 40-bit key, the last bytes of a Diffie-Hellman value that the two
 * ends agree in the create and accept messages.
 * Status codes: 0 success, 1 unknown level, 2 the levels of the two sides do not agree,
 * 3 the other side sent no key, 4 data could not be decrypted.
 */
public class EncMngr {

	private static final int KEY_LENGTH = 5;

	private static final EncLevel NONE = EncLevel.ENC_LEVEL_NONE;

	private static final EncLevel RC2_40 = EncLevel.ENC_LEVEL_RC2_40;

	private static final ThreadLocal<Integer> s_encError = new ThreadLocal<Integer>();

	private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.community.kernel.enc");

	private EncMngr() {
	}

	/**
	 * The creator's side: makes a key pair unless no encryption is asked for.
	 */
	public static int createRequest(EncData encData) {
		if (!isKnown(encData.getEncLevel())) {
			return 1;
		}
		// DONT_CARE and ALL also make keys, since the acceptor may settle on RC2_40.
		if (!NONE.equals(encData.getEncLevel())) {
			makeKeys(encData);
		}
		return 0;
	}

	/**
	 * The acceptor's side: agrees a level from the request (loaded in encData) and the level
	 * this side replies with, and the key when the level is encrypted.
	 */
	public static int localizeRequest(EncLevel encReply, EncData encData) {
		EncLevel request = encData.remoteEncLevel();
		if (!isKnown(request) || !isKnown(encReply)) {
			return 1;
		}
		EncLevel agreed;
		// NONE on either side gives NONE, unless the other side insists on RC2_40: NONE with
		// RC2_40 fails with 2.
		if (NONE.equals(request) || NONE.equals(encReply)) {
			if (RC2_40.equals(request) || RC2_40.equals(encReply)) {
				return 2;
			}
			agreed = NONE;
		} else if (EncLevel.ENC_LEVEL_DONT_CARE.equals(request)
			&& EncLevel.ENC_LEVEL_DONT_CARE.equals(encReply)) {
			agreed = NONE;
		} else {
			agreed = RC2_40;
		}

		if (RC2_40.equals(agreed)) {
			// The acceptor makes its keys only once the level is known; dump then sends its public
			// key back.
			makeKeys(encData);
			int status = agreeKey(encData);
			if (status != 0) {
				return status;
			}
		}
		// Set only on success; on 2 or 3 encData keeps the loaded level.
		encData.m_agreedLevel = agreed;
		// dump sends m_encLevel, so the accept message carries the agreed level.
		encData.m_encLevel = agreed;
		// Forced only if a side asked for RC2_40 outright; DONT_CARE or ALL that ends in RC2_40 is
		// not forced.
		encData.m_forced = RC2_40.equals(request) || RC2_40.equals(encReply);
		return 0;
	}

	/**
	 * The creator's side: checks the level of the reply (loaded in encData) against the
	 * request, and agrees the key when the level is encrypted.
	 */
	public static int localizeReply(EncLevel encRequest, EncData encData) {
		EncLevel agreed = encData.remoteEncLevel();
		// The reply has to carry a final level, so DONT_CARE or ALL from the acceptor gives 1.
		if (!NONE.equals(agreed) && !RC2_40.equals(agreed)) {
			return 1;
		}
		// A request of DONT_CARE or ALL accepts either reply.
		if (RC2_40.equals(encRequest) && NONE.equals(agreed)
			|| NONE.equals(encRequest) && RC2_40.equals(agreed)) {
			return 2;
		}
		if (RC2_40.equals(agreed)) {
			int status = agreeKey(encData);
			if (status != 0) {
				return status;
			}
		}
		encData.m_agreedLevel = agreed;
		encData.m_forced = RC2_40.equals(encRequest);
		return 0;
	}

	public static byte[] encrypt(byte[] data, EncData encData) {
		if (!encData.isEncrypted()) {
			return data;
		}
		return RC2Cipher.encryptOT(data, encData.m_key, KEY_LENGTH);
	}

	/**
	 * Decrypts data of an encrypted channel; data of a channel without encryption comes back
	 * as it is. getEncError tells the result to the calling thread.
	 */
	public static byte[] decrypt(byte[] data, EncData encData) {
		// Reset first so that getEncError reflects this call even when nothing is decrypted.
		s_encError.set(Integer.valueOf(0));
		if (!encData.isEncrypted()) {
			return data;
		}
		try {
			return RC2Cipher.decryptOT(data, encData.m_key, KEY_LENGTH);
		} catch (IllegalArgumentException e) {
			if (m_logger.isLoggable(Level.FINE)) {
				m_logger.logp(Level.FINE, EncMngr.class.getName(), "decrypt",
					"Cannot decrypt on " + encData, e);
			}
			// Callers tell this null from a failure-free result through getEncError.
			s_encError.set(Integer.valueOf(4));
			return null;
		}
	}

	/**
	 * @return the status of the last decrypt in this thread
	 */
	public static int getEncError() {
		Integer error = s_encError.get();
		// 0 in a thread that has not decrypted yet.
		return error == null ? 0 : error.intValue();
	}

	private static boolean isKnown(EncLevel level) {
		return NONE.equals(level) || RC2_40.equals(level)
			|| EncLevel.ENC_LEVEL_DONT_CARE.equals(level) || EncLevel.ENC_LEVEL_ALL.equals(level);
	}

	private static void makeKeys(EncData encData) {
		DiffieHellman dh = new DiffieHellman(DiffieHellman.Default_Modulus,
			DiffieHellman.Default_Base);
		encData.m_privateKey = dh.generatePrivateKey(RandomGenerator.getRandomGenerator());
		encData.m_publicKey = dh.generatePublicKey(encData.m_privateKey);
	}

	private static int agreeKey(EncData encData) {
		if (encData.m_privateKey == null || encData.m_remoteKey == null
			|| encData.m_remoteKey.length == 0) {
			return 3;
		}
		DiffieHellman dh = new DiffieHellman(DiffieHellman.Default_Modulus,
			DiffieHellman.Default_Base);
		encData.m_key = dh.generateAgreedValue(encData.m_privateKey, encData.m_remoteKey);
		return 0;
	}
}

package com.pelrara.sametime.core.util.enc;

import java.math.BigInteger;
import java.util.Random;

/**
 * Diffie-Hellman key agreement. Keys travel as the big-endian bytes of their numbers.
 */
public class DiffieHellman {

	/** The 1024-bit MODP group of RFC 2409 (Oakley group 2). */
	public static final BigInteger Default_Modulus = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
		+ "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6"
		+ "F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
		+ "FFFFFFFFFFFFFFFF", 16);

	public static final BigInteger Default_Base = BigInteger.valueOf(2);

	private final BigInteger m_modulus;

	private final BigInteger m_base;

	public DiffieHellman(BigInteger modulus, BigInteger base) {
		m_modulus = modulus;
		m_base = base;
	}

	/**
	 * @return a random exponent, greater than 1 and smaller than the modulus
	 */
	public byte[] generatePrivateKey(Random random) {
		BigInteger x;
		do {
			// bitLength - 1 random bits keeps x below the modulus, and the loop rejects 0 and 1; a
			// 1024-bit modulus gives at most 1023 bits.
			x = new BigInteger(m_modulus.bitLength() - 1, random);
		} while (x.compareTo(BigInteger.ONE) <= 0);
		// Two's complement bytes, which may start with a zero byte; the readers below take the
		// bytes as unsigned, so either form gives the same number.
		return x.toByteArray();
	}

	/**
	 * @return base ^ privateKey mod modulus
	 */
	public byte[] generatePublicKey(byte[] privateKey) {
		// The signum of 1 reads the bytes as unsigned, so a first byte of 0x80 or more is not a
		// negative number.
		return m_base.modPow(new BigInteger(1, privateKey), m_modulus).toByteArray();
	}

	/**
	 * @return the other side's publicKey ^ privateKey mod modulus, the secret both sides share
	 */
	public byte[] generateAgreedValue(byte[] privateKey, byte[] publicKey) {
		return new BigInteger(1, publicKey).modPow(new BigInteger(1, privateKey), m_modulus)
			.toByteArray();
	}
}

package com.pelrara.sametime.core.util;

import java.security.SecureRandom;
import java.util.Random;

public class RandomGenerator {

	private static Random s_random;

	private RandomGenerator() {
	}

	/**
	 * The shared generator for keys and nonces; it is cryptographically strong.
	 */
	public static synchronized Random getRandomGenerator() {
		// Made on first use; the method lock keeps concurrent first callers to one instance.
		if (s_random == null)
			s_random = new SecureRandom();
		return s_random;
	}
}

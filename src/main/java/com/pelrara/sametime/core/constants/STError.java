package com.pelrara.sametime.core.constants;

/**
 * Result codes of the toolkit and the server. An error code has its high bit set
 * (0x80000000 and up, negative as an int); any other code is a success.
 */
public class STError {

	private STError() {
	}

	public static boolean VpkFailed(int code) {
		// Tests the sign bit: 0x80000001 fails, 1 succeeds, 0 succeeds.
		return (code & 0x80000000) != 0;
	}

	public static boolean VpkSucceeded(int code) {
		return (code & 0x80000000) == 0;
	}
}

/*
 * Turns a byte array into standard Base64 text, padded with "=".
 */
package com.pelrara.sametime.core.util;

import java.util.Base64;

public class Base64Encoder {

	private Base64Encoder() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}

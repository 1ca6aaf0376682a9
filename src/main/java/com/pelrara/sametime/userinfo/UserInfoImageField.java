package com.pelrara.sametime.userinfo;

import java.util.Base64;

/**
 * A field holding an image, such as a photo; its content is the image in Base64.
 */
public class UserInfoImageField extends UserInfoField {

	UserInfoImageField(String type, String name, String content) {
		super(type, name, content);
	}

	/**
	 * @return the image, or null if the content is not Base64
	 */
	public byte[] getContentAsByteArray() {
		try {
			// The MIME decoder ignores line breaks and other characters outside the Base64
			// alphabet, so content wrapped over lines still decodes.
			return Base64.getMimeDecoder().decode(getContent());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

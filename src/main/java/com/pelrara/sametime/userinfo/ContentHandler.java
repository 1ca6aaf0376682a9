package com.pelrara.sametime.userinfo;

/**
 * Makes the UserInfoField of a field that UserInfoXMLParser read, for the field types that it is
 * registered for in the parser's handler map.
 */
interface ContentHandler {

	/**
	 * The type is the field's content type, such as "image/png". The handler may return a subclass
	 * such as UserInfoImageField.
	 */
	UserInfoField createFieldObject(String type, String name, String content);
}

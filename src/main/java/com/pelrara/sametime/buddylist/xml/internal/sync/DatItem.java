package com.pelrara.sametime.buddylist.xml.internal.sync;

/**
 * One line of the DAT (classic buddy list) format. Fields are separated by spaces, so a space
 * inside a field is written as ';'.
 */
abstract class DatItem {

	protected abstract String getFileEntry();

	protected static String tokenize(String value) {
		// Null gives an empty field. Example: "My Friends" becomes "My;Friends".
		return (value == null) ? "" : value.replace(' ', ';');
	}
}

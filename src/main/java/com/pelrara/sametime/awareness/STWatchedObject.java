package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;

import java.util.Hashtable;

/**
 * An object on a watch list, with the attributes last reported for it.
 */
public interface STWatchedObject {

	/**
	 * Used as the key of the table of watched objects, so objects with equal ids share one entry.
	 */
	STId getId();

	/**
	 * @return the attributes last reported for the object, by key.
	 */
	Hashtable<Integer, STExtendedAttribute> getAttributes();

	/**
	 * @return a copy with its own attribute table.
	 */
	Object clone();
}

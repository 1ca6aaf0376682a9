package com.pelrara.sametime.core.util;

import java.io.IOException;

/**
 * An object that writes its own wire form to an NdrOutputStream.
 */
public interface Dumpable {

	/**
	 * Writes this object's wire form to out; a failing stream may leave it partly written.
	 */
	void dumpToStream(NdrOutputStream out) throws IOException;
}

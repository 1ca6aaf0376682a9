package com.pelrara.sametime.core.util;

import java.io.InputStream;

public class LoaderHelpers {

	private LoaderHelpers() {
	}

	/**
	 * Opens a resource by its absolute name through the given loader, else the loader of the
	 * given class, else the thread's context loader, else the toolkit's own loader.
	 * @return the stream, or null if the resource is not found
	 */
	public static InputStream getResourceAsStream(Class<?> cls, ClassLoader loader, String name) {
		// A class from the bootstrap loader has a null loader, so the next fallbacks still apply.
		if (loader == null && cls != null)
			loader = cls.getClassLoader();
		if (loader == null)
			loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = LoaderHelpers.class.getClassLoader();
		// ClassLoader resource names take no leading "/".
		return loader.getResourceAsStream(name);
	}
}

package com.pelrara.sametime.core.util;

/**
 * Facts about the running environment, read once from the System properties.
 */
public class StaticProps {

	/** The configured local address ("ucm_local_ip"), or null when none is set. */
	public static String m_ucm_local_ip = System.getProperty("ucm_local_ip");

	/**
	 * A missing property reads as "", so the test gives false instead of throwing.
	 */
	public static boolean m_bWindowsOS = System.getProperty("os.name", "").startsWith("Windows");

	public static boolean m_bNSVendor = System.getProperty("java.vendor", "").indexOf("Netscape") >= 0;

	/** True when running inside the Java Plug-in, which sets "javaplugin.version". */
	public static boolean m_JavaPlugIn = System.getProperty("javaplugin.version") != null;

	private StaticProps() {
	}
}

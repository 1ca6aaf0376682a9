package com.pelrara.sametime.core.comparch;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Holds, for each session name, the values that the kernel and the buddy list share outside the
 * components: login information, server version and address, and the buddy list's user and
 * community.
 */
public class STSessionHelperMgr {

	/**
	 * One instance for the whole JVM, shared by all sessions.
	 */
	private static final STSessionHelperMgr s_instance = new STSessionHelperMgr();

	private final Hashtable<String, STSessionHelper> m_helpers = new Hashtable<String, STSessionHelper>();

	private STSessionHelperMgr() {
	}

	public static STSessionHelperMgr getInstance() {
		return s_instance;
	}

	/**
	 * @return the helper of the named session, created on first use.
	 */
	public synchronized STSessionHelper getSTSessionHelper(String sessionName) {
		// Synchronized, so two first calls for one name get the same helper. A name with no
		// session still gets a helper, which stays until a session of that name is unloaded.
		STSessionHelper helper = m_helpers.get(sessionName);
		if (helper == null) {
			helper = new STSessionHelper();
			m_helpers.put(sessionName, helper);
		}
		return helper;
	}

	/**
	 * Called by STSession.unloadSession when the session's name is freed.
	 */
	synchronized void removeSTSessionHelper(String sessionName) {
		m_helpers.remove(sessionName);
	}

	public static class STSessionHelper {

		/** The login information type of the server's name or address. */
		private static final int LOGIN_INFO_HOST = 2;

		private final Hashtable<Integer, String> m_loginInfo = new Hashtable<Integer, String>();

		private InetAddress m_serverPovIp;

		private short m_serverMajorVersion;

		private short m_serverMinorVersion;

		private String m_xmlBlUimCommunityId;

		private String m_xmlBlUserName;

		private String m_xmlBlUserId;

		public void setLoginInfo(int type, String value) {
			// A null value removes the entry, because a Hashtable holds no null values.
			if (value == null) {
				m_loginInfo.remove(type);
			} else {
				m_loginInfo.put(type, value);
			}
		}

		public String getHost() {
			// Null until host login information is set, or after it is set to null.
			return m_loginInfo.get(LOGIN_INFO_HOST);
		}

		public void setServerPovIp(InetAddress serverPovIp) {
			m_serverPovIp = serverPovIp;
		}

		public void setServerMajorVersion(short version) {
			m_serverMajorVersion = version;
		}

		public void setServerMinorVersion(short version) {
			m_serverMinorVersion = version;
		}

		public String getXmlBlUimCommunityId() {
			return m_xmlBlUimCommunityId;
		}

		public void setXmlBlUimCommunityId(String communityId) {
			m_xmlBlUimCommunityId = communityId;
		}

		public String getXmlBlUserName() {
			return m_xmlBlUserName;
		}

		public void setXmlBlUserName(String userName) {
			m_xmlBlUserName = userName;
		}

		public String getXmlBlUserId() {
			return m_xmlBlUserId;
		}

		public void setXmlBlUserId(String userId) {
			m_xmlBlUserId = userId;
		}
	}
}

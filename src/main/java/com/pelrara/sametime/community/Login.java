package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.VpKernel;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Vector;

/**
 * A completed login to the community server: the user it logged in as and that user's own status.
 */
public class Login {

	/**
	 * The status is read from the kernel on every call and never cached here.
	 */
	private final VpKernel m_kernel;

	private final STUserInstance m_userInstance;

	/**
	 * Listeners belong to this login, so a new login starts with none.
	 */
	private final Vector m_myStatusListeners = new Vector();

	Login(VpKernel kernel, STUserInstance userInstance) {
		m_kernel = kernel;
		m_userInstance = userInstance;
	}

	public STUserInstance getMyUserInstance() {
		return m_userInstance;
	}

	/**
	 * @return the status the server last set, null once logged out
	 */
	public STUserStatus getMyStatus() {
		return m_kernel.getStatus();
	}

	/**
	 * Asks the server for a new status; listeners hear of it when the server sets it.
	 */
	public void changeMyStatus(STUserStatus status) {
		// The status stays the same until the server sets it, so getMyStatus may still return the
		// old one right after this call.
		m_kernel.setUserStatus(status);
	}

	public void addMyStatusListener(MyStatusListener listener) {
		m_myStatusListeners.addElement(listener);
	}

	public void removeMyStatusListener(MyStatusListener listener) {
		m_myStatusListeners.removeElement(listener);
	}

	void processMyStatusEvent(MyStatusEvent event) {
		// A copy, so listeners may add or remove themselves while they are being called.
		Object[] listeners = m_myStatusListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((MyStatusListener) listeners[i]).myStatusChanged(event);
		}
	}
}

package com.pelrara.sametime.im;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;

import java.util.Vector;

/**
 * The instant messaging component: creates the IMs this user opens, and tells its listeners of
 * the IMs of a registered type that other users open.
 * @see com.pelrara.sametime.im.InstantMessagingService
 */
public class ImComp extends STComp implements InstantMessagingService {

	/**
	 * Replaced, never changed in place, so the dispatch in processSTEvent walks a snapshot.
	 */
	private Vector m_listeners = new Vector();

	private final ImImpl m_impl;

	public ImComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.im.ImComp", session);
		// created before registration, so the requests of the first IM have a handler
		m_impl = new ImImpl(session, this);
		session.registerComponent(getName(), this);
	}

	public void registerImType(int imType) {
		m_impl.registerImType(imType);
	}

	/**
	 * Only builds the IM; nothing goes to the server until open() is called on it.
	 */
	public Im createIm(STUser partner, EncLevel encLevel, int imType) {
		return new Im(this, partner, encLevel, imType);
	}

	public synchronized void addImServiceListener(ImServiceListener listener) {
		Vector v = (Vector) m_listeners.clone();
		v.addElement(listener);
		m_listeners = v;
	}

	public synchronized void removeImServiceListener(ImServiceListener listener) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(listener);
		m_listeners = v;
	}

	/**
	 * Hands the reports of the implementation half (the ids with the high bit set) to the IM
	 * and its listeners; the requests are left to the implementation half.
	 */
	protected void processSTEvent(STEvent event) {
		// The high bit marks a report: IM_OPENED (0x80000002) has it and goes on below, while
		// OPEN_IM (1) has none and is passed on.
		if (!(event instanceof ImEvent) || (event.getId() & 0x80000000) == 0) {
			super.processSTEvent(event);
			return;
		}
		ImEvent imEvent = (ImEvent) event;
		// The IM takes its new state first, so service listeners told of a received IM already see
		// it open.
		imEvent.getIm().processImEvent(imEvent);
		if (event.getId() == ImEvent.IM_RECEIVED) {
			Vector listeners = m_listeners;
			for (int i = 0; i < listeners.size(); i++) {
				((ImServiceListener) listeners.elementAt(i)).imReceived(imEvent);
			}
		}
		event.setConsumed(true);
	}
}

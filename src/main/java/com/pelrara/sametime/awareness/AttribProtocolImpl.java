package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The attribute part of the awareness protocol: keeps the attribute filter on the server and
 * reports the attributes of watched users, for the keys of the filter, to the watch lists.
 */
public class AttribProtocolImpl implements AttributeProtocol {

	/** Request: the whole filter, a count (int) then the keys (int). */
	public static final short REQUEST_SET_FILTER = 106;

	/**
	 * Report: an attribute of a user was set: the user id, the id of the group it was watched
	 * through (UTF, empty when watched directly), then the attribute (STExtendedAttribute).
	 */
	public static final short RECIEVE_ATTR_CHANGED = 503;

	/** Report: an attribute of a user was removed: the user id, the group id (UTF), the key (int). */
	public static final short RECIEVE_ATTR_REMOVED = 504;

	private final AwarenessImpl m_awareness;

	/**
	 * The keys the server is asked to report, each at most once, in the order they were last
	 * added.
	 */
	private final Vector<Integer> m_filter = new Vector<Integer>();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awareness");

	public AttribProtocolImpl(AwarenessImpl awareness) {
		m_awareness = awareness;
	}

	/**
	 * Sends the whole filter each time, not just what changed: a count, then each key. Example:
	 * [5, 9] is sent as int 2, int 5, int 9. Does nothing while the channel is closed, so changes
	 * made then stay only in m_filter.
	 */
	public void setFilter() {
		if (m_awareness.isChannelOpen()) {
			NdrOutputStream out = new NdrOutputStream();
			try {
				out.writeInt(m_filter.size());
				for (int i = 0; i < m_filter.size(); i++) {
					out.writeInt(m_filter.elementAt(i).intValue());
				}
			}
			catch (IOException e) {
				if (m_logger.isLoggable(Level.WARNING)) {
					m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
				}
			}
			m_awareness.m_channel.sendMsg(REQUEST_SET_FILTER, out.toByteArray(), false);
		}
	}

	/**
	 * This component sets no attributes of its own, so nothing is resent.
	 */
	public void resendAttributes() {
	}

	/**
	 * Each key is removed first, so adding a key already present moves it to the end rather than
	 * duplicating it, and removing an absent key does nothing. Example: [3, 5] with 5 and 7 added
	 * gives [3, 5, 7].
	 */
	public void processSTEvent(STEvent event) {
		AttributeEvent request = (AttributeEvent) event;
		if (event.getId() == AttributeEvent.ADD_TO_FILTER || event.getId() == AttributeEvent.REMOVE_FROM_FILTER) {
			int[] keys = request.getFilterKeys();
			for (int i = 0; i < keys.length; i++) {
				m_filter.removeElement(Integer.valueOf(keys[i]));
				if (event.getId() == AttributeEvent.ADD_TO_FILTER) {
					m_filter.addElement(Integer.valueOf(keys[i]));
				}
			}
			// The whole filter is sent after every request, even when it did not change.
			setFilter();
			event.setConsumed(true);
		}
	}

	/**
	 * Both report types start with the user id and the group id; only the rest differs.
	 */
	public void handleMsg(short msgType, byte[] data, boolean encrypted) {
		if (msgType != RECIEVE_ATTR_CHANGED && msgType != RECIEVE_ATTR_REMOVED) {
			return;
		}
		try {
			NdrInputStream in = new NdrInputStream(data);
			STId userId = new STId(in);
			STId groupId = new STId(in.readUTF(), userId.getCommunityName());
			WioObject entity = m_awareness.m_watchedEntities.getObj(userId);
			// A report for a user not in the table is dropped after its header is read.
			if (entity == null) {
				if (m_logger.isLoggable(Level.FINE)) {
					m_logger.fine("Attribute of the unwatched user " + userId + " dropped");
				}
				return;
			}
			// This is the table of the stored object, changed in place, so later snapshots include
			// this report.
			Hashtable<Integer, STExtendedAttribute> attributes = entity.getWatchedObject().getAttributes();
			STWatchedObject copy;
			if (msgType == RECIEVE_ATTR_CHANGED) {
				STExtendedAttribute attribute = new STExtendedAttribute(in);
				attributes.put(Integer.valueOf(attribute.getKey()), attribute);
				// Listeners get a copy taken after the update, so setting its group leaves the
				// stored object as it was.
				copy = copyWithGroup(entity, groupId);
				notifySessions(copy, AttributeEvent.ATTR_CHANGED, new STExtendedAttribute[] { attribute }, 0);
			}
			else {
				int key = in.readInt();
				attributes.remove(Integer.valueOf(key));
				copy = copyWithGroup(entity, groupId);
				notifySessions(copy, AttributeEvent.ATTR_REMOVED, null, key);
			}
		}
		catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Tells only the given list. Nothing is sent when no attributes are held.
	 */
	public void sendAttributesSnapshot(STWatchedObject object, Integer sessionId) {
		if (object.getAttributes().size() > 0) {
			m_awareness.sendEvent(new AttributeEvent(m_awareness, AttributeEvent.ATTR_CHANGED, sessionId,
				object, attributesOf(object), 0));
		}
	}

	/**
	 * Each element must be an STWatchedObject. Each user is sent to every visible session that
	 * watches it or its group, not to one list. Users with no attributes are skipped.
	 */
	public void sendAttributesSnapshot(Vector users) {
		Enumeration e = users.elements();
		while (e.hasMoreElements()) {
			STWatchedObject user = (STWatchedObject) e.nextElement();
			if (user.getAttributes().size() > 0) {
				notifySessions(user, AttributeEvent.ATTR_CHANGED, attributesOf(user), 0);
			}
		}
	}

	/**
	 * The order follows the hash table, not the order in which reports came.
	 */
	private STExtendedAttribute[] attributesOf(STWatchedObject object) {
		return object.getAttributes().values().toArray(new STExtendedAttribute[0]);
	}

	/**
	 * @return a copy of the watched object, with the group set when it came through a watched
	 * group.
	 */
	private STWatchedObject copyWithGroup(WioObject entity, STId groupId) {
		// The cast holds because the table stores only STWatchedUser objects.
		STWatchedUser copy = (STWatchedUser) entity.getWatchedObject().clone();
		WioGroup group = m_awareness.m_watchedEntities.getGroup(groupId);
		// When the group is not watched, the copy keeps the group of the stored object.
		if (group != null) {
			copy.setGroup(group.getSTGroup());
		}
		return copy;
	}

	/**
	 * Sends the event to the visible sessions that watch the object: those of its group when it
	 * has one, else its own.
	 */
	private void notifySessions(STWatchedObject object, int id, STExtendedAttribute[] attributes, int key) {
		Enumeration<Integer> sessions;
		// A user with a group is reported to the sessions watching that group, not to those
		// watching the user directly.
		if (object instanceof STWatchedUser && ((STWatchedUser) object).getGroup() != null) {
			sessions = m_awareness.m_watchedEntities.getGroupWatchingSessions(
				((STWatchedUser) object).getGroup().getId());
		}
		else {
			sessions = m_awareness.m_watchedEntities.getObjWatchingSessions(object.getId());
		}
		// A null enumeration means nothing watches the object or group.
		while (sessions != null && sessions.hasMoreElements()) {
			Integer sessionId = sessions.nextElement();
			// Invisible sessions only hold group members and are skipped.
			if (m_awareness.m_watchedEntities.getSession(sessionId).isVisible()) {
				m_awareness.sendEvent(new AttributeEvent(m_awareness, id, sessionId, object, attributes, key));
			}
		}
	}
}

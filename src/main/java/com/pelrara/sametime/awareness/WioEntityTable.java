package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The sessions of the awareness component and the users and groups they watch. An entity stays
 * in the table while a session watches it.
 */
class WioEntityTable {

	private final AwarenessImpl m_awareness;

	private final Hashtable<Integer, Session> m_sessions = new Hashtable<Integer, Session>();

	/**
	 * Also holds group members entered by status reports, which no session may watch.
	 */
	private final Hashtable<STId, WioObject> m_objects = new Hashtable<STId, WioObject>();

	private final Hashtable<STId, WioGroup> m_groups = new Hashtable<STId, WioGroup>();

	WioEntityTable(AwarenessImpl awareness) {
		m_awareness = awareness;
	}

	boolean isSessionExists(Integer sessionId) {
		return m_sessions.containsKey(sessionId);
	}

	void addSession(Session session) {
		m_sessions.put(session.getId(), session);
	}

	void removeSession(Integer sessionId) {
		m_sessions.remove(sessionId);
	}

	Session getSession(Integer sessionId) {
		return m_sessions.get(sessionId);
	}

	boolean isEmpty() {
		return m_objects.isEmpty() && m_groups.isEmpty();
	}

	/**
	 * A null id gives null without reaching the Hashtable, which rejects null keys.
	 */
	WioObject getObj(STId id) {
		return id == null ? null : m_objects.get(id);
	}

	WioGroup getGroup(STId id) {
		return id == null ? null : m_groups.get(id);
	}

	/**
	 * Adds the session to the watchers of the object, entering the object if it is not in the
	 * table.
	 */
	WioObject addObjWatch(STWatchedObject object, short type, Integer sessionId) {
		// An existing entry is reused, so a second session shares the stored object and the one
		// passed in is not kept.
		WioObject entity = m_objects.get(object.getId());
		if (entity == null) {
			// Only STWatchedUser objects are stored.
			entity = new WioObject(this, (STWatchedUser) object, type);
			m_objects.put(object.getId(), entity);
		}
		entity.addWatch(sessionId);
		return entity;
	}

	/**
	 * @return the entity of the object, left out of the table when no session watches it any
	 * more, or null if it is not watched.
	 */
	WioObject removeObjWatch(STObject object, Integer sessionId) {
		// Removes only this session's watch. The entity leaves the table when no watch remains,
		// and is still returned then.
		WioObject entity = (object == null ? null : m_objects.get(object.getId()));
		if (entity != null) {
			entity.removeWatch(sessionId);
			if (!entity.isWatchedBySession()) {
				m_objects.remove(object.getId());
			}
		}
		return entity;
	}

	WioGroup addGroupWatch(STGroup group, Integer sessionId) {
		WioGroup entity = new WioGroup(group);
		entity.addWatch(sessionId);
		m_groups.put(group.getId(), entity);
		return entity;
	}

	/**
	 * @return the entity of the group, left out of the table when no session watches it any
	 * more, or null if it is not watched.
	 */
	WioGroup removeGroupWatch(STGroup group, Integer sessionId) {
		WioGroup entity = getGroup(group.getId());
		if (entity != null) {
			entity.removeWatch(sessionId);
			if (!entity.isWatchedBySession()) {
				m_groups.remove(group.getId());
			}
		}
		return entity;
	}

	/**
	 * Sets the status reported for a user; a user reported through a group for the first time is
	 * entered without watchers. The title and the net icon are not kept.
	 */
	WioObject setUserStatus(STId userId, STId groupId, String statusText, short type,
		String statusTitle, String netIconId) {
		// Found whether or not a session watches it, so a member reported through a group reuses a
		// user already watched directly.
		WioObject entity = m_objects.get(userId);
		if (entity == null) {
			// The report carries only the id, so the user gets a blank name and description.
			STUser user = new STUser(userId, "", "");
			entity = new WioObject(this, m_awareness.m_objectFactory.getWatchedObject(user),
				m_awareness.m_objectFactory.getType(user));
			m_objects.put(userId, entity);
		}
		// Replaces any earlier status.
		entity.getWatchedObject().setStatus(new STUserStatus(type, 0, statusText));
		return entity;
	}

	/**
	 * @return the members of the watched group known so far, or null if none.
	 */
	WioObject[] getUsersInGroups(STGroup group) {
		// The members are the objects watched by the group's invisible session.
		Vector<WioObject> users = objectsOf(getGroup(group.getId()).getInvisibleSessionId());
		return users.isEmpty() ? null : users.toArray(new WioObject[users.size()]);
	}

	/**
	 * Drops the members of the group that only the group watched.
	 */
	void clearGroupContent(STGroup group) {
		WioGroup entity = getGroup(group.getId());
		if (entity != null) {
			// The members are gathered into a new vector first, so removing them from m_objects
			// does not disturb the loop.
			Enumeration<WioObject> members = objectsOf(entity.getInvisibleSessionId()).elements();
			while (members.hasMoreElements()) {
				// A member that a visible session also watches stays in the table.
				removeObjWatch(members.nextElement().getWatchedObject(),
					entity.getInvisibleSessionId());
			}
		}
	}

	/**
	 * @return the sessions watching the group, or null if it is not watched.
	 */
	Enumeration<Integer> getGroupWatchingSessions(STId groupId) {
		WioGroup entity = getGroup(groupId);
		return entity == null ? null : entity.getWatchingSessions();
	}

	/**
	 * @return the sessions watching the object, or null if it is not watched.
	 */
	Enumeration<Integer> getObjWatchingSessions(STId id) {
		WioObject entity = getObj(id);
		return entity == null ? null : entity.getWatchingSessions();
	}

	/**
	 * Enumerates the table itself, including users that no session watches.
	 */
	Enumeration<WioObject> getUsers() {
		return m_objects.elements();
	}

	Enumeration<WioGroup> getGroups() {
		return m_groups.elements();
	}

	/**
	 * @return every object and group that a session watches.
	 */
	Vector<WioEntity> getAllWatchedEntities() {
		// Users entered only by status reports, with no session, are left out.
		Vector<WioEntity> entities = new Vector<WioEntity>();
		Enumeration<WioObject> objects = m_objects.elements();
		while (objects.hasMoreElements()) {
			WioObject entity = objects.nextElement();
			if (entity.isWatchedBySession()) {
				entities.addElement(entity);
			}
		}
		// Groups leave the table with their last watcher, so every group held is watched.
		entities.addAll(m_groups.values());
		return entities;
	}

	/**
	 * @return the objects (STObject) the session watches.
	 */
	Vector<STObject> sessionUsers(Integer sessionId) {
		Vector<STObject> users = new Vector<STObject>();
		Enumeration<WioObject> objects = objectsOf(sessionId).elements();
		while (objects.hasMoreElements()) {
			users.addElement(objects.nextElement().getWatchedObject());
		}
		return users;
	}

	/**
	 * @return the groups (STGroup) the session watches.
	 */
	Vector<STGroup> sessionGroups(Integer sessionId) {
		Vector<STGroup> groups = new Vector<STGroup>();
		Enumeration<WioGroup> e = m_groups.elements();
		while (e.hasMoreElements()) {
			WioGroup entity = e.nextElement();
			if (entity.isWatched(sessionId)) {
				groups.addElement(entity.getSTGroup());
			}
		}
		return groups;
	}

	/**
	 * @return copies of the users the session watches.
	 */
	Vector<STWatchedUser> getWatchedUsers(Integer sessionId) {
		Vector<STWatchedUser> users = new Vector<STWatchedUser>();
		Enumeration<WioObject> objects = objectsOf(sessionId).elements();
		while (objects.hasMoreElements()) {
			// Copies, so callers cannot change the stored objects or their attribute tables.
			users.addElement((STWatchedUser) objects.nextElement().getWatchedObject().clone());
		}
		return users;
	}

	Vector<STGroup> getWatchedGroups(Integer sessionId) {
		return sessionGroups(sessionId);
	}

	/**
	 * Scans the whole table, so the cost grows with all watched objects, not with the session's
	 * share.
	 */
	private Vector<WioObject> objectsOf(Integer sessionId) {
		Vector<WioObject> objects = new Vector<WioObject>();
		Enumeration<WioObject> e = m_objects.elements();
		while (e.hasMoreElements()) {
			WioObject entity = e.nextElement();
			if (entity.isWatched(sessionId)) {
				objects.addElement(entity);
			}
		}
		return objects;
	}
}

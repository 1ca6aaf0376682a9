package com.pelrara.sametime.places;

import com.pelrara.sametime.core.types.STUser;

/**
 * An event of a section of a place: users entering and leaving it.
 */
public class SectionEvent extends PlacesEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * The same values as other event classes; Section checks the class before the id.
	 */
	static final int USERS_ENTERED = 0x80000001;

	static final int USER_LEFT = 0x80000002;

	static final int ADD_ALLOWED_USERS_FAILED = 0x80000003;

	static final int REMOVE_ALLOWED_USERS_FAILED = 0x80000004;

	private UserInPlace[] m_users;

	// the users of an allowed users request, which no caller of this toolkit makes
	private STUser[] m_allowedUsers;

	/**
	 * Made with no users: getUsers then returns null and getUser throws NullPointerException.
	 */
	SectionEvent(PlaceMember section, int id, int reason) {
		super(section, id);
	}

	SectionEvent(PlaceMember section, int id, UserInPlace user) {
		// Wrapped in a one-element array, so getUser reads it back as element 0.
		this(section, id, new UserInPlace[] { user });
	}

	SectionEvent(PlaceMember section, int id, UserInPlace[] users) {
		super(section, id);
		m_users = users;
	}

	public Section getSection() {
		return (Section) getSource();
	}

	/**
	 * @return the users who entered the section
	 */
	public UserInPlace[] getUsers() {
		return m_users;
	}

	/**
	 * @return the user who left the section
	 */
	public UserInPlace getUser() {
		// Element 0 only; with several users entered, the rest are only in getUsers.
		return m_users[0];
	}

	Integer getSectionId() {
		return getSection().getMemberId();
	}

	STUser[] getAllowedUsers() {
		return m_allowedUsers;
	}
}

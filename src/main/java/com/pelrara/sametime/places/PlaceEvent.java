package com.pelrara.sametime.places;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * An event of a place: entering and leaving it, and its sections and activities coming and going.
 */
public class PlaceEvent extends PlacesEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Requests, with positive ids, that Place sends to the implementation half.
	 */
	static final int ENTER = 1;

	static final int LEAVE = 2;

	/**
	 * Reports have the high bit set, so they are negative as int; the same values recur in other
	 * event classes, which Place tells apart by class.
	 */
	static final int ENTERED = 0x80000001;

	static final int ENTER_FAILED = 0x80000002;

	static final int LEFT = 0x80000003;

	static final int ACTIVITY_ADDED = 0x80000006;

	static final int ADD_ACTIVITY_FAILED = 0x80000007;

	static final int ACTIVITY_REMOVED = 0x80000008;

	static final int SECTION_ADDED = 0x80000009;

	static final int SECTION_REMOVED = 0x8000000A;

	static final int INVITE_15_USER_FAILED = 0x8000000B;

	static final int ADD_ALLOWED_USERS_FAILED = 0x8000000C;

	static final int REMOVE_ALLOWED_USERS_FAILED = 0x8000000D;

	/**
	 * 0 unless a constructor with a reason set it.
	 */
	private int m_reason;

	private Section m_section;

	private int m_type;

	private STUserInstance m_user;

	// the fields of the requests for activities, 1.5 client invitations and allowed users
	private byte[] m_data;

	private String m_inviteText;

	private boolean m_autoInvite;

	private STUser[] m_allowedUsers;

	private Integer m_activityId;

	private String m_idInActivity;

	PlaceEvent(Place place, int id) {
		super(place, id);
	}

	PlaceEvent(Place place, int id, int reason) {
		super(place, id);
		m_reason = reason;
	}

	/**
	 * The place is entered, with the user in mySection.
	 */
	PlaceEvent(Place place, int id, String placeName, Section mySection, EncLevel encLevel,
		boolean placeLimit, boolean isEncrypted, int placeType, String placeCaption) {
		super(place, id);
		m_section = mySection;
	}

	PlaceEvent(Place place, int id, int type, int reason) {
		super(place, id);
		m_type = type;
		m_reason = reason;
	}

	PlaceEvent(Place place, int id, Activity activity) {
		super(place, id);
	}

	PlaceEvent(Place place, int id, Section section) {
		super(place, id);
		m_section = section;
	}

	PlaceEvent(Place place, int id, STUserInstance user, int reason) {
		super(place, id);
		m_user = user;
		m_reason = reason;
	}

	/**
	 * The event's source, the Place given to the constructor.
	 */
	public Place getPlace() {
		return (Place) getSource();
	}

	/**
	 * @return the section added or removed, or the user's own section in the place entered
	 */
	public Section getSection() {
		return m_section;
	}

	/**
	 * @return the reason the place could not be entered or was left, or a request failed
	 */
	public int getReason() {
		return m_reason;
	}

	int getType() {
		return m_type;
	}

	STUserInstance getUser() {
		return m_user;
	}

	byte[] getData() {
		return m_data;
	}

	String getInviteText() {
		return m_inviteText;
	}

	boolean getAutoInvite() {
		return m_autoInvite;
	}

	STUser[] getAllowedUsers() {
		return m_allowedUsers;
	}

	Integer getActivityId() {
		return m_activityId;
	}

	String getIdInActivity() {
		return m_idInActivity;
	}
}

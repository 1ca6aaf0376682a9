package com.pelrara.sametime.places;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A place on the server, entered through a channel of the places service. It is itself the member
 * 0 of the place; it keeps the members known to this user by their member ids, the members whose
 * events this user is subscribed to, and the messages from members not yet known.
 */
public class Place implements PlaceMember {

	/**
	 * Member id 0 is the place itself; getMember answers it without looking in m_members.
	 */
	private static final Integer MEMBER_ID = Integer.valueOf(0);

	private final PlacesComp m_comp;

	/**
	 * Unique per Place object; PlacesEvent.getPlaceId reads it for every event of the place or its
	 * members.
	 */
	private final Integer m_placeId = STCompPart.getUniqueId();

	private final String m_name;

	private final String m_displayName;

	private final EncLevel m_requestedEncLevel;

	private final int m_placeType;

	private final short m_publishMode;

	private String m_password = "";

	private short m_creationMode;

	private boolean m_toStage;

	// the channel asked for or open, and its encryption; kept by the implementation half only
	private Channel m_channel;

	private EncLevel m_encLevel;

	/**
	 * Volatile: set in processPlacesEvent and read by isInPlace, possibly from another thread.
	 */
	private volatile boolean m_inPlace = false;

	private Section m_mySection;

	/**
	 * Volatile, so getMyselfInPlace on another thread sees the user once setMyself has made it;
	 * null until then.
	 */
	private volatile MyselfInPlace m_myself;

	/**
	 * Member id to PlaceMember, for the sections, users and activities known to this user.
	 */
	private final Hashtable m_members = new Hashtable();

	// subscription keys, by member id
	private final Hashtable m_subscribers = new Hashtable();

	/**
	 * Member id to the key of a subscription still waited on; a key of 0 cannot be told apart from
	 * none, as the getters answer 0 for a missing entry.
	 */
	private final Hashtable m_waitingSubscribers = new Hashtable();

	// messages of members not yet known, by the sender's member id
	private final Hashtable m_messages = new Hashtable();

	/**
	 * Copied on write; processPlacesEvent dispatches from the vector it read.
	 */
	private Vector m_listeners = new Vector();

	Place(PlacesComp comp, String name, String displayName, EncLevel encLevel, int placeType,
		short publishMode) {
		m_comp = comp;
		m_name = name;
		m_displayName = displayName;
		m_requestedEncLevel = encLevel;
		m_placeType = placeType;
		m_publishMode = publishMode;
	}

	/**
	 * Enters the place; entered or enterFailed follows.
	 * @param creationMode 0 creates the place when it does not exist, 1 only joins it
	 * @param toStage true to be put in the stage section
	 */
	public void enter(String password, short creationMode, boolean toStage) {
		// Set before ENTER is sent, so whoever handles it can read them through getPassword,
		// getCreationMode and getToStage.
		m_password = password;
		m_creationMode = creationMode;
		m_toStage = toStage;
		sendEvent(new PlaceEvent(this, PlaceEvent.ENTER));
	}

	/**
	 * Leaves the place; left follows.
	 */
	public void leave(int reason) {
		// Only a request; m_inPlace stays true until LEFT comes back.
		sendEvent(new PlaceEvent(this, PlaceEvent.LEAVE, reason));
	}

	public String getName() {
		return m_name;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	/**
	 * @return the user in the place, once the place is entered
	 */
	public MyselfInPlace getMyselfInPlace() {
		return m_myself;
	}

	public Integer getMemberId() {
		return MEMBER_ID;
	}

	public Place getPlace() {
		return this;
	}

	/**
	 * Not added here but sent as ADD_LISTENER; it joins m_listeners only when LISTENER_ADDED comes
	 * back, and hears nothing until then.
	 */
	public void addPlaceListener(PlaceListener listener) {
		sendEvent(new PlaceMemberEvent(this, PlaceMemberEvent.ADD_LISTENER, listener));
	}

	/**
	 * Removal is immediate, unlike adding; removing a listener never added changes nothing.
	 */
	public synchronized void removePlaceListener(PlaceListener listener) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(listener);
		m_listeners = v;
	}

	private synchronized void addListener(Object listener) {
		Vector v = (Vector) m_listeners.clone();
		v.addElement(listener);
		m_listeners = v;
	}

	public void processPlacesEvent(PlacesEvent event) {
		// Checked before the PlaceEvent test, as LISTENER_ADDED comes as a PlaceMemberEvent.
		if (event instanceof PlaceMemberEvent && event.getId() == PlaceMemberEvent.LISTENER_ADDED) {
			addListener(((PlaceMemberEvent) event).getListener());
		}
		if (!(event instanceof PlaceEvent)) {
			return;
		}
		PlaceEvent e = (PlaceEvent) event;
		// State is set before the listeners are told, so isInPlace already reflects the new state
		// inside their callbacks.
		if (e.getId() == PlaceEvent.ENTERED) {
			m_inPlace = true;
		} else if (e.getId() == PlaceEvent.LEFT || e.getId() == PlaceEvent.ENTER_FAILED) {
			m_inPlace = false;
		}
		Vector listeners = m_listeners;
		for (int i = 0; i < listeners.size(); i++) {
			PlaceListener listener = (PlaceListener) listeners.elementAt(i);
			// Ids not listed, such as the ENTER and LEAVE requests, reach no listener.
			switch (e.getId()) {
			case PlaceEvent.ENTERED:
				listener.entered(e);
				break;
			case PlaceEvent.ENTER_FAILED:
				listener.enterFailed(e);
				break;
			case PlaceEvent.LEFT:
				listener.left(e);
				break;
			case PlaceEvent.SECTION_ADDED:
				listener.sectionAdded(e);
				break;
			case PlaceEvent.SECTION_REMOVED:
				listener.sectionRemoved(e);
				break;
			case PlaceEvent.ACTIVITY_ADDED:
				listener.activityAdded(e);
				break;
			case PlaceEvent.ACTIVITY_REMOVED:
				listener.activityRemoved(e);
				break;
			case PlaceEvent.ADD_ACTIVITY_FAILED:
				listener.addActivityFailed(e);
				break;
			case PlaceEvent.INVITE_15_USER_FAILED:
				listener.invite15UserFailed(e);
				break;
			case PlaceEvent.ADD_ALLOWED_USERS_FAILED:
				listener.addAllowedUsersFailed(e);
				break;
			case PlaceEvent.REMOVE_ALLOWED_USERS_FAILED:
				listener.removeAllowedUsersFailed(e);
				break;
			}
		}
	}

	/**
	 * Every request of the place and of its members goes through here to the component.
	 */
	void sendEvent(STEvent event) {
		m_comp.sendEvent(event);
	}

	Integer getPlaceId() {
		return m_placeId;
	}

	int getPlaceType() {
		return m_placeType;
	}

	EncLevel getRequestedEncLevel() {
		return m_requestedEncLevel;
	}

	short getPublishMode() {
		return m_publishMode;
	}

	short getCreationMode() {
		return m_creationMode;
	}

	String getPassword() {
		return m_password;
	}

	boolean getToStage() {
		return m_toStage;
	}

	Channel getChannel() {
		return m_channel;
	}

	void setChannel(Channel channel) {
		m_channel = channel;
	}

	EncLevel getEncLevel() {
		return m_encLevel;
	}

	void setEncLevel(EncLevel encLevel) {
		m_encLevel = encLevel;
	}

	boolean isInPlace() {
		return m_inPlace;
	}

	Section getMySection() {
		return m_mySection;
	}

	/**
	 * Puts the user in the section; a section not yet known is added, its record coming later.
	 */
	void setMySection(Integer sectionId) {
		PlaceMember section = getMember(sectionId);
		// Nothing under that id, or a member that is not a Section, is replaced by a new Section
		// made with key 0.
		if (!(section instanceof Section)) {
			section = new Section(m_comp.getSession(), this, sectionId, 0);
			addMember(section);
		}
		m_mySection = (Section) section;
		// The user may not exist yet; setMyself then takes m_mySection, so either order leaves the
		// user in the section.
		if (m_myself != null) {
			m_myself.m_section = m_mySection;
		}
	}

	/**
	 * Makes the logged-in user the member of that id.
	 */
	void setMyself(Integer memberId) {
		// Looks up the community component by its registered name for the logged-in user's id,
		// name and login id.
		STUserInstance me = ((CommunityService) m_comp.getSession().getCompApi(
			"com.pelrara.sametime.community.STBase")).getLogin().getMyUserInstance();
		m_myself = new MyselfInPlace(m_comp.getSession(), memberId, this, m_mySection, me.getId(),
			me.getName(), me.getLoginId());
		// Also stored as a member, so getMember finds the user under that id.
		addMember(m_myself);
	}

	PlaceMember getMember(Integer memberId) {
		return MEMBER_ID.equals(memberId) ? this : (PlaceMember) m_members.get(memberId);
	}

	void addMember(PlaceMember member) {
		// A member of the same id replaces the one before; a null member id throws
		// NullPointerException, as Hashtable takes no null keys.
		m_members.put(member.getMemberId(), member);
	}

	PlaceMember removeMember(Integer memberId) {
		// Null when no member has that id.
		return (PlaceMember) m_members.remove(memberId);
	}

	boolean isSubscribed(Integer memberId) {
		return m_subscribers.containsKey(memberId);
	}

	void addSubscriber(Integer memberId, int key) {
		// A second subscription for the same member replaces its key.
		m_subscribers.put(memberId, Integer.valueOf(key));
	}

	void removeSubscriber(Integer memberId) {
		m_subscribers.remove(memberId);
	}

	boolean isWaitingSubscriber(Integer memberId) {
		return m_waitingSubscribers.containsKey(memberId);
	}

	void addWaitingSubscriber(Integer memberId, int key) {
		m_waitingSubscribers.put(memberId, Integer.valueOf(key));
	}

	/**
	 * @return the key of the subscription asked for, 0 when none is
	 */
	int getWaitingSubscriber(Integer memberId) {
		Integer key = (Integer) m_waitingSubscribers.get(memberId);
		return key == null ? 0 : key.intValue();
	}

	int removeWaitingSubscriber(Integer memberId) {
		Integer key = (Integer) m_waitingSubscribers.remove(memberId);
		return key == null ? 0 : key.intValue();
	}

	/**
	 * @return true if messages of that sender were already waiting for its properties
	 */
	boolean addMessage(IncomingMessage message) {
		Vector messages = (Vector) m_messages.get(message.getSenderId());
		// The first message of sender 7 returns false and starts its list; a second one returns
		// true.
		boolean waiting = (messages != null);
		if (!waiting) {
			messages = new Vector();
			m_messages.put(message.getSenderId(), messages);
		}
		messages.addElement(message);
		return waiting;
	}

	/**
	 * @return the messages of the sender that waited, no longer kept
	 */
	Vector getMessages(Integer senderId) {
		// Removed, so a second call for the same sender gets an empty vector; the caller never
		// gets null.
		Vector messages = (Vector) m_messages.remove(senderId);
		return messages == null ? new Vector() : messages;
	}
}

package com.pelrara.sametime.awareness;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.Dumpable;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is an implementation to the WIO component.
 * This component allows client to collect status information for watched
 * objects.
 * The WIO service is requested again if the connection to the server was lost.
 *
 */
public class AwarenessImpl extends STCompImpl 
	implements ChannelListener, LoginListener, ServiceListener
{
	static final short REQUEST_NO_REQUEST = 0;	
	static final short RECIEVE_NO_EVENT = 0;
	/**
	 * Contains the operations for returned information.
	 */
	static final short RECIEVE_SNAPSHOT			     = 500;
	/**
	 * Contains the operations for returned information.
	 */
	static final short RECIEVE_UPDATE			 = 501;
	/**
	 * Request operation: add watches.
	 */
	static final short REQUEST_ADD			 = 104;
	/**
	 * Request operation: remove watches.
	 */
	static final short REQUEST_REMOVE		 = 105;
	/**
	 * Contains the operation for returned information or request.
	 */
	static final short CLEAR_GROUP_CONTENT		 = 502;
	private static final int PROT_VERSION_WIO_WITH_ATTS	 = 0x30005;
	private static final int PROT_VERSION_WIO_WITH_NET_ICON	 = 0x30006;
	private String m_serverName = "";	
	private CommunityService m_comm;
	private ChannelService m_channelService;
	Channel m_channel;
	private boolean m_serviceRequested = false;
    
	private boolean m_serviceUp = false;
	int m_maxAttributeSize;
	private AttributeProtocol m_attribImpl;
	
	WioEntityTable m_watchedEntities;
	WatchedObjectsFactory m_objectFactory = new WatchedObjectsFactory();
	// until the channel is opened, we have no idea if the server
    // supports netIcon
	private boolean m_isNetIconSupported = false;
//  Memeber that contain the Id of the user that this object
    // belong to
	STUserInstance m_loginInfo;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awareness");
    
	/**
	 * AwarenessImpl Constructor.
	 *
	 * @throws DuplicateObjectException
	 * (thrown from STCompImpl() )
	 */
	public AwarenessImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.awareness.AwarenessComp", session);
		// get reference to other components:
		m_comm = (CommunityService) session.getCompApi(
			"com.pelrara.sametime.community.STBase");
		if (m_comm != null) {
			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);
		}
		
		m_channelService = (ChannelService) session.getCompApi(
			"com.pelrara.sametime.community.STBase");
			
		m_watchedEntities = new WioEntityTable(this);
		
		// load and create attribute protocol implementation 
        //used by default version.
		loadProtocolImpl();
	}
	/**
	 * Start the service 
     * @see com.pelrara.sametime.core.comparch.STCompImpl#start()
	 */
	public void start() {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "start", 
                this + ": Start Called.");
		}
		Debug.stAssert(m_comm != null);
	}

	/**
	 * Tells service to shutdown, remove listeners.
     * @see com.pelrara.sametime.core.comparch.STCompImpl#stop()
	 */
	public void stop() {
		// Listeners are removed so no login or service event can reopen the channel after
		// stopping.
		super.stop();
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "stop", 
                this + ": Stop Called.");
		}
		m_comm.removeLoginListener(this);
		m_comm.removeServiceListener(this);
		if (m_channel != null) {
			destroyWIOChannel();
		}
	}
	
	// inject dependent components as they are loaded (invoked automatically by
	// underlying
	// architecture)
	/**
     * @see com.pelrara.sametime.core.comparch.STCompImpl#componentLoaded(com.pelrara.sametime.core.comparch.STCompApi)
     */
    public void componentLoaded(STCompApi api) {
		// Covers the case where the community component loads after this one, so its listeners are
		// added exactly once.
		if (m_comm == null && api instanceof CommunityService) {
			m_comm = (CommunityService) api;
			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);
		}
		if (m_channelService == null && api instanceof ChannelService) {
			m_channelService = (ChannelService) api;
		}
	}

	// create a watch list
	/**
	 * Request the creation of a session.
	 * Nothing is done if the session already exists.
	 * @param sessionId the identification of the session to create.
	 */
	public void createList(Integer sessionId) {
		if (!m_watchedEntities.isSessionExists(sessionId)) {
			Session session = new Session(sessionId, true);
			m_watchedEntities.addSession(session);
		}
	}

	/**
	 * Request the destruction of a session.
	 * Nothing is done if the session does not exists.
	 * @param sessionId the identification of the session to destroy.
	 */
	public void destroyList(Integer sessionId) {
		if (m_watchedEntities.isSessionExists(sessionId)) {
			// Watches are released first so the server gets remove requests while the session
			// still lists its entities.
			resetList(sessionId);
			m_watchedEntities.removeSession(sessionId);
		}
	}

	/**
	 * Watch a collection of objects.
	 * If we are not already watching a submitted group, then the group is
	 * added to m_watchedEntities with the sessionId as a listener, and an
	 * invisible session is created for the group members.
	 *
	 * However if we are already watching the group:
	 * a)  We will add the sessionId to the group listener.
	 * b)  Go through all the group members in the m_watchedEntities,  and send 
     *   snapshot event with the 
     *           status of each user
	 * 
	 * Objects that are newly watched are submitted to the server.
	 * 
	 * @param sessionId identification of the session.
	 * @param objects objects to watch.
	 */
    void watchObjects(Integer sessionId, STObject[] objects) {
		// Watch requests for an unknown session are dropped entirely.
		if (m_watchedEntities.isSessionExists(sessionId)) {
			Vector entities = new Vector();
			for (int i = 0; i < objects.length; i++) {
				Object entity = null;
				if (objects[i] != null ) {
					if (objects[i] instanceof STGroup) {
						entity = watchGroup(sessionId, (STGroup) objects[i]);
					}
					else {
						entity = watchObject(sessionId, objects[i]);
					}
				}
				if (entity != null) {
					entities.addElement(entity);
				}
			}
			// Only entities that were not already watched reach the server; an empty vector sends
			// nothing.
			submitList(entities, REQUEST_ADD);
		}
	}

	/**
	 * Watch an object.
	 * @param sessionId sessionId of session in which is the object
	 * @param object object to watch
	 * @return WioObject or null if object is already watched
	 */
	private WioObject watchObject(Integer sessionId, STObject object) {
		WioObject entity = m_watchedEntities.getObj(object.getId());
		
		// An entity with no watching session is treated as new and sent to the server again; an
		// already watched one is not resent, only replayed locally to the new session.
		if (entity != null && entity.isWatchedBySession()) {
			entity.addWatch(sessionId);
			// Invisible sessions belong to groups and never receive events; only visible sessions
			// get the current status and attribute replay.
			if (m_watchedEntities.getSession(sessionId).isVisible()) {
				if (entity.getWatchedObject() instanceof STWatchedUser) {
					STWatchedUser user = entity.getWatchedObject();
					if (user.getStatus() != null) {
						// notify only for this user with current status
						STWatchedUser[] users = {(STWatchedUser)user.clone()};
						sendEvent(new StatusEvent(this, StatusEvent.USER_STATUS_CHANGED, sessionId,
							users));
					}
				}

				// send attribute update event
				if (m_attribImpl != null) {
					if (entity.getWatchedObject().getAttributes().size() > 0) {
						STWatchedObject attribUpdate = (STWatchedObject) entity.getWatchedObject().clone();
						m_attribImpl.sendAttributesSnapshot(attribUpdate, sessionId);
					}
				}
			}
			return null;
		}
		
		STWatchedObject watchedObject = m_objectFactory.getWatchedObject(object);
		entity = m_watchedEntities.addObjWatch(watchedObject, m_objectFactory.getType(object), sessionId);
		return entity;
	}
	
	/**
	 * Watch a group.
	 * @param sessionId sessionId of session in which is the object
	 * @param group group to watch
	 * @return WioGroup or null if group is already watched
	 */
	private WioGroup watchGroup(Integer sessionId, STGroup group) {
		WioGroup entity = m_watchedEntities.getGroup(group.getId());
		
		// The first watcher of a group creates it together with a private invisible session that
		// later collects the group's members; the group is then submitted to the server.
		if (entity == null) {			
			// add the group and invisible session
			entity = m_watchedEntities.addGroupWatch(group, sessionId);
			Session session = new Session(getUniqueId(), false);
			m_watchedEntities.addSession(session);
			entity.setInvisibleSession(session.getId());
			return entity;
		}
		else {
			entity.addWatch(sessionId);
		}
		
		// for previous watch notification
		WioObject[] users = m_watchedEntities.getUsersInGroups(group);
		
		// A later watcher of an existing group gets the current members replayed with the group
		// set on each copy, and nothing is sent to the server.
		if (users != null) {
			STWatchedUser[] watchedObjects = new STWatchedUser[users.length];
			for (int j = 0; j < users.length; j++) {
				watchedObjects[j] = (STWatchedUser)users[j].getWatchedObject().clone();
				watchedObjects[j].setGroup(group);
			}
			
			sendEvent(new StatusEvent(this, StatusEvent.USER_STATUS_CHANGED, sessionId, watchedObjects));
			
			// notify for the attribute snapshot if supported
			if (m_attribImpl != null) {
				for (int k = 0; k < watchedObjects.length; k++) {
					m_attribImpl.sendAttributesSnapshot(watchedObjects[k], sessionId);					
				}
			}
		}
		
		return null;
	}

	/**
	 * Stop watching list of entities.
	 * @param sessionId identification of the session.
	 * @param objects objects to stop watch.
	 */
	void stopWatch(Integer sessionId, STObject[] objects) {
		Vector entities = new Vector();
		Object entity = null;

		for (int i = 0; i < objects.length; i++) {
			// Unlike watchObjects, null entries are not skipped here; they go to stopObjectWatch.
			if (objects[i] instanceof STGroup) {
				entity = stopGroupWatch(sessionId, (STGroup) objects[i]);
			}
			else {
				entity = stopObjectWatch(sessionId, objects[i]);
			}

			if (entity != null) {
				entities.addElement(entity);
			}
		}
		submitList(entities, REQUEST_REMOVE);
	}

	/**
	 * Stop watch an object give an session identification.
	 * @param sessionId identification of the session.
	 * @param object object to stop watch.
	 * @return the entity if no session watches it anymore, otherwise null.
	 */
	private WioObject stopObjectWatch(Integer sessionId, STObject object) {
		// remove the watch
		WioObject entity = m_watchedEntities.removeObjWatch(object, sessionId);
		
		// check if any other session watch this object
		if (entity == null || entity.isWatchedBySession()) {
			return null;
		}
		return entity;
	}

	/**
	 * Stop watch an group give an session identification.
	 * @param sessionId identification of the session.
	 * @param group group to stop watch.
	 * @return the entity if the group is not watched anymore, otherwise null.
	 */
	private WioGroup stopGroupWatch(Integer sessionId, STGroup group) {
		WioGroup entity = m_watchedEntities.removeGroupWatch(group, sessionId);
		// The group is removed from the server only when its last watcher leaves; its members,
		// held by the invisible session, are released too.
		if (entity != null && m_watchedEntities.getGroup(group.getId()) == null) {
			// remove all providers with this group id as group id
			resetList(entity.getInvisibleSessionId());
		}
		else {			
			entity = null;
		}
		return entity;
	}

	/**
	 *  Submit changes to WIO channel.
     * given a collection of watched entities and sends them
     * to the channel.
	 * @param entities Object that inherit from <code>WioEntity</code>
	 */
	private void submitList(Vector entities, short msgType) {
		// Changes made while the channel is down are not queued; they reach the server via
		// rewatchEntities when the channel reopens.
		if ( (m_channel != null) && (m_channel.isOpen()) && (entities.size() > 0)) {
			byte[] data = generateWatchMessage(entities);
			m_channel.sendMsg(msgType, data, false);
		}
	}

	/**
	 * Empty a presence list.
	 */
	public void resetList(Integer sessionId) {
		if (m_watchedEntities.isSessionExists(sessionId)) {
			Vector usersList = m_watchedEntities.sessionUsers(sessionId);
			Vector groupList = m_watchedEntities.sessionGroups(sessionId);
			STObject[] objects = new STObject[usersList.size()];
			usersList.copyInto(objects);
			// Users are released before groups, each with its own remove request.
			stopWatch(sessionId, objects);
			objects = new STObject[groupList.size()];
			groupList.copyInto(objects);
			stopWatch(sessionId, objects);
		}
	}
	/**
	 * True if service is up and ready.
	 */
	protected boolean isServiceAvailable() {
		return m_serviceUp;
	}

    /**
     * @see com.pelrara.sametime.community.ChannelListener#channelOpened(com.pelrara.sametime.community.ChannelEvent)
     */
    public void channelOpened(ChannelEvent event) {
		if (m_logger.isLoggable(Level.FINE)) {
			m_logger.fine("WIO channel was opened, from user id [" + m_loginInfo.getId().getId() + "]");
		}
		
		Channel ch = event.getChannel();
		// Only one WIO channel exists at a time; every channel callback asserts the event belongs
		// to m_channel.
		Debug.stAssert(m_channel == ch);
		m_serverName = m_channel.getRemoteInfo().getCommunityName();
		
		// check if server supports netIcon
		if (m_channel.getProtocolVersion() >= PROT_VERSION_WIO_WITH_NET_ICON) {
			m_isNetIconSupported = true;
		}
		else {
			m_isNetIconSupported = false;
		}
		
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, getClass().getName(), "channelOpened", 
                "AwarenessService: m_isNeticonSupported = "+m_isNetIconSupported);
		}
		
		// Check if attributes are supported
		// read the max size allowed for an attribute
		if (m_channel.getProtocolVersion() >= PROT_VERSION_WIO_WITH_ATTS) {
			try {
				NdrInputStream input = 
					new NdrInputStream(m_channel.getCreateData());
				// The create data starts with the maximum attribute size; if it cannot be read,
				// m_maxAttributeSize keeps its previous value (zero on first open).
				input.loadMark();

				m_maxAttributeSize = input.readInt();
			}
			catch (java.io.IOException e) {	
				if (m_logger.isLoggable(Level.WARNING)) {
					m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
				}			
			}
			if (m_attribImpl != null) m_attribImpl.setFilter();
		}

		// dispatch the service up event
		sendEvent(new AwarenessServiceEvent(this, AwarenessServiceEvent.SERVICE_AVAILABLE));
		
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "channelOpened", 
                "WIO: SERVICE-UP");
		}
		// Set after the service-up event is dispatched and before rewatching, so
		// isServiceAvailable is still false while listeners handle that event.
		m_serviceUp = true;

		// After a reconnect the server knows nothing about our watches, so every entity is resent
		// in one add request, then attributes are resent.
		if (!m_watchedEntities.isEmpty()) {
			rewatchEntities();
			if (m_attribImpl != null) m_attribImpl.resendAttributes();
		}
	}

    /**
     * @see com.pelrara.sametime.community.ChannelListener#channelMsgReceived(com.pelrara.sametime.community.ChannelEvent)
     */
    public void channelMsgReceived(ChannelEvent event) {
		boolean handled = false;
		Channel ch = event.getChannel();
		Debug.stAssert(m_channel == ch);
    	// check wether the message is not an attribute message
		switch (event.getMessageType()) {
			case	RECIEVE_SNAPSHOT: // snapshot's relevant also for attributes
			case	RECIEVE_UPDATE: // update's are relevant also for attributes
				changeUsersStatus(event.getMessageType(), event.getData());
				handled = true;
				break;
			case	CLEAR_GROUP_CONTENT:
				clearGroup(event.getData());
				handled = true;
				break;
			case	RECIEVE_NO_EVENT:
				handled = false;
				break;
		}
		
		// feed rest of messages to the attribute protocol implementation
		if (!handled && m_attribImpl != null) {
			m_attribImpl.handleMsg(event.getMessageType(), event.getData(), 
				event.isEncrypted());	
		}
	}

    /**
     * @see com.pelrara.sametime.community.ChannelListener#channelOpenFailed(com.pelrara.sametime.community.ChannelEvent)
     */
    public void channelOpenFailed(ChannelEvent event) {
		//channel open failed
		Channel ch = event.getChannel();
		Debug.stAssert(m_channel == ch);
		// Every failure reason except 0x80000005 causes the service to be requested again; that
		// one reason leaves the component without a channel until the next login or service event.
		boolean requestAgain = event.getReason() != 0x80000005;
		channelDestroyed(event.getReason(), event.getData(), requestAgain);
	}

    /**
     * @see com.pelrara.sametime.community.ChannelListener#channelClosed(com.pelrara.sametime.community.ChannelEvent)
     */
    public void channelClosed(ChannelEvent event) {
		//channel closed
		if (m_logger.isLoggable(Level.INFO)) {
			m_logger.info("WIO channel was closed, reason ["
				+ event.getReason() + "]");
		}

		Channel ch = event.getChannel();
		Debug.stAssert(m_channel == ch);
		channelDestroyed(event.getReason(), event.getData(), true);
	}

	/**
	 * Channel was destroyed.
	 * @param reason reason why channel was destroyed. 
	 * @param data addtional data.
	 * @param requestAgain if true then should request new channel.
	 */
	private void channelDestroyed(int reason, byte[] data,
									boolean requestAgain) {
		// The channel is cleared first so submitList and isChannelOpen stop sending while the
		// cached state is reset.
		m_channel = null;
		m_serviceUp = false;
		//dispatch the service down event
		sendEvent(new AwarenessServiceEvent(this, AwarenessServiceEvent.SERVICE_UNAVAILABLE));
		
		Enumeration list = m_watchedEntities.getUsers();
		STWatchedUser user = null;
		// All watched users are reset to a shared type-0 status, the same value changeUsersStatus
		// uses for "no status", since the server connection no longer backs the old values.
		STUserStatus status = new STUserStatus((short) 0, 0, "");
		while (list.hasMoreElements()) {
			WioObject entity = (WioObject) list.nextElement();
			if (entity.getWatchedObject() instanceof STWatchedUser)
			{
				user = entity.getWatchedObject();
				user.setStatus(status);
			}
		}
		list = m_watchedEntities.getGroups();
		while (list.hasMoreElements()) {
			WioGroup group = (WioGroup) list.nextElement();
			m_watchedEntities.clearGroupContent(group.getSTGroup());
		}
		if (requestAgain) {
			requestBLService();
		}
	}

    /**
     * @see com.pelrara.sametime.community.ServiceListener#serviceAvailable(com.pelrara.sametime.community.ServiceEvent)
     */
    public void serviceAvailable(ServiceEvent event) {
		// Any other service type is ignored.
		if (event.getServiceType() == SvcTypes.ST_SVC_TYPE_WIO) {
			// A channel is opened only when none exists and we are logged in, so repeated
			// availability events do not open duplicates.
			if ( (m_channel == null) && (m_comm.isLoggedIn())) {
				if (m_logger.isLoggable(Level.FINE)) {
					m_logger.fine("Buddylist service (ST_SVC_TYPE_WIO) availability event received.  Opening channel to service");
				}
				createWIOChannel();
			}
		}
	}

    /**
     * @see com.pelrara.sametime.community.LoginListener#loggedIn(com.pelrara.sametime.community.LoginEvent)
     */
    public void loggedIn(LoginEvent event) {
		// A login is expected to start with no channel; the previous one is cleared in
		// channelDestroyed or stop.
		Debug.stAssert(m_channel == null);
		if (!m_serviceRequested)
		{
			requestBLService();
		}
		// m_loginInfo is only set here, so channelOpened's log line assumes loggedIn has already
		// run.
		m_loginInfo = m_comm.getLogin().getMyUserInstance();
		
	}


    /**
     * Not used.
     */
    public void communitiesQueried(String[] availableCommunities) {
	}

    /**
     * @see com.pelrara.sametime.community.LoginListener#loggedOut(com.pelrara.sametime.community.LoginEvent)
     */
    public void loggedOut(LoginEvent event) {
		//one of our dependencies has gone down.
		m_serviceRequested = false;
	}

	// changes the status to the subscribers that watch on them,
	// and information for the entities that we watch on them that are on the list
	/**
	 * Change in the user's status.
     * This method parses a snapshot or update message and notifies
	 * the sessions about the watched users whose status changed.
	 */
	private void changeUsersStatus(short action, byte buffer[])
	{	
		NdrInputStream input = new NdrInputStream(buffer);
		STWatchedUser user;	
		Vector userList = new Vector();
		Vector userForAttersList = new Vector();
		boolean isAttributeHandling;
		
		try {
			int count;
			if (action == RECIEVE_SNAPSHOT)	{
				// A snapshot carries a leading count; an update never has one and always describes
				// exactly one user, so the loop body is shared by both.
				count = input.readInt();
			}
			else { // only one user in update.
				count = 1;
			}
			// handle the loop
			for (;count > 0; count--) {
				// Each envelope is bracketed by loadMark and skipMarks, so an envelope with
				// another revision number, or with trailing fields this reader does not consume,
				// is stepped over without losing the position of the next one.
				input.loadMark();

				short revisionNo = input.readShort();
				// only revision 2 envelopes are handled
				if (revisionNo == 2) {
					// Revision-2 envelope layout as read here: user id, group id string (empty
					// when not from a group), a status-present byte, then vp url, type, time
					// reference, title and text only when that byte is non-zero, then a net icon
					// string only when the channel version has it.
					STId origUserId = new STId(input);
					
					STId groupId = new STId(input.readUTF(), origUserId.getCommunityName());
					
					boolean statusExist;
					if (input.readByte() !=0) {
						statusExist = true;
					} else {
						statusExist = false;
					}
					// now the status string and title
					short type;
					String statusText;
					String statusTitle;
					if (statusExist) {
					
						// skip vp url
						input.readUTF();

						// set type
						type = input.readShort();
						// A type of zero is reserved below for "no status", so a real zero from
						// the server is remapped to -32768 to keep the two cases apart.
						if (type == 0) {
							type = -32768;
						}

						// skip the time reference
						input.readInt();

						// set text
						statusTitle = input.readUTF();
						
						// read status
						statusText = input.readUTF();
					}
					else {
						// set not reacable type
						type = 0;
						statusText = statusTitle = "";
					}

					String netIconId = null;
					// read netIcon only if server supports it
					if (m_isNetIconSupported) {
						// read netIcon url
						netIconId = input.readUTF();
					}

					// check if the attribute part needs to be handled
					isAttributeHandling = ((m_attribImpl != null) &&  
						(action == RECIEVE_SNAPSHOT) && 
						checkNeedForAttributeDispatch(origUserId, groupId, statusExist));
					
					// set the user's status

					WioObject watchedObject = m_watchedEntities.setUserStatus(
						origUserId, groupId, statusText,
						type, statusTitle, netIconId);
										
					// A user without status has no valid attributes, so the cached attribute list
					// is dropped to avoid dispatching stale values later.
					if (!statusExist) {
						// empty the cache attribute list
						watchedObject.getWatchedObject().getAttributes().clear();
					}
					
			
					// clone the user and send update parcel
					
					user = createUserGroupObject(watchedObject, groupId); // set group ref in user object (if exist)					
					userList.addElement(user);

					// A non-empty group id means the status came through a watched group; the user
					// is then also watched under that group's invisible session, at most once, so
					// removing the group later releases the user.
					if (! groupId.getId().equalsIgnoreCase("")) {
					    // check if this is a public group and that we treat it
						if (user.getGroup() != null) {
							WioGroup entity = m_watchedEntities.getGroup(groupId);
							// entity is not checked for null here; this relies on user.getGroup()
							// being set only when createUserGroupObject found the group in the
							// table.
							if (!watchedObject.isWatched(entity.getInvisibleSessionId())) {
								watchObjects(entity.getInvisibleSessionId(), new STObject[] {watchedObject.getWatchedObject()});
							}
						}
						else {
							if (m_logger.isLoggable(Level.INFO)) {
								m_logger.info("Received a status event for a user in a public group, but the public group is not in our watch list: User ID = "+watchedObject.getWatchedObject().getId().getId()+" Group ID = "+groupId);
							}
						}
					}

					// if we need to fire attribute notification send it
					if (isAttributeHandling) {
						userForAttersList.addElement(user);
					}
				}
				
				// Must run for every envelope, handled or not; removing it would leave the stream
				// mid-record and misread every following user in the snapshot.
				input.skipMarks();
			}

			// Status events go out before the attribute snapshot, so listeners see the new status
			// first.
			notifyStatusChange(userList);
			
			// send the attribute notification
			if (userForAttersList.size() > 0) {
				m_attribImpl.sendAttributesSnapshot(userForAttersList);
			}
		}
		catch (java.io.IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Check if the event needs to generate an attribute notification occrned.
	 * @param origUserId user id.
	 * @param publicCommunityId id of the group the status came with.
	 * @param statusExist true if the message contained a status.
	 */
	private boolean checkNeedForAttributeDispatch(STId origUserId, STId publicCommunityId, boolean statusExist ) {
		boolean needAtributes = false;
		if (statusExist) {
			// get the watch entry
			WioObject watchedObject = m_watchedEntities.getObj(origUserId);
			// look if there are any attributes to watch
			if (watchedObject != null && watchedObject.getWatchedObject().getAttributes().size() > 0) {
				// check if not from public group
				if (!watchedObject.isWatched(publicCommunityId)) {
					needAtributes = true;
				}
			}
		}
		return needAtributes;
	}
	
	/**
	 * Send a watch request for all the watched entities.
	 */
	private void rewatchEntities() {
		Vector entities = m_watchedEntities.getAllWatchedEntities();
		byte[] data = generateWatchMessage(entities);
		m_channel.sendMsg(REQUEST_ADD, data, false);
	}


	/**
	 * Create a copy of the watched user for dispatching.
     * 
	 * @param userEntity WioObject user
	 * @return STWatchedUser with its group set if the watched user
	 * is member of a watched group.
	 */
	private STWatchedUser createUserGroupObject(WioObject userEntity, STId publicCommunityId) {
		STWatchedUser guser = (STWatchedUser)userEntity.getWatchedObject().clone();

		
		if (publicCommunityId != null && !publicCommunityId.getId().equalsIgnoreCase("")) {
			WioGroup group = m_watchedEntities.getGroup(publicCommunityId);
			if (group != null) {
				guser.setGroup(group.getSTGroup());
			}
		}
		
		return guser;
	}

	/**
	 * Send the new status notification.
	 * @param updates the users whose status should be notified. 
	 */
	private void notifyStatusChange(Vector updates) {
		// Users are grouped per visible session so each session receives one event with all its
		// changes, instead of one event per user.
		Hashtable dispatchList = new Hashtable();
		Enumeration sessions;
		Vector prevList;
		Enumeration entry;
		STWatchedUser user;

		entry = updates.elements();
		while (entry.hasMoreElements()) {
			user = (STWatchedUser) entry.nextElement();
			
			// get the wio entity for this user
			if (user.getGroup() != null) {
			    // A user reported through a group is delivered to the sessions watching the group,
			    // not to those watching the user directly.
			    sessions = m_watchedEntities.getGroupWatchingSessions(user.getGroup().getId());
			}
			else {
			    sessions = m_watchedEntities.getObjWatchingSessions(user.getId());
			}

			// go all the sessions
			while((sessions != null) && sessions.hasMoreElements()) {
				Integer sessionId = (Integer)sessions.nextElement();
				
				if (m_watchedEntities.getSession(sessionId).isVisible()) {				
					// get the list of sessions to nofy the users event
					//to be notifyed
					prevList = (Vector) dispatchList.get(sessionId);
					
					if (prevList  == null) {
						prevList = new Vector();
						dispatchList.put(sessionId, prevList); 
					}
					prevList.addElement(user);
				}
			}
		}
		
		// create a dispatch list with its users
		sessions = dispatchList.keys();
		while (sessions.hasMoreElements()) {
			Integer sessionId = (Integer) sessions.nextElement();
			prevList = (Vector) dispatchList.get(sessionId);
			
			// create a event and collect all updated status users
			STWatchedUser[] updateList = new STWatchedUser[prevList.size()];
			prevList.copyInto(updateList);
			sendEvent(new StatusEvent(this, StatusEvent.USER_STATUS_CHANGED,	sessionId,
									  updateList));
		}
	}

	
	private void clearGroup(byte[] data) {
		NdrInputStream input = new NdrInputStream(data);
		STId groupId;

		try	{
			// The leading short is skipped; only the group id follows.
			input.readShort(); // skip header.
			groupId = new STId(input);
		}
		catch(java.io.IOException e) {
			groupId = null;
			// not really handle
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
		
		// If the id could not be read, groupId is null and the lookup decides what happens.
		Enumeration sessions = m_watchedEntities.getGroupWatchingSessions(groupId);
		if (sessions != null) {
			
			STGroup group = m_watchedEntities.getGroup(groupId).getSTGroup();
			
			// for all sessions
			while (sessions.hasMoreElements()) {
				Integer sessionId = (Integer)sessions.nextElement();
				// Every watcher is told the group is cleared before its content is dropped
				// locally.
				sendEvent(new StatusEvent(this, StatusEvent.GROUP_CLEARED, sessionId, group));
			}
			// clear the group nad remove all people from the group watched by this group
			m_watchedEntities.clearGroupContent(group);
		}
	}
	
	private void requestBLService() {
		if (m_comm.isLoggedIn()) {
			m_serviceRequested = true;
			m_comm.senseService(SvcTypes.ST_SVC_TYPE_WIO);
		}
	}

	private void createWIOChannel() {
		m_channel = m_channelService.createChannel(SvcTypes.ST_SVC_TYPE_WIO,
												   SvcTypes.ST_PROT_TYPE_WIO,
				                                   PROT_VERSION_WIO_WITH_NET_ICON,
				                           EncLevel.ENC_LEVEL_NONE, null, null);
		m_channel.addChannelListener(this);
		m_channel.open();
	}

	private void destroyWIOChannel() {
		// Closing does not fire channelClosed handling here since the listener is removed right
		// after; m_channel is left as is.
		m_channel.close(0, null);
		m_channel.removeChannelListener(this);
		m_serviceRequested = false;
	}

	//create byte array for channel.sendMsg() given a collection of
	// WioEntity objects
	private byte[] generateWatchMessage(Vector entities) {
		// Wire format: entity count as an int, then each entity's own dumped form; on write
		// failure the partial buffer is still returned and sent.
		NdrOutputStream buff = new NdrOutputStream();
		try {
			buff.writeInt(entities.size());
			Enumeration eList = entities.elements();
			while (eList.hasMoreElements()) {
				((Dumpable)eList.nextElement()).dumpToStream(buff);
			}
		}
		catch (java.io.IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
		return buff.toByteArray();
	}

	
	
	/**
     * @see com.pelrara.sametime.core.comparch.STCompImpl#processSTEvent(com.pelrara.sametime.core.comparch.STEvent)
     */
    public void processSTEvent(STEvent event) {
		if ( event instanceof StatusEvent ) {
			processStatusEvent((StatusEvent)event);
		}
		else if (event instanceof AttributeEvent && m_attribImpl != null) {
			m_attribImpl.processSTEvent(event);
		}
		else {
			// handle api life-cycle:
			super.processSTEvent(event);
		}
	}

	/**
	 * Handles the status events that are consumed by this component.
	 * 
	 * @see com.pelrara.sametime.core.comparch.STCompImpl#processSTEvent(com.pelrara.sametime.core.comparch.STEvent)
	 */
	protected void processStatusEvent(StatusEvent event) {
		// Event ids not listed here are left unconsumed.
		switch (event.getId()) {
			case 1: // create list
				createList(event.getListId());
				event.setConsumed(true);
				break;
			case 2: // destroy list
				destroyList(event.getListId());
				event.setConsumed(true);
				break;
			case 3: // reset list
				resetList(event.getListId());
				event.setConsumed(true);
				break;
			case 5: // add objects
				watchObjects(event.getListId(), event.getSTObjects());
				event.setConsumed(true);
				break;
			case 6: // remove objects
				stopWatch(event.getListId(), event.getSTObjects());
				event.setConsumed(true);
				break;
		} 
	   }

	/**
	 * Load the attribute protocol.
	 */
	private void loadProtocolImpl() {
		// instantiate Attribute Protocol Implementation by name, it is optional
		try	{
			// The attribute protocol is optional and loaded by name; when absent, m_attribImpl
			// stays null and every attribute path is skipped.
			String attributeStringRef = "com.pelrara.sametime.awareness.AttribProtocolImpl";
			Class impClass = Class.forName(attributeStringRef);
			// The loaded class must have a public constructor taking this class.
			java.lang.reflect.Constructor con = impClass.getConstructor(new Class[]
                      {getClass()});
			m_attribImpl = (AttributeProtocol)con.newInstance(new Object[] { this });
		}
		catch (java.lang.ClassNotFoundException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, AwarenessImpl.class.getName(), 
                        "loadProtocolImpl",
	                    "Failed to load Attribute Protocol Implementation WIO Component is functional but with limited features");
			}
		}
		catch (Exception e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * The the channel open or closed .
	 * @return true if the channel open
	 */
	protected boolean isChannelOpen() {
		return ((m_channel != null) && (m_channel.isOpen()));
	}

	// Local version in order to send attribute using local object.
	protected STUserStatus findUserStatus(STUser user) {
		WioObject entity = m_watchedEntities.getObj(user.getId());
		if (entity != null && entity.getWatchedObject() instanceof STWatchedUser)
		{
			return entity.getWatchedObject().getStatus();
		}
		else {
			return null;
		}
	}

	// method that get the users and groups associated with session
	public Vector getWatchedUsers(Integer sessionId) {
		return m_watchedEntities.getWatchedUsers(sessionId);
	}

	public Vector getWatchedGroups(Integer sessionId) {
		return m_watchedEntities.getWatchedGroups(sessionId);
	}
	
	public void getCurrentStatuses(Integer sessionId) {
		notifyStatusChange(getWatchedUsers(sessionId));
	}
}

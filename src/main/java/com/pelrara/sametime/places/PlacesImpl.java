/*
 * Connects place objects to server channels and turns channel traffic into place events. Entering
 * a place opens a channel of the place service type. The place waits in one table, keyed by that
 * channel, until the channel opens; it then moves to the active table and the entry message is
 * sent. Requests from places, members, sections and myself arrive as events through processSTEvent
 * and are encoded with NdrOutputStream into numbered channel messages. Replies and notifications
 * come back through channelMsgReceived, are decoded by message type and raised again as events on
 * the place or its members. The service-up flag follows login, service-availability and
 * channel-close callbacks.
 */
package com.pelrara.sametime.places;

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
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts as listener for every channel it creates, and for the community service's login and service
 * notifications, so all place traffic passes through this one instance.
 */
class PlacesImpl extends STCompImpl implements ChannelListener, ServiceListener, LoginListener {

   private CommunityService m_commService;
   private ChannelService m_cnlService;
   /**
    * Maps each opened Channel to its Place; getPlace scans a copy of it by place id, and
    * channelMsgReceived only decodes messages for channels found here.
    */
   private Hashtable m_places = new Hashtable();
   /**
    * Also keyed by Channel; an entry leaves this table in channelOpened, where it moves to
    * m_places, or in channelOpenFailed, where it is dropped after an ENTER_FAILED event.
    */
   private Hashtable m_waitingPlaces = new Hashtable(); // places entered but channels
                                                         // not opened yet.
   private boolean m_serviceUp = false;
   private Logger m_logger = Logger.getLogger("com.pelrara.sametime.places");

   public PlacesImpl(STSession session) throws DuplicateObjectException {
      super("com.pelrara.sametime.places.PlacesComp", session);

      // Both services are looked up under the same component name and cast to two interfaces; the
      // null checks below and in componentLoaded allow either to be missing at this point.
      m_cnlService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
      m_commService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");

      // add the service listeners stuff
      if ( m_commService != null ) {
         // Registration happens here only when the community service was found; otherwise
         // componentLoaded registers once it appears, and its null check keeps it from registering
         // twice.
         m_commService.addServiceListener(this);
         m_commService.addLoginListener(this);
      }
   }

   /**
    * Only logs and asserts that a channel service exists; no channels are opened and no listeners
    * are added here.
    */
   public void start() {
      if ( m_logger.isLoggable(Level.FINER)) {
         m_logger.logp(Level.FINER, this.getClass().getName(), "start", this+": Start Called.");
      }
      Debug.stAssert(m_cnlService != null);
   }

   /**
    * Removes the two listeners added by the constructor or componentLoaded; listeners attached to
    * individual channels in createPlacesChannel are not touched here.
    */
   public void stop() {
      super.stop();
      if ( m_logger.isLoggable(Level.FINER)) {
         m_logger.logp(Level.FINER, this.getClass().getName(), "stop", this+": Stop Called.");
      }
      // remove the service listeners
      if ( m_commService != null ) {
         m_commService.removeServiceListener(this);
         m_commService.removeLoginListener(this);
      }
   }

   /**
    * Fills in whichever service was missing at construction from components that load later, so
    * enterPlace can create channels once the channel service arrives.
    */
   public void componentLoaded(STCompApi compApi) {

      if ( m_cnlService == null && compApi instanceof ChannelService ) {
         m_cnlService = (ChannelService)compApi;
      }

      // get the community service if it wasn't available at construction time
      if ( m_commService == null && compApi instanceof CommunityService ) {
         m_commService = (CommunityService)compApi;
         // add the service listeners stuff
         m_commService.addServiceListener(this);
         m_commService.addLoginListener(this);
         // if already logged in, sense the service now.
         if ( !m_serviceUp && m_commService.isLoggedIn() ) {
            m_commService.senseService(SvcTypes.ST_SVC_TYPE_PLACE);
         }
      }
   }

   /**
    * anwsers the question "is the places service up and running?"
    * @return <code>true</code> if the places services is up.
    */
   public boolean isServiceUp() {
      // Set true by serviceAvailable, and cleared by loggedOut or by a channel closing with one
      // particular reason while the service was up.
      return m_serviceUp;
   }

   /**
    * for part only
    */
   public void enterPlace(Place p) {
      // The place is stored under its new channel and stays in m_waitingPlaces until
      // channelOpened. Until then getPlace cannot find it, so requests for this place are silently
      // ignored.
      Channel c = createPlacesChannel(p);
      p.setChannel(c);
      m_waitingPlaces.put(c, p);
   }

   /**
    * for part only
    */
   public void leavePlace(Integer placeId, int reason) {
      // Closing the channel is the whole request; removing the place from m_places and raising
      // LEFT or ENTER_FAILED happen later in channelClosed. An unknown id is ignored.
      Place p = getPlace(placeId);
      if ( p != null ) {
         p.getChannel().close(reason, null);
      }
   }

   /**
    * for part only
    */
   public void changeSection(Integer placeId, Integer sectionId) {
      // Sends message type 1 carrying only the target section id; the result comes back as message
      // 1, which handleNavigate turns into a success or failure event on myself.
      Place p = getPlace(placeId);
      if ( p != null ) {
         NdrOutputStream out = new NdrOutputStream();
         try {
            out.writeInt(sectionId);
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }
         p.getChannel().sendMsg((short) 1, out.toByteArray(), false);
      }
   }

   /**
    * Message 30 carries the activity type and its opaque data; the reply, also type 30, reaches
    * handleAddActivity, which raises an event only when the status is a failure.
    */
   public void addActivity(Integer placeId, int type, byte[] addActivityData) {
      Place p = getPlace(placeId);

      if ( p != null ) {
         NdrOutputStream out = new NdrOutputStream();
         try {
            out.writeInt(type);
            out.writeBytes(addActivityData);
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }
         p.getChannel().sendMsg((short) 30, out.toByteArray(), false);
      }
   }

   /**
    * The id string is written before the activity id, the reverse of the argument order;
    * channelMsgReceived has no case for a reply of type 60.
    */
   public void setMyIdInActivity(Integer placeId, Integer activityId, String idInActivity) {
      Place p = getPlace(placeId);

      if ( p!= null ) {
         NdrOutputStream out = new  NdrOutputStream();
         try {
            out.writeUTF(idInActivity);
            out.writeInt(activityId);
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
         }
         p.getChannel().sendMsg((short) 60, out.toByteArray(), false);
      }

   }

   /**
    * for part only
    */
   public void setAttribute(Integer placeId, Integer memberId, STExtendedAttribute attr) {
      // The key and value are written between startMark and dumpMarks, so they go out as one
      // marked block after the member id; failures come back as message 10 in handleSetAttr.
      Place p = getPlace(placeId);
      if ( p != null ) {
         NdrOutputStream out = new NdrOutputStream();
         try {
            out.writeInt(memberId);
            out.startMark();
            out.writeInt(attr.getKey());
            out.writeBytes(attr.getValue());
            out.dumpMarks();
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
         }
         p.getChannel().sendMsg((short) 10, out.toByteArray(), true);
      }
   }

   /**
    * for part only
    */
   public void removeAttribute(Integer placeId, Integer memberId, int attrKey) {
      // Message 11 names the member and the attribute key; a reply of type 11 is handled by
      // handleRemoveAttr.
      Place p = getPlace(placeId);
      if ( p != null ) {
         NdrOutputStream out = new NdrOutputStream();
         try {
            out.writeInt(memberId);
            out.writeInt(attrKey);
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
         }
         p.getChannel().sendMsg((short) 11, out.toByteArray(), false);
      }
   }

   /**
    * for part only
    */
   public void getAttributeContent(Integer placeId, Integer memberId, int attrKey) {
      // Message 12 asks for one attribute's value; handleGetAttrContent turns the reply into
      // ATTRIBUTE_CHANGED carrying the value, or into QUERY_ATTR_CONTENT_FAILED.
      Place p = getPlace(placeId);
      if ( p != null ) {
         NdrOutputStream out = new NdrOutputStream();
         try {
            out.writeInt(memberId);
            out.writeInt(attrKey);
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
         }
         p.getChannel().sendMsg((short) 12, out.toByteArray(), false);
      }
   }

   /**
    * for part only
    */
   private void subscribeOnMember(Integer placeId, Integer memberId) {
      // Subscriptions pass through a waiting state: a fresh unique key is recorded before message
      // 20 is sent, and handleSnapshot or handleSubscribe only accept a reply carrying that same
      // key. The guard drops repeat requests for a member that is already subscribed or still
      // pending, so at most one request per member is outstanding.
      Place p = getPlace(placeId);
      if ( p != null && !p.isSubscribed(memberId) && !p.isWaitingSubscriber(memberId) ) {
         int key = STCompPart.getUniqueId();
         // add the subscription to the pending ones
         p.addWaitingSubscriber(memberId, key);
         NdrOutputStream out = new NdrOutputStream();
         try {
            // Sub-type 2 is the value handleEventMembers routes to handleSubscribe; the boolean
            // written next is false for every request sent from here.
            out.writeShort(2);
            out.writeInt(memberId);
            out.writeBoolean(false);
            out.writeInt(key);
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }
         p.getChannel().sendMsg((short) 20, out.toByteArray(), false);
      }
   }

   /**
    * for part only
    */
   private void unsubscribeOnMember(Integer placeId, Integer memberId) {
      // Local state is cleared before the request is sent, so handleEventOnSubscribedMember
      // ignores this member's events from now on even if encoding fails. Members that are only
      // pending, not yet subscribed, are not affected.
      Place p = getPlace(placeId);
      if ( p != null && p.isSubscribed(memberId) ) {
         // remove the key
         p.removeSubscriber(memberId);
         NdrOutputStream out = new NdrOutputStream();
         try {
            // Sub-type 3 matches the case that handleEventMembers routes to handleUnsubscribe.
            out.writeShort(3);
            out.writeInt(memberId);
            out.writeBoolean(false);
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }
         p.getChannel().sendMsg((short) 20, out.toByteArray(), false);
      }
   }

   /**
    * for part only
    */
   public void invite15Client(Integer placeId, STUser user, String inviteText, boolean autoInvite) {
      // Writes the user id, name, login id, invite text and auto flag as message 5. When the user
      // is not an STUserInstance, an empty string stands in its login-id slot so the field order
      // stays the same. A decline comes back as message 5 in handleInviteDeclined.
      Place p = getPlace(placeId);
      if ( p != null ) {
         NdrOutputStream out = new NdrOutputStream();
         try {
            user.getId().dump(out);
            out.writeUTF(user.getName());
               if ( user instanceof STUserInstance ) {
                  out.writeUTF(((STUserInstance)user).getLoginId().getId());
               } else {
                  out.writeUTF("");
               }
               out.writeUTF(inviteText);
               out.writeBoolean(autoInvite);
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }
         p.getChannel().sendMsg((short) 5, out.toByteArray(), false);
      }
   }


   /**
    * for part only
    */
   public void addAllowedUsers(Integer placeId, Integer sectionId, STUser[] users) {
      // The count is written before the ids so the receiver knows how many follow; for example,
      // two users give section id, 2, id, id. processPlaceEvent passes section 0 for the
      // place-wide list. Failures return as message 50.
      Place p = getPlace(placeId);
      if ( p != null ) {
         NdrOutputStream out = new NdrOutputStream();
         try {
            out.writeInt(sectionId);
            out.writeInt(users.length);
            for ( int i = 0; i<users.length; i++) {
               users[i].getId().dump(out);
            }
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }
         p.getChannel().sendMsg((short) 50, out.toByteArray(), false);
      }
   }

   /**
    * for part only
    */
   public void removeAllowedUsers(Integer placeId, Integer sectionId, STUser[] users) {
      // Same layout as addAllowedUsers, sent as message 51; failures reach
      // handleRemoveAllowedUsersFailed, which uses section 0 to tell a place from a section in the
      // same way.
      Place p = getPlace(placeId);
      if ( p != null ) {
         NdrOutputStream out = new NdrOutputStream();
         try {
            out.writeInt(sectionId);
            out.writeInt(users.length);
            for ( int i = 0; i<users.length; i++) {
               users[i].getId().dump(out);
            }
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }
         p.getChannel().sendMsg((short) 51, out.toByteArray(), false);
      }
   }

   /**
    * for part only
    */
   public void sendText(Integer placeId, Integer memberId, String message) {
      // buildTextMessage puts a leading 1 before the text; dispatchIncomingMessage on the
      // receiving side switches on that same value.
      Place p = getPlace(placeId);
      if ( p != null ) {
         sendToMember(p, memberId, buildTextMessage(message));
      }
   }

   /**
    * for part only
    */
   public void sendData(Integer placeId, Integer memberId, int type, byte[] data) {
      // buildDataMessage puts a leading 2 and the type before the bytes, the layout that
      // dispatchIncomingMessage's second case reads back.
      Place p = getPlace(placeId);
      if ( p != null ) {
         sendToMember(p, memberId, buildDataMessage(type, data));
      }
   }

   /**
    * for self use only
    */
   private void sendToMember(Place p, Integer memberId, byte[] message) {
      // Wraps an already built payload after the destination member id in message 3. A reply of
      // type 3 is handled by handleSendToMember, while messages from other members arrive
      // separately as type 4.
      NdrOutputStream out = new NdrOutputStream();
      try {
         out.writeInt(memberId);
         out.writeBytes(message);
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
      p.getChannel().sendMsg((short) 3, out.toByteArray(), true);
   }

   // *************************************************************************
   // Channel listener
   // *************************************************************************
   /**
    * Sent when a channel opens
    * @param event information about the channel that has just opened
    */
   public void channelOpened(ChannelEvent event) {
      // Only channels with both the place service type and the place protocol type are handled.
      // The place moves from waiting to active before the entry message (type 0) is sent, so the
      // reply finds it in m_places. The encryption level is taken from the opened channel, and
      // loadMember later reports it in ENTERED.
      Channel c = event.getChannel();
      if (c.getServiceType() == SvcTypes.ST_SVC_TYPE_PLACE && c.getProtocolType() == SvcTypes.ST_PROT_TYPE_PLACE) {
         Place p = (Place)m_waitingPlaces.remove(c);
         p.setEncLevel(c.getEncLevel());
         // send entry message
         m_places.put(c, p);
         NdrOutputStream out = new NdrOutputStream();
         try {
            out.writeUTF(p.getPassword());
            out.writeBoolean(p.getToStage());
            out.writeShort(p.getPublishMode());
            out.writeShort(p.getCreationMode());
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }
         // Password, stage flag, publish mode and creation mode must stay in this order; the reply
         // of type 0 is read by handleEntered.
         p.getChannel().sendMsg((short) 0, out.toByteArray(), true);
      }
   }

   /**
    * Sent when a channel fails to open
    * @param event information about the channel that has failed to open
    */
   public void channelOpenFailed(ChannelEvent event) {
      // Only places still waiting are notified, with ENTER_FAILED and the reason carried by the
      // channel event.
      Channel c = event.getChannel();
      if (m_waitingPlaces.containsKey(c)) {
         Place p = (Place)m_waitingPlaces.remove(c);
         p.processPlacesEvent(new PlaceEvent(p, PlaceEvent.ENTER_FAILED, event.getReason()));
      }
   }

   /**
    * Sent when a channel closes
    * @param event information about the channel that has just closed
    */
   public void channelClosed(ChannelEvent event) {
      // A place that reports isInPlace gets LEFT; otherwise ENTER_FAILED, since a channel can
      // close after opening but before entry completes.
      Channel c = event.getChannel();
      if (m_places.containsKey(c)) {
         Place p = (Place)m_places.remove(c);
         int eventId = p.isInPlace() ? PlaceEvent.LEFT : PlaceEvent.ENTER_FAILED;
         p.processPlacesEvent(new PlaceEvent(p, eventId, event.getReason()));
         // For one particular close reason, and only while the service is marked up, the service
         // is marked down, listeners get a service event, and sensing restarts so that
         // serviceAvailable can mark it up again.
         if ( event.getReason() == -2147483635 && m_serviceUp) {
            m_serviceUp = false;
            sendEvent(new PlacesServiceEvent(this, -2147483646));
            m_commService.senseService(SvcTypes.ST_SVC_TYPE_PLACE);
         }
      }
   }

   /**
    * Sent when a message is received
    * @param event information about the received message
    */
   public void channelMsgReceived(ChannelEvent event) {
      // Messages on channels not in m_places, including ones still waiting, are dropped. Most type
      // numbers match the request they answer; types 4 and 21 are notifications, and types not
      // listed are ignored.
      Channel c = event.getChannel();
      Place p = (Place)m_places.get(c);
      if ( p != null ) {
         // construct a ndr input stream.
         NdrInputStream in = new NdrInputStream(event.getData());
         switch ( event.getMessageType() ) {
            case 0 : {
               handleEntered(p, in);
               break;
            }
            case 1 : {
               handleNavigate(p, in);
               break;
            }
            case 2 : {
               handleGetProperties(p, in);
               break;
            }
            case 3 : {
               handleSendToMember(p, in);
               break;
            }
            case 4 : {
               handleMsgFromMember(p, in);
               break;
            }
            case 5 : {
               handleInviteDeclined(p, in);
               break;
            }
            case 10 : {
               handleSetAttr(p, in);
               break;
            }
            case 11 : {
               handleRemoveAttr(p, in);
               break;
            }
            case 12 : {
               handleGetAttrContent(p, in);
               break;
            }
            case 20 : {
               handleEventMembers(p, in);
               break;
            }
            case 21 :
               handleEventActivity(p, in);
               break;

            case 30 : {
               handleAddActivity(p, in);
               break;
            }
            case 50 : {
               handleAddAllowedUsersFailed(p, in);
               break;
            }
            case 51 : {
               handleRemoveAllowedUsersFailed(p, in);
               break;
            }
         }
      }
   }

   // *************************************************************************
   // Login listener
   // *************************************************************************
   /**
    * Sent when the user has finished logging in to the community server
    * @param event information about the <b>LoginEvent</b>
    */
   public void loggedIn(LoginEvent event) {
      // Asks whether the place service exists; a positive answer arrives through serviceAvailable,
      // which sets the flag and notifies listeners.
      m_commService.senseService(SvcTypes.ST_SVC_TYPE_PLACE);
   }

   /**
    * Sent when the user has finished logging out of the community server
    * @param event information about the <b>LoginEvent</b>
    */
   public void loggedOut(LoginEvent event) {
      // Only the flag is cleared; open place channels and their tables are left to the
      // channel-close callbacks.
      m_serviceUp = false;
   }

   // *************************************************************************
   // builds
   // *************************************************************************
   private byte[] buildTextMessage(String message) {
      // Layout is int 1 followed by the UTF text; returns null if writing fails.
      NdrOutputStream out = new NdrOutputStream();
      try {
         out.writeInt(1);
         out.writeUTF(message);
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return null;
      }
      return out.toByteArray();
   }

   /**
    * Layout is int 2, the caller's data type, then the bytes; returns null if writing fails.
    */
   private byte[] buildDataMessage(int type, byte[] data) {
      NdrOutputStream out = new NdrOutputStream();
      try {
         out.writeInt(2);
         out.writeInt(type);
         out.writeBytes(data);
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return null;
      }
      return out.toByteArray();
   }

   /**
    * Message 2 asks for one member's properties; handleGetProperties reads the reply and replays
    * any messages queued for that member.
    */
   private void getProperties(Place p, Integer memberId) {
      NdrOutputStream out = new NdrOutputStream();
      try {
         out.writeInt(memberId);
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
      p.getChannel().sendMsg((short) 2, out.toByteArray(), false);
   }


   // *************************************************************************
   // messages handlers
   // *************************************************************************
   private void handleEntered(Place p, NdrInputStream in) {
      // Entry reply: reads my member id and section id. The section is stored before myself, and
      // the subscription to member 0 that follows is answered by handleSnapshot or
      // handleSubscribe.
      Integer myId;
      Integer mySectionId;
      try {
         myId = new Integer(in.readInt());
         mySectionId = new Integer(in.readInt());
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
      // sets the section
      p.setMySection(mySectionId);
      // sets the member
      p.setMyself(myId);
      // subscribe on the place section
      subscribeOnMember(p.getPlaceId(), new Integer(0));

   }

   /**
    * Reply to changeSection. A failed status gives myself a failure event carrying that status;
    * otherwise the new section is stored first, so the success event carries the value from
    * getMySection.
    */
   private void handleNavigate(Place p, NdrInputStream in) {
      int status;
      Integer sectionId;
      try {
         status = in.readInt();
         sectionId = new Integer(in.readInt());
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
      MyselfInPlace me = p.getMyselfInPlace();
      if ( STError.VpkFailed(status) ) {
         me.processPlacesEvent(new MyselfEvent(me, -2147483644, status));
      }
      else {
         // sets the new section
         p.setMySection(sectionId);
         me.processPlacesEvent(new MyselfEvent(me, -2147483645, p.getMySection()));
      }
   }

   /**
    * Reply to getProperties. The member id and status sit in one marked block that skipMarks
    * passes over. On success loadMember reads and registers the member, then the messages queued
    * for it while it was unknown are dispatched with it as sender.
    */
   private void handleGetProperties(Place p, NdrInputStream in) {
      Integer memberId;
      int status;

      try {
         in.loadMark();
         memberId = new Integer(in.readInt());
         status = in.readInt();
         in.skipMarks();
      }
     catch ( IOException ioe ) {
        if (m_logger.isLoggable(Level.WARNING)) {
           m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
        }
        return;
     }

     if ( !STError.VpkFailed(status) ) {
        PlaceMember mem = loadMember(p, in, memberId);
        if ( mem != null ) {
           // dispatch the messages queued for that member
           Enumeration msgs = p.getMessages(mem.getMemberId()).elements();
           while ( msgs.hasMoreElements() ) {
              // extract the property
              IncomingMessage msg = (IncomingMessage)msgs.nextElement();
              // dispatch to the message in the new member.
              dispatchIncomingMessage(p, mem, msg.getReceiverId(), msg.getMessage());
           }
        }
     }
   }

   /**
    * Only a failed status raises ADD_ACTIVITY_FAILED with the activity type; a successful add is
    * reported through the member notifications instead.
    */
   private void handleAddActivity(Place p, NdrInputStream in) {
      int type;
      int status;

      try {
         type = in.readInt();
         status = in.readInt();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }

      if ( STError.VpkFailed(status) ) {
         p.processPlacesEvent(new PlaceEvent(p, PlaceEvent.ADD_ACTIVITY_FAILED, type, status));
      }
   }

   /**
    * An unknown member is only logged. A failed status, or a value that cannot be read, gives
    * QUERY_ATTR_CONTENT_FAILED with the key; otherwise the value is delivered as
    * ATTRIBUTE_CHANGED, the same event a snapshot or a change notification produces.
    */
   private void handleGetAttrContent(Place p, NdrInputStream in) {
      Integer memberId;
      int status;
      int key;

      try {
         memberId = new Integer(in.readInt());
         status = in.readInt();
         key = in.readInt();
      }
     catch ( IOException ioe ) {
        if (m_logger.isLoggable(Level.WARNING)) {
           m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
        }
        return;
     }

     PlaceMember mem = p.getMember(memberId);
     if ( mem == null ) {
        if (m_logger.isLoggable(Level.FINER)) {
           m_logger.logp(Level.FINER, this.getClass().getName(), "handleGetAttrContent",
                         "PLACES:Got attribute content on an unknown member");
        }
     } else {
        if ( STError.VpkFailed(status) ) {
           mem.processPlacesEvent( new PlaceMemberEvent(mem, PlaceMemberEvent.QUERY_ATTR_CONTENT_FAILED, key, status));
           return;
        }

        // A read failure yields an error event, using that same code as its status.
        byte[] value;
        try {
           value = in.readBytes();
        }
        catch ( IOException ioe ) {
           mem.processPlacesEvent( new PlaceMemberEvent(mem, PlaceMemberEvent.QUERY_ATTR_CONTENT_FAILED, key, -2147483641));
           return;
        }
        STExtendedAttribute attr = new STExtendedAttribute(key, value);
        mem.processPlacesEvent(
           new PlaceMemberEvent(mem, PlaceMemberEvent.ATTRIBUTE_CHANGED, attr));

     }
   }

   /**
    * Every reply of type 5 becomes INVITE_15_USER_FAILED with the decoded user and status; the
    * status is not checked here.
    */
   private void handleInviteDeclined(Place p, NdrInputStream in) {
      STUserInstance user;
      int status;

      try {
         user = new STUserInstance(in);
         status = in.readInt();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
     p.processPlacesEvent(new PlaceEvent(p, PlaceEvent.INVITE_15_USER_FAILED, user, status));
   }

   /**
    * Only failures raise an event. Section id 0 means the place-wide list, so the place gets a
    * PlaceEvent; any other id is looked up as a member and gets a SectionEvent.
    */
   private void handleAddAllowedUsersFailed(Place p, NdrInputStream in) {
      Integer sectionId;
      int status;

      try {
         sectionId = new Integer(in.readInt());
         status = in.readInt();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
      if ( STError.VpkFailed(status) ) {
         PlacesEvent event;
         PlaceMember target = p;

         if ( sectionId.intValue() == 0 ) {
            event = new PlaceEvent(p, PlaceEvent.ADD_ALLOWED_USERS_FAILED, status);
         } else {
            target = p.getMember(sectionId);
            event = new SectionEvent(target, SectionEvent.ADD_ALLOWED_USERS_FAILED, status);
         }
         target.processPlacesEvent(event);
      }
   }

   /**
    * Same routing as handleAddAllowedUsersFailed: section 0 goes to the place, other ids to the
    * section found under that id.
    */
   private void handleRemoveAllowedUsersFailed(Place p, NdrInputStream in) {
      Integer sectionId;
      int status;

      try {
         sectionId = new Integer(in.readInt());
         status = in.readInt();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
      if ( STError.VpkFailed(status) ) {
         PlacesEvent event;
         PlaceMember target = p;

         if ( sectionId.intValue() == 0 ) {
            event = new PlaceEvent(p, PlaceEvent.REMOVE_ALLOWED_USERS_FAILED, status);
         } else {
            target = p.getMember(sectionId);
            event = new SectionEvent(target, SectionEvent.REMOVE_ALLOWED_USERS_FAILED, status);
         }
         target.processPlacesEvent(event);
      }
   }


   /**
    * Every reply of type 3 becomes SEND_FAILED on the addressed member, with the status passed
    * along unchecked.
    */
   private void handleSendToMember(Place p, NdrInputStream in) {
      Integer memberId;
      int status;

      try {
         memberId = new Integer(in.readInt());
         status = in.readInt();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }

     PlaceMember src = p.getMember(memberId);
     src.processPlacesEvent(new PlaceMemberEvent(src, PlaceMemberEvent.SEND_FAILED, status));
   }

   /**
    * If the sender is known, the message is dispatched at once. Otherwise it is queued on the
    * place, and when addMessage returns false the sender's properties are requested, so
    * handleGetProperties can replay the queue once the member is loaded.
    */
   private void handleMsgFromMember(Place p, NdrInputStream in) {
      Integer srcId;
      Integer dstId;
      byte[] buffer;

      try {
         srcId = new Integer(in.readInt());
         dstId = new Integer(in.readInt());
         buffer = in.readBytes();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }

      PlaceMember src = p.getMember(srcId);
      if ( src == null ) {
         // queue the messages
         if ( !p.addMessage(new IncomingMessage(srcId,dstId,buffer))) {
            // request the properties of the sender
            getProperties(p,  srcId);
         }
      } else {
         dispatchIncomingMessage(p, src, dstId, buffer);
      }
   }

   /**
    * Unwraps payloads built by buildTextMessage or buildDataMessage: a leading 1 means UTF text, a
    * leading 2 means a type plus bytes, and any other leading value is dropped. Only lengths are
    * logged, never the content.
    */
   private void dispatchIncomingMessage(Place p, PlaceMember src, Integer dstId, byte[] buffer) {
      // construct a ndr input stream.
      NdrInputStream in = new NdrInputStream(buffer);
      int msgType;

      try {
         msgType = in.readInt();
         switch ( msgType ) {
            case 1 : {
               String message = in.readUTF();
               if ( m_logger.isLoggable(Level.FINER)) {
                  String msg = "Text message received for place ["+p.getName()+"::"+p.getPlaceId()
                               +"] from ["+src+"] msg length ["+message.length()+"]";
                  m_logger.logp(Level.FINER, this.getClass().getName(), "dispatchIncomingMessage", msg);
               }
               textMessageReceived(p,src, dstId, message);
               break;
            }
            case 2 : {
               int type = in.readInt();
               byte[] data = in.readBytes();
               if ( m_logger.isLoggable(Level.FINER)) {
                  String msg = "Data message received for place ["+p.getName()+"::"+p.getPlaceId()
                                +"] from ["+src+"] data length ["+data.length+"]";
                  m_logger.logp(Level.FINER, this.getClass().getName(), "dispatchIncomingMessage", msg);
               }
               dataMessageReceived(p, src, dstId, type, data);
               break;
            }
         }
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
   }

   /**
    * Text always goes to myself; the scope from getScope tells whether it was addressed to
    * destination 0, a section or a single user, or is -1 if unknown.
    */
   private void textMessageReceived(Place p, PlaceMember srcMember, Integer dstId, String message) {
      int scope = getScope(p, dstId);
      MyselfInPlace me = p.getMyselfInPlace();
      me.processPlacesEvent(new MyselfEvent(me, MyselfEvent.TEXT_RECEIVED, srcMember, scope, message));
   }

   /**
    * Same delivery path as text, with the sender's data type and bytes passed through unchanged.
    */
   private void dataMessageReceived(Place p, PlaceMember srcMember, Integer dstId, int type, byte[] data) {
      int scope = getScope(p, dstId);
      MyselfInPlace me = p.getMyselfInPlace();
      me.processPlacesEvent(new MyselfEvent(me, MyselfEvent.DATA_RECEIVED, srcMember, scope, type, data));
   }

   /**
    * Every reply of type 10 becomes CHANGE_ATTRIBUTE_FAILED with the key and status; an unknown
    * member is only logged.
    */
   private void handleSetAttr(Place p, NdrInputStream in) {
      Integer memberId;
      int status;
      int key;

      try {
         memberId = new Integer(in.readInt());
         status = in.readInt();
         key    = in.readInt();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
     PlaceMember mem = p.getMember(memberId);
     if ( mem == null ) {
        if ( m_logger.isLoggable(Level.FINER)) {
           m_logger.logp(Level.FINER, this.getClass().getName(), "handleSetAttr",
                         "Places: Attr change failed on an unknown member");
        }
     } else {
        mem.processPlacesEvent(
           new PlaceMemberEvent(mem, PlaceMemberEvent.CHANGE_ATTRIBUTE_FAILED, key, status));
     }
   }

   /**
    * Every reply of type 11 becomes REMOVE_ATTRIBUTE_FAILED with the key and status; an unknown
    * member is only logged.
    */
   private void handleRemoveAttr(Place p, NdrInputStream in) {
      Integer memberId;
      int status;
      int key;

      try {
         memberId = new Integer(in.readInt());
         status = in.readInt();
         key    = in.readInt();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
     PlaceMember mem = p.getMember(memberId);
     if ( mem == null ) {
        if ( m_logger.isLoggable(Level.FINER)) {
           m_logger.logp(Level.FINER, this.getClass().getName(), "handleRemoveAttr",
                         "Places: Attr remove failed on an unknown member");
        }
     } else {
        mem.processPlacesEvent(
           new PlaceMemberEvent(mem, PlaceMemberEvent.REMOVE_ATTRIBUTE_FAILED, key, status));
     }
   }

   /**
    * Second-level dispatch on a short sub-type inside message 20: 0 is a snapshot, 1 a change on a
    * subscribed member, 2 a subscribe reply and 3 an unsubscribe, matching the sub-types written
    * by subscribeOnMember and unsubscribeOnMember.
    */
   private void handleEventMembers(Place p, NdrInputStream in) {
      short scType;

      try {
         scType = in.readShort();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }

      switch (scType) {
         case 0:
            handleSnapshot(p, in);
            break;
         case 1:
            handleEventOnSubscribedMember(p, in);
            break;
         case 2:
            handleSubscribe(p, in);
            break;
         case 3:
            handleUnsubscribe(p, in);
            break;
       default: {
             if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "handleEventMembers",
                              "Places: Got an unknown eventMembers event.");
             }
         }
      }
   }

   /**
    * A snapshot is accepted only if its key equals the pending key from subscribeOnMember, so
    * stale or duplicate replies are dropped. Accepting moves the subscriber from waiting to
    * subscribed, then reads the member and attribute counts, loads each member, and applies each
    * attribute to the subscribed member.
    */
   private void handleSnapshot(Place p, NdrInputStream in) {
      Integer subscriberId;
      int key;
      int membersCount;
      int attrsCount;
      int i;
      PlaceMember mem;


      try {
         in.loadMark();
         subscriberId = new Integer(in.readInt());
         key = in.readInt();
         in.skipMarks();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }
      // set the subscriber properly
      if ( p.getWaitingSubscriber(subscriberId) != key ) {
         return;
      }
      // Waiting is cleared before subscribed is set; isSubscribed and isWaitingSubscriber both
      // guard subscribeOnMember, so a repeat request stays blocked during the switch.
      p.removeWaitingSubscriber(subscriberId);
      p.addSubscriber(subscriberId, key);

      Vector addedMembers = new Vector();
      mem = p.getMember(subscriberId);

      try {
         in.loadMark();
         membersCount = in.readInt();
         attrsCount = in.readInt();
         in.skipMarks();

         // get the new onces
         in.loadMark();
         // Example: a snapshot holding one section and three users gives SECTION_ADDED on the
         // place while loading, then, after the attributes, a single USERS_ENTERED listing the
         // three users on the subscribed member.
         for ( i=0; i<membersCount; i++) {
            PlaceMember loaded = loadMember(p, in, subscriberId);
            // A null result, for instance from a type-1 place record that raised ENTERED inside
            // loadMember, goes to memberAdded, which only logs it.
            if ( loaded == null || !(loaded instanceof UserInPlace)) {
               memberAdded(p,loaded);
            } else {
               addedMembers.addElement(loaded);
            }
         }
         in.skipMarks();

         // get the attrs
         in.loadMark();
         for ( i=0; i<attrsCount; i++) {
            // Each attribute is decoded straight from the stream and reported as ATTRIBUTE_CHANGED
            // on the subscribed member, not on the members just loaded.
            STExtendedAttribute attr = new STExtendedAttribute(in);
            mem.processPlacesEvent( new PlaceMemberEvent(mem, PlaceMemberEvent.ATTRIBUTE_CHANGED, attr));
         }
         in.skipMarks();

      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }

      // process users added event
      if ( addedMembers.size() != 0 ) {
         UserInPlace[] users = new UserInPlace[addedMembers.size()];
         addedMembers.copyInto(users);
         mem.processPlacesEvent(new SectionEvent(mem, SectionEvent.USERS_ENTERED, users));
      }
   }

   /**
    * Subscribe status reply. The key returned by removeWaitingSubscriber must equal the one in the
    * reply, otherwise the reply is dropped silently; a match passes the status to the member as an
    * event.
    */
   private void handleSubscribe(Place p, NdrInputStream in) {
      Integer subscriberId;
      int key;
      int status;

      try {
         subscriberId  = new Integer(in.readInt());
         key  = in.readInt();
         status  = in.readInt();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }

      if ( p.removeWaitingSubscriber(subscriberId) != key ) {
         return;
      }
      PlaceMember mem = p.getMember(subscriberId);
      if ( mem == null ) {
         if ( m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "handleSubscribe",
                          "Places: Subscribe failed on an unknown member");
         }
      } else {
         mem.processPlacesEvent(
            new PlaceMemberEvent(mem, -2147483645, status));
      }
   }

   /**
    * Drops the subscription and the member, then tells the owner: a user's own section gets
    * USER_LEFT, a removed section or activity is reported to the place, and any other kind is only
    * logged.
    */
   private void handleUnsubscribe(Place p, NdrInputStream in) {
      Integer subscriberId;

      try {
         subscriberId   = new Integer(in.readInt());
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }

      p.removeSubscriber(subscriberId);
      PlaceMember mem = p.removeMember(subscriberId);
      if ( mem == null ) {
         if ( m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "handleUnsubscribe",
                          "Places: unsubscribe failed on an unknown member");
         }
      } else if ( mem instanceof UserInPlace) {
         UserInPlace u = (UserInPlace) mem;
         PlaceMember sect = u.getSection();
         sect.processPlacesEvent(new SectionEvent(sect, SectionEvent.USER_LEFT, u));
      } else if (mem instanceof Section) {
         p.processPlacesEvent(new PlaceEvent(
            p, PlaceEvent.SECTION_REMOVED, (Section)mem));
      } else if ( mem instanceof Activity ) {
         p.processPlacesEvent(new PlaceEvent(
            p, PlaceEvent.ACTIVITY_REMOVED, (Activity)mem));
      } else {
         if ( m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "handleUnsubscribe",
                          "Places: Unknown member unsubscribed");
         }
      }
   }

   private void handleEventActivity(Place p, NdrInputStream in) {
      // the activity event content is read but not handled
      try {
         in.readShort();
         in.readInt();
         in.readInt();
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
      }
   }

   /**
    * Change notification on a subscribed member; notifications for members not in the subscribed
    * set are dropped. Sub-type 0 adds a member, 1 removes one by id, 4 sets an attribute and 3
    * removes one, each reported to the subscribed member or to the place.
    */
   private void handleEventOnSubscribedMember(Place p, NdrInputStream in) {
      short scType;
      Integer subscriberId;
      PlaceMember subscriber;

      try {
         scType = in.readShort();
         subscriberId =  new Integer(in.readInt());
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return;
      }

      if ( !p.isSubscribed(subscriberId) ) {
         return;
      }

      subscriber = p.getMember(subscriberId);

      if ( scType == 0 ) {
         // The subscriber id serves as the default section for records from channels too old to
         // carry one.
         PlaceMember mem = loadMember(p, in, subscriberId);
         if ( mem == null ) {
            if ( m_logger.isLoggable(Level.FINER)) {
               m_logger.logp(Level.FINER, this.getClass().getName(), "handleEventOnSubscribedMember",
                             "Places: Type mismatch on add member");
            }
            return;
         }
         memberAdded(p, mem);
      } else if ( scType == 1 ) {
         Integer memberId;

         try {
            memberId = new Integer(in.readInt());
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }

         // get the old one
         PlaceMember mem = p.removeMember(memberId);
         if ( mem == null ) {
            return;
         }

         PlacesEvent evt;

         if ( mem instanceof UserInPlace ) {
            UserInPlace u = (UserInPlace) mem;
            // The subscriber is cast to Section here, so user removals are handled only when they
            // come through a section subscription.
            evt = new SectionEvent((Section)subscriber, SectionEvent.USER_LEFT, u);
         } else if (mem instanceof Section) {
            evt = new PlaceEvent(
               p, PlaceEvent.SECTION_REMOVED, (Section)mem);
         } else if ( mem instanceof Activity ) {
            evt = new PlaceEvent(
               p, PlaceEvent.ACTIVITY_REMOVED, (Activity)mem);
         } else {
            if ( m_logger.isLoggable(Level.FINER)) {
               m_logger.logp(Level.FINER, this.getClass().getName(), "handleEventOnSubscribedMember",
                              "Places: Unknown member on delete member");
            }
            return;
         }

         subscriber.processPlacesEvent(evt);
      } else if ( scType == 4 ) {
          STExtendedAttribute attr;

          try {
             attr = new STExtendedAttribute(in);
             in.readInt();
          }
          catch ( IOException ioe ) {
             if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
             }
             return;
          }
         // the id of the member that made the change is ignored
         subscriber.processPlacesEvent(new PlaceMemberEvent(
            subscriber, PlaceMemberEvent.ATTRIBUTE_CHANGED, attr));
      } else if ( scType == 3) {
         int key;
         try {
            key = in.readInt();
            // The trailing int after the key is read only to consume it.
            in.readInt();
         }
         catch ( IOException ioe ) {
            if (m_logger.isLoggable(Level.WARNING)) {
               m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
            }
            return;
         }

         subscriber.processPlacesEvent(new PlaceMemberEvent(subscriber,
               PlaceMemberEvent.ATTRIBUTE_REMOVED, key));
      }
   }

   /**
    * Reads one marked member record: the id, then a short type choosing the layout. Type 3 is a
    * user, 2 a section, 4 an activity, and 1 the place description, which raises ENTERED and
    * returns null. skipMarks moves past any trailing fields, and every non-null result is added to
    * the place before it is returned.
    */
   private PlaceMember loadMember(Place p, NdrInputStream in, Integer defaultSectionId) {
      PlaceMember mem=null;

      try {
         in.loadMark();
         Integer memberId = new Integer(in.readInt());
         Integer sectionId;
         switch (in.readShort()) { // type
            case 3: {
               STId id = new STId(in);
               STLoginId loginId = new STLoginId(in.readUTF(), id.getCommunityName());
               String name = in.readUTF();
               short selectedAliasType = in.readShort();
               int connectionHandle = in.readInt();

               // Protocol version 5 and later carry the user's section id; older channels use the
               // caller's default, for example the subscriber id in a snapshot.
               if ( p.getChannel().getProtocolVersion() >= 5 ) {
                  sectionId =  new Integer(in.readInt());
               } else {
                  sectionId = defaultSectionId;
               }

               Section section = (Section)p.getMember(sectionId);
               MyselfInPlace myself = p.getMyselfInPlace();
               // A record for myself updates the section on the existing myself object instead of
               // creating a new user, so the same object is re-added to the place.
               if ( memberId.equals(myself.getMemberId()) ) {
                  myself.m_section = section;
                  mem = myself;
               } else {
                  mem = new UserInPlace(getSession(), memberId, p, section, id, name,
                                        loginId, selectedAliasType, connectionHandle);
               }
               break;
            }
            case 2: {
               int key = in.readInt();
               Section mySection = p.getMySection();
               // My own section record likewise reuses the existing object held by the place
               // rather than building a second Section for the same id.
               if ( memberId.equals(mySection.getMemberId()) ) {
                  mem = mySection;
               } else {
                  mem = new Section(getSession(), p, memberId, key);
               }
               break;
            }
            case 4: {
               int type = in.readInt();
               byte[] activityData = in.readBytes();
               Integer ownerId = new Integer(in.readInt());
               boolean userCreated = in.readBoolean();
               MyselfInPlace myself = p.getMyselfInPlace();
               // An activity counts as mine when its owner id equals my member id, which
               // handleEntered set from the entry reply.
               boolean isMine = myself.getMemberId().equals(ownerId);
               mem = new Activity(getSession(), p, memberId, type, activityData, isMine, userCreated);
               break;
            }
            case 1: {
               String placeName = in.readUTF();
               boolean isEncrypted = in.readBoolean();
               boolean placeLimit = in.readBoolean();
               int placeType = in.readInt();
               String placeCaption = in.readUTF();
               // ENTERED carries the section stored by handleEntered and the encryption level
               // stored by channelOpened, so both must have run before this record is read.
               p.processPlacesEvent(
                  new PlaceEvent(p, PlaceEvent.ENTERED, placeName, p.getMySection(), p.getEncLevel(), placeLimit,
                                 isEncrypted, placeType, placeCaption));
               break;
            }
         }
         in.skipMarks();
         if ( mem == null ) {
            return mem;
         }
      } catch (IOException ioe) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return null;
      }

      p.addMember(mem);
      return mem;

   }

   /**
    * Chooses the event and who receives it: a user goes to its own section as a one-element
    * USERS_ENTERED, an activity or section goes to the place, null is logged and any other kind is
    * ignored.
    */
   private void memberAdded(Place p, PlaceMember mem) {
      PlacesEvent evt;
      PlaceMember sect;
      PlaceMember target;

      if ( mem == null ) {
         if ( m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "memberAdded",
                          "Places: OnAddMember with a null member.");
         }
         return;
      }

      if ( mem instanceof UserInPlace ) {
         UserInPlace u = (UserInPlace)mem;
         UserInPlace[] users = new UserInPlace[1];
         users[0] = u;
         sect = u.getSection();
         evt = new SectionEvent(sect, SectionEvent.USERS_ENTERED, users);
         target = sect;
      } else if ( mem instanceof Activity ) {
         Activity a = (Activity)mem;
         evt = new PlaceEvent(p, PlaceEvent.ACTIVITY_ADDED, a);
         target = p;
      } else if (mem instanceof Section) {
         evt = new PlaceEvent(p, PlaceEvent.SECTION_ADDED, (Section)mem);
         target = p;
      } else {
         return;
      }
      target.processPlacesEvent(evt);
   }

   // *************************************************************************
   // Service Listener methods
   // *************************************************************************
   public void serviceAvailable(ServiceEvent e) {

      // Only the place service type counts; other services reported by the community service are
      // ignored.
      if (e.getServiceType() == SvcTypes.ST_SVC_TYPE_PLACE) {
         m_serviceUp = true;
         sendEvent(new PlacesServiceEvent(this, -2147483647));
      }
   }

   // *************************************************************************
   // utils
   // *************************************************************************
   private Channel createPlacesChannel(Place p) {
      // Creation data is the name, display name and place type. The channel uses the place service
      // and protocol types with the place's requested encryption level. The listener is attached
      // before open so channelOpened cannot be missed. Returns null only when encoding the
      // creation data fails.
      Channel c = null;
      NdrOutputStream out = new NdrOutputStream();
      try {
         out.writeUTF(p.getName());
         out.writeUTF(p.getDisplayName());
         out.writeInt(p.getPlaceType());
      }
      catch ( IOException ioe ) {
         if (m_logger.isLoggable(Level.WARNING)) {
            m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
         }
         return c;
      }
      c = m_cnlService.createChannel(SvcTypes.ST_SVC_TYPE_PLACE, SvcTypes.ST_PROT_TYPE_PLACE, SvcTypes.ST_PROT_VERSION_PLACE, p.getRequestedEncLevel(),
                     out.toByteArray(), null);
      c.addChannelListener(this);
      c.open();
      return c;
   }

   private Place getPlace(Integer placeId) {
      // Linear search by place id over a copy of m_places, so callbacks that change the table
      // cannot disturb the scan. Waiting places are not searched, so null means an unknown place
      // or one whose channel has not opened yet.
      Enumeration en = ((Hashtable)m_places.clone()).elements();
      Place p = null;
      while ( en.hasMoreElements() ) {
         p = (Place)en.nextElement();
         if ( p.getPlaceId().equals(placeId) ) {
            return p;
         }
      }

      return null;
   }

   /**
    * Maps a destination id to a scope: 0 gives 3, a section 2, a user 1, and an unknown member or
    * other kind keeps -1. For example, text addressed to a section's member id arrives as
    * TEXT_RECEIVED with scope 2.
    */
   private int getScope(Place p, Integer destinationId) {
      int scope = -1;
      PlaceMember mem;

      if ( destinationId.intValue() == 0 ) {
         scope = 3;
      } else {
         mem = p.getMember(destinationId);
         if ( mem == null ) {
            if ( m_logger.isLoggable(Level.FINER)) {
               m_logger.logp(Level.FINER, this.getClass().getName(), "getScope",
                             "Places: Got a message to an unknown destination");
            }
         } else if ( mem instanceof Section ) {
            scope = 2;
         } else if ( mem instanceof UserInPlace ) {
            scope = 1;
         } else {
            if ( m_logger.isLoggable(Level.FINER)) {
               m_logger.logp(Level.FINER, this.getClass().getName(), "getScope",
                             "Places: can't get the message scope.");
            }
         }
      }
      return scope;
   }

   // *************************************************************************
   // events processing
   // *************************************************************************
   public void processSTEvent(STEvent event) {
      // Place events are handled here; all other events go to the base class.
      if (event instanceof PlacesEvent) {
         processPlacesEvent((PlacesEvent)event);
      } else {
         super.processSTEvent(event);
      }
   }

   /**
    * Routes by event class to one of four handlers; an event of none of these classes is ignored.
    */
   protected void processPlacesEvent(PlacesEvent e) {

      if (e instanceof PlaceEvent) {
         processPlaceEvent((PlaceEvent)e);
      } else if (e instanceof PlaceMemberEvent) {
         processPlaceMemberEvent((PlaceMemberEvent)e);
      } else if (e instanceof SectionEvent) {
         processSectionEvent((SectionEvent)e);
      } else if (e instanceof MyselfEvent) {
         processMyselfEvent((MyselfEvent)e);
      }
   }

   /**
    * Turns place requests into channel messages and marks each handled event consumed;
    * unrecognised ids are left unconsumed for other handlers.
    */
   protected void processPlaceEvent(PlaceEvent e) {
      switch (e.getId()) {
         case PlaceEvent.ENTER:
            enterPlace((Place)e.getSource());
            e.setConsumed(true);
            break;
         case PlaceEvent.LEAVE:
            leavePlace(e.getPlaceId(), e.getReason());
            e.setConsumed(true);
            break;
         case 4:
            addActivity(e.getPlaceId(), e.getType(), e.getData());
            e.setConsumed(true);
            break;
         case 5:
            invite15Client(e.getPlaceId(), e.getUser(), e.getInviteText(), e.getAutoInvite());
            e.setConsumed(true);
            break;
         case 6:
            // sectionId = 0 -> place allowed users
            addAllowedUsers(e.getPlaceId(), new Integer(0), e.getAllowedUsers());
            e.setConsumed(true);
            break;
         case 7:
            // sectionId = 0 -> place allowed users
            removeAllowedUsers(e.getPlaceId(), new Integer(0), e.getAllowedUsers());
            e.setConsumed(true);
            break;
         case 8:
            setMyIdInActivity(e.getPlaceId(), e.getActivityId(), e.getIdInActivity());
            e.setConsumed(true);
         default:
            break;
      }
   }

   /**
    * Member requests map onto the channel methods above; ADD_LISTENER is answered locally with
    * LISTENER_ADDED on the member, with no channel traffic.
    */
   protected void processPlaceMemberEvent(PlaceMemberEvent e) {
      PlaceMember mem;

      switch (e.getId()) {
         case PlaceMemberEvent.SUBSCRIBE:
            subscribeOnMember(e.getPlaceId(), e.getMemberId());
            e.setConsumed(true);
            break;
         case 2:
            unsubscribeOnMember(e.getPlaceId(), e.getMemberId());
            e.setConsumed(true);
            break;
         case PlaceMemberEvent.SEND_TEXT:
            sendText(e.getPlaceId(), e.getMemberId(), e.getText());
            e.setConsumed(true);
            break;
         case 4:
            sendData(e.getPlaceId(), e.getMemberId(), e.getType(), e.getData());
            e.setConsumed(true);
            break;
         case PlaceMemberEvent.CHANGE_ATTRIBUTE:
            setAttribute(e.getPlaceId(), e.getMemberId(), e.getAttribute());
            e.setConsumed(true);
            break;
         case PlaceMemberEvent.REMOVE_ATTRIBUTE:
            removeAttribute(e.getPlaceId(), e.getMemberId(), e.getAttributeKey());
            e.setConsumed(true);
            break;
         case 7:
            getAttributeContent(e.getPlaceId(), e.getMemberId(), e.getAttributeKey());
            e.setConsumed(true);
            break;
         case PlaceMemberEvent.ADD_LISTENER: {
            mem = e.getMember();
            mem.processPlacesEvent(
               new PlaceMemberEvent(mem, PlaceMemberEvent.LISTENER_ADDED, e.getListener()));
            e.setConsumed(true);
            break;
         }
      }
   }

   /**
    * Unlike the place-level cases, which pass section 0, these use the event's own section id, so
    * failures come back as SectionEvents.
    */
   protected void processSectionEvent(SectionEvent e) {
      switch (e.getId()) {
         case 1:
            addAllowedUsers(e.getPlaceId(), e.getSectionId(), e.getAllowedUsers() );
            e.setConsumed(true);
            break;
         case 2:
            removeAllowedUsers(e.getPlaceId(), e.getSectionId(), e.getAllowedUsers() );
            e.setConsumed(true);
            break;
      }
   }

   /**
    * Only the change-section request is handled; its result is reported later by handleNavigate.
    */
   protected void processMyselfEvent(MyselfEvent e) {
      switch (e.getId()) {
         case 1:
            changeSection(e.getPlaceId(), e.getSectionId());
            e.setConsumed(true);
            break;
      }
   }
}

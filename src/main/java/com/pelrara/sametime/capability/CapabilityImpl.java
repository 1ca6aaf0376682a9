/*
 * Publishes this session's own capabilities and tracks subscriptions to other users' and groups'
 * capabilities, reporting the results as CapabilityEvents. Requests arrive as CapabilityImplEvents
 * through processSTEvent, which dispatches them to private methods. Subscription requests update
 * m_subscriptions, the awareness attribute filter and one shared watch list. Publish and remove
 * requests go to the login attribute service, and each request id is recorded in m_requests until
 * its response arrives. Inner handler classes listen to the community, login attribute and
 * awareness services: a login looks up those services, three availability flags combine into
 * available or unavailable events, and watch list attribute changes are decoded into Capability
 * arrays.
 */
package com.pelrara.sametime.capability;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.AwarenessServiceListener;
import com.pelrara.sametime.awareness.STWatchedObject;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.loginattribute.LoginAttributeEvent;
import com.pelrara.sametime.loginattribute.LoginAttributeService;
import com.pelrara.sametime.loginattribute.LoginAttributeServiceListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This a private implementation class. Perform all operations and maintain data
 * structures needed to perform those operations. Remember, every instance of
 * this class is unique to a single instance of STSession.
 */
public class CapabilityImpl extends STCompImpl {

    /**
     * Records which users or groups are subscribed to which capability ids; it is queried by
     * object and id together, by id alone and by object alone, and it decides when the attribute
     * filter and watch list change.
     */
    CapabilityIdTable m_subscriptions;
    /** m_requestId is an auto-increment number used for set/remove attrs */
    private int m_requestId;
    /** Outstanding requests, mapping request id to capability id */
    private Hashtable m_requests;
    /**
     * Set in LoginListenerHandler.loggedIn; setMyCapability and removeMyCapability call it
     * directly, so they rely on a login having happened first.
     */
    private LoginAttributeService m_loginAttributeService;
    /**
     * Held so the same handler instance can be removed on a later login and in stop.
     */
    private LoginAttrServiceListenerHandler
            m_loginAttrServiceListenerHandler;
    /** Set to true when LoginAttributeService is available */
    private boolean m_loginAttributeAvailable;
    /**
     * Looked up once in the constructor; its login and service events are the entry point that
     * drives every other service lookup.
     */
    private CommunityService m_comm;
    /**
     * Kept so stop can unregister exactly the instance added in the constructor.
     */
    private LoginListenerHandler m_loginListenerHandler;
    private ServiceListenerHandler m_serviceListenerHandler;
    /**
     * Looked up at login; it creates the watch list and owns the attribute filter that limits
     * which attribute keys are reported.
     */
    private AwarenessService m_awareness;
    private AwarenessServiceListenerHandler
            m_awarenessServiceListenerHandler;
    /** Set to true when AwarenessService is available */
    private boolean m_awarenessAvailable;
    /** m_watchList needed for obtaining attributes */
    private WatchList m_watchList;
    /** m_capabilityAvailable is set when the Capability service is available */
    private boolean m_capabilityAvailable;
    /** This is our own instance of STUser */
    private STUserInstance m_stUserInstance;
    /** This comp's STSession instance */
    private STSession m_session;
    /**
     * Every log line in this class goes through msg at FINER level.
     */
    private Logger m_logger;

    /**
     * Constructor.
     *
     * @param sess the STSession that this instance represents
     * @exception com.pelrara.sametime.core.comparch.DuplicateObjectException
     * If the component already exists.
     */
    CapabilityImpl(STSession sess) throws DuplicateObjectException {
        // The base class registers this component under the capability component name; per the
        // constructor's contract it throws DuplicateObjectException if the session already has
        // one.
        super("com.pelrara.sametime.capability.CapabilityComp", sess);
        m_requests = new Hashtable();
        m_subscriptions = new CapabilityIdTable();
        m_requestId = 0;
        m_logger = Logger.getLogger("com.pelrara.sametime.capability");
        m_session = sess;
        // Only the community service is looked up here; the login attribute and awareness services
        // are fetched later in loggedIn, once a login exists.
        m_comm = (CommunityService) m_session.getCompApi(
                "com.pelrara.sametime.community.STBase");
        if (m_comm != null) {
            m_loginListenerHandler = new LoginListenerHandler();
            m_comm.addLoginListener(m_loginListenerHandler);
            m_serviceListenerHandler = new ServiceListenerHandler();
            m_comm.addServiceListener(m_serviceListenerHandler);
        } else {
            // The assert has effect only when assertions are enabled; otherwise construction
            // finishes with no listeners, and this component then receives no login or service
            // events.
            assert m_comm != null;
        }
        if (m_logger.isLoggable(Level.FINER)) {
            msg("Constructor");
        }
    }

    /**
     * Internal call to determine if the Capability Services are available.
     */
    private void isCapabilityServiceAvailable() {
        // Called right after one flag is set true, so the event is sent each time any of the three
        // services reports available while the other two already are, and listeners may receive it
        // more than once.
        if (m_awarenessAvailable && m_loginAttributeAvailable
                && m_capabilityAvailable) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("Capability Service Available");
            }
            sendEvent(new CapabilityEvent(this, CapabilityEvent.CAPABILITY_SERVICE_AVAILABLE));
        }
    }

    /**
     * Internal call to determine if the Capability Services are unavailable.
     */
    private void isCapabilityServiceUnavailable() {
        // Called right after a flag is cleared, so the condition holds on every call from the
        // handlers; the unavailable event is sent even if an available event was never sent.
        if (!m_awarenessAvailable || !m_loginAttributeAvailable
                || !m_capabilityAvailable) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("Capability Service Unavailable");
            }
            sendEvent(new CapabilityEvent(this, CapabilityEvent.CAPABILITY_SERVICE_UNAVAILABLE));
        }
    }

    /**
     * Private instance method
     *
     * This method places the object passed in into m_watchList.
     * m_watchList is created if it is null.
     *
     * @param obj
     */
    private void addToWatchlist(STObject obj) {
        // Before a login sets m_awareness, nothing is watched, although subscribe has already
        // recorded the pair in m_subscriptions.
        if (m_awareness == null) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("addUserToWatchlist(STObject user) failed");
            }
        } else {
            // The watch list is created on the first add and shared by all subscriptions; its one
            // AttributeListenerHandler is attached at creation, so every item added later reports
            // through it.
            if (m_watchList == null) {
                m_watchList = m_awareness.createWatchList();
                if (m_watchList != null) {
                    m_watchList.addAttrListener(
                            new AttributeListenerHandler());
                }
            }
            if (m_watchList != null) {
                if (m_logger.isLoggable(Level.FINER)) {
                    msg("addUserToWatchlist(STObject user) "
                            + obj.getName());
                }
                // subscribe calls this once for each new pair of object and id, so an object
                // subscribed to several ids is passed here once per id.
                m_watchList.addItem(obj);
            } else if (m_logger.isLoggable(Level.FINER)) {
                msg("addUserToWatchlist(STObject user) failed");
            }
        }
    }

    /**
     * Private method
     *
     * @param key
     */
    private void addToAttrFilter(int key) {
        // The single key is wrapped because the awareness filter call takes an int array.
        int[] keyArray = new int[1];
        keyArray[0] = key;
        if (m_awareness != null) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("addToAttrFilter(key) " + key);
            }
            // Adds this id to the attribute keys the awareness service reports; the call is
            // skipped when no awareness service has been looked up yet.
            m_awareness.addToAttrFilter(keyArray);
        }
    }

    /**
     * Private method
     *
     * @param userOrGroup
     */
    private void removeFromWatchList(STObject userOrGroup) {
        if (m_logger.isLoggable(Level.FINER)) {
            msg("removeFromWatchList(STObject userOrGroup ) ");
        }
        // The watch list is null until a first add succeeded; in that case there is nothing to
        // remove.
        if (m_watchList != null) {
            m_watchList.removeItem(userOrGroup);
        }
    }

    /**
     * Private method
     *
     * @param key
     */
    private void removeFromAttrFilter(int key) {
        if (m_awareness != null) {
            int[] keyArray = new int[1];
            keyArray[0] = key;
            m_awareness.removeFromAttrFilter(keyArray);
        }
    }

    /**
     * protected instance methods
     *
     * processSTEvent
     *
     * @param event
     */
    protected void processSTEvent(STEvent event) {
        // CapabilityImplEvents are consumed here; every other event goes to STCompImpl for its
        // normal processing.
        if (event instanceof CapabilityImplEvent) {
            processImplEvent((CapabilityImplEvent) event);
        } else {
            super.processSTEvent(event);
        }
    }

    /**
     * Private method
     *
     * @param iEvent
     */
    private void processImplEvent(CapabilityImplEvent iEvent) {
        // The ids match the constants in CapabilityImplEvent, and unknown ids are ignored. The
        // casts to STUser or STGroup require the event to carry an object of that type; a
        // mismatched object throws ClassCastException.
        switch (iEvent.getId()) {
            /**
             * Remove my attribute
             */
            case CapabilityImplEvent.REMOVE_MY_CAPABILITY:
                removeMyCapability(iEvent.getCapabilityId());
                break;
            /**
             * Set my attribute
             */
            case CapabilityImplEvent.SET_MY_CAPABILITY:
                setMyCapability(iEvent.getCapabilityId(), iEvent.getValue());
                break;
            /**
             * Subscribe to my own capability
             */
            case CapabilityImplEvent.SUBSCRIBE_TO_MY_CAPABILITY:
                subscribeToMyCapability(iEvent.getCapabilityId());
                break;
            /**
             * unsubscribe from my capability
             */
            case CapabilityImplEvent.UNSUBSCRIBE_FROM_MY_CAPABILITY:
                unSubscribeFromMyCapability(iEvent.getCapabilityId());
                break;
            /**
             * Subscribe to another user's capability
             */
            case CapabilityImplEvent.SUBSCRIBE_TO_USER_CAPABILITY:
                subscribe((STUser) iEvent.getUserOrGroup(), iEvent
                        .getCapabilityId());
                break;
            /**
             * Subscribe to a group's capability
             */
            case CapabilityImplEvent.SUBSCRIBE_TO_GROUP:
                subscribe((STGroup) iEvent.getUserOrGroup(), iEvent
                        .getCapabilityId());
                break;
            /**
             * Unsubscribe from all of a user's capabilities
             */
            case CapabilityImplEvent.UNSUBSCRIBE_FROM_USER:
                unSubscribe((STUser) iEvent.getUserOrGroup());
                break;
            /**
             * Unsubscribe a specific user's capability
             */
            case CapabilityImplEvent.UNSUBSCRIBE_FROM_USER_CAPABILITY:
                unSubscribe((STUser) iEvent.getUserOrGroup(), iEvent
                        .getCapabilityId());
                break;
            /**
             * Unsubscribe from all of a group's capabilities
             */
            case CapabilityImplEvent.UNSUBSCRIBE_FROM_GROUP:
                unSubscribe((STGroup) iEvent.getUserOrGroup());
                break;
            /**
             * Unsubscribe from a specific group's capability
             */
            case CapabilityImplEvent.UNSUBSCRIBE_FROM_GROUP_CAPABILITY:
                unSubscribe((STGroup) iEvent.getUserOrGroup(), iEvent
                        .getCapabilityId());
                break;
            default:
                break;
        }
    }

    /**
     * subscribe
     *
     * @param userOrGroup
     * @param capabilityId
     */
    private void subscribe(STObject userOrGroup, int capabilityId) {
        if (m_logger.isLoggable(Level.FINER)) {
            msg("subscribe(STObject userOrGroup, int capabilityId) "
                    + userOrGroup.getName() + "  " + capabilityId);
        }
        // Repeating a subscription does nothing. For example, subscribing user A to id 5 twice
        // adds 5 to the filter and A to the watch list only once.
        if (!m_subscriptions.isSubscribed(userOrGroup, capabilityId)) {
            m_subscriptions.subscribe(userOrGroup, capabilityId);
            addToAttrFilter(capabilityId);
            addToWatchlist(userOrGroup);
        }
    }

    /**
     * unSubscribe
     *
     * @param userOrGroup
     * @param capabilityId
     */
    private void unSubscribe(STObject userOrGroup, int capabilityId) {
        if (m_logger.isLoggable(Level.FINER)) {
            msg("unSubscribe(STObject userOrGroup, int capabilityId) "
                    + userOrGroup.getName() + "  " + capabilityId);
        }
        // The pair is removed first so both checks below see the remaining state. For example, if
        // A holds 5 and 7 and B holds 5, removing A from 5 keeps 5 in the filter because of B, and
        // keeps A watched because of 7.
        m_subscriptions.unsubscribe(userOrGroup, capabilityId);
        if (!m_subscriptions.isSubscribed(capabilityId)) {
            removeFromAttrFilter(capabilityId);
        }
        if (!m_subscriptions.isSubscribed(userOrGroup)) {
            removeFromWatchList(userOrGroup);
        }
    }

    /**
     * unSubscribe
     *
     * @param userOrGroup
     */
    private void unSubscribe(STObject userOrGroup) {
        if (m_logger.isLoggable(Level.FINER)) {
            msg("unSubscribe(STObject userOrGroup) " + userOrGroup.getName());
        }
        // An object with no subscriptions is ignored. Otherwise the call returns the ids the
        // object held, and each id leaves the filter only if no other object still subscribes to
        // it after the removal.
        if (m_subscriptions.isSubscribed(userOrGroup)) {
            ArrayList keys = m_subscriptions.unsubscribe(userOrGroup);
            removeFromWatchList(userOrGroup);
            for (int i = 0; i < keys.size(); i++) {
                // The list holds boxed Integer ids.
                int key = ((Integer) keys.get(i)).intValue();
                if (!m_subscriptions.isSubscribed(key)) {
                    removeFromAttrFilter(key);
                }
            }
        }
    }

    /**
     * subscribeToMyCapability
     *
     * @param capabilityId
     */
    private void subscribeToMyCapability(int capabilityId) {
        if (m_logger.isLoggable(Level.FINER)) {
            msg("subscribeToMyCapability " + capabilityId);
        }
        // m_stUserInstance is assigned in loggedIn, so subscribing to one's own capability depends
        // on a login having occurred.
        subscribe(m_stUserInstance, capabilityId);
    }

    /**
     *
     * @param capabilityId
     */
    private void unSubscribeFromMyCapability(int capabilityId) {
        // Uses the same user instance as subscribeToMyCapability, so it removes the pair that
        // method recorded.
        unSubscribe(m_stUserInstance, capabilityId);
    }

    /**
     * setMyCapability
     *
     * @param capabilityId
     * @param value
     */
    private void setMyCapability(int capabilityId, byte[] value) {
        if (m_logger.isLoggable(Level.FINER)) {
            msg("setMyCapability(int capabilityId, byte[] value): "
                + capabilityId + " "
                + (value == null ? "null" : new String(value))
                + " m_requestId= " + m_requestId);
        }
        // The request id goes with the publish call and is then mapped to the capability id, so a
        // failed response can be reported with its capability. Set and remove share one counter,
        // so ids are distinct until the int wraps past Integer.MAX_VALUE to negative values.
        m_loginAttributeService.publishLoginAttribute(
                m_requestId, capabilityId, value);
        // The entry stays until LoginAttrServiceListenerHandler receives the matching response,
        // whether it succeeded or failed.
        m_requests.put(new Integer(m_requestId), new Integer(capabilityId));
        m_requestId++;
    }

    /**
     *
     * @param capabilityId
     */
    private void removeMyCapability(int capabilityId) {
        if (m_logger.isLoggable(Level.FINER)) {
            msg("removeMyCapability " + capabilityId);
        }
        // Uses the same request counter and the same m_requests bookkeeping as setMyCapability, so
        // removeLoginAttributeResponse can name the capability whose removal failed.
        m_loginAttributeService.removeLoginAttribute(m_requestId, capabilityId);
        m_requests.put(new Integer(m_requestId), new Integer(capabilityId));
        m_requestId++;
    }

    /**
     * The level is checked again here, so the callers' own checks only avoid building the message
     * string; each line is prefixed with "CapabilityImpl: " and logged with "msg" as the source
     * method.
     */
    private void msg(String str) {
        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, getClass().getName(),
                    "msg", "CapabilityImpl: " + str);
        }
    }

    /**
     * handleReturnedAttribute
     *
     * @param obj
     * @param rtnAttr
     */
    private void handleReturnedAttribute(
            STWatchedObject obj, STExtendedAttribute rtnAttr) {
        int capabilityId;

        // A null object or attribute is ignored silently.
        if (obj == null || rtnAttr == null) {
            return;
        }
        capabilityId = rtnAttr.getKey();
        if (m_logger.isLoggable(Level.FINER)) {
            msg("handleReturnedAttribute. capabilityId: " + capabilityId);
        }
        /**
         * See if this user is subscribed
         */
        if (m_subscriptions.isSubscribed(capabilityId)
                && (obj instanceof STWatchedUser)) {
            STWatchedUser wu = (STWatchedUser) obj;
            // When getGroup returns a group, the subscription is checked for that group and id;
            // otherwise it is checked for the user itself. The event carries both, with a null
            // group in the direct case.
            STGroup group = wu.getGroup();
            if (group == null) {
                if (m_subscriptions.isSubscribed(wu, capabilityId)) {
                    // The value is decoded only after a matching subscription is found.
                    Capability[] capabilities = getCapabilities(rtnAttr);
                    if (m_logger.isLoggable(Level.FINER)) {
                        msg("send event: " + wu + " " + group
                                + " " + capabilityId);
                    }
                    sendEvent(new CapabilityEvent(this,
                            CapabilityEvent.CAPABILITY_CHANGED, wu, group,
                            capabilityId, capabilities));
                }
            } else if (m_subscriptions.isSubscribed(group, capabilityId)) {
                Capability[] capabilities = getCapabilities(rtnAttr);
                if (m_logger.isLoggable(Level.FINER)) {
                    msg("send event: " + wu + " " + group + " " + capabilityId);
                }
                sendEvent(new CapabilityEvent(this,
                        CapabilityEvent.CAPABILITY_CHANGED, wu, group,
                        capabilityId, capabilities));
            }
        }
    }

    /**
     * getCapabilities
     *
     * @param attr
     * @return Capability[]
     */
    private Capability[] getCapabilities(STExtendedAttribute attr) {
        // A null attribute yields an empty array.
        Capability[] capabilities;
        if (attr == null) {
            capabilities = new Capability[0];
        } else {
            ArrayList capList = new ArrayList();
            int num = 0;
            try {
                // The value is read as an NDR stream: an int count, then for each entry a login id
                // followed by a byte array. For example, a count of 2 yields two Capability
                // objects.
                NdrInputStream ndrStream =
                        new NdrInputStream(attr.getValue());
                // A zero or negative count skips the loop and returns an empty array.
                num = ndrStream.readInt();
                for (int i = 0; i < num; i++) {
                    STLoginId id = new STLoginId(ndrStream);
                    byte[] capability = ndrStream.readBytes();
                    capList.add(new Capability(id, capability));
                }
            } catch (IOException err) {
                if (m_logger.isLoggable(Level.FINER)) {
                    msg("IOException: numEntries= " + num + " actual= "
                            + capList.size());
                }
            }
            capabilities = (Capability[]) capList.toArray(
                    new Capability[capList.size()]);
        }
        return capabilities;
    }

    /**
     * The functional STComp specific call.
     */
    protected void start() {
        // Start only logs; the listeners are registered in the constructor and in loggedIn.
        if (m_logger.isLoggable(Level.FINER)) {
            msg("start() ");
        }
    }

    /**
     * The functional STComp specific call.
     */
    protected void stop() {
        // After the base class stop, each listener this component registered is removed and the
        // watch list is closed. The null checks cover services that were never looked up, for
        // example a stop before any login.
        super.stop();
        if (m_logger.isLoggable(Level.FINER)) {
            msg("stop() ");
        }
        if (m_comm != null) {
            m_comm.removeLoginListener(m_loginListenerHandler);
            m_comm.removeServiceListener(m_serviceListenerHandler);
        }
        if (m_loginAttributeService != null) {
            m_loginAttributeService.removeLoginAttrServiceListener(
                    m_loginAttrServiceListenerHandler);
        }
        if (m_awareness != null) {
            m_awareness.removeAwarenessServiceListener(
                    m_awarenessServiceListenerHandler);
        }
        if (m_watchList != null) {
            m_watchList.close();
        }
    }

    /**
     * private Inner Classes
     *
     * AwarenessServiceListenerHandler
     *
     */
    private class AwarenessServiceListenerHandler
            implements AwarenessServiceListener {

        public void serviceAvailable(AwarenessServiceEvent event) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("serviceAvailable(AwarenessServiceEvent event)");
            }
            // Only the awareness flag changes here; whether an event is sent depends on all three
            // flags.
            m_awarenessAvailable = true;
            /**
             * This triggers the service available event
             */
            isCapabilityServiceAvailable();
        }

        public void serviceUnavailable(AwarenessServiceEvent event) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("serviceUnavailable(AwarenessServiceEvent event)");
            }
            m_awarenessAvailable = false;
            /**
             * This triggers the service unavailable event
             */
            isCapabilityServiceUnavailable();
        }
    }

    /**
     * private Inner Classes
     *
     * AttributeListenerHandler
     *
     */
    private class AttributeListenerHandler implements AttributeListener {

        /**
         * Only users and groups are examined, and only attributes whose key some object subscribes
         * to are passed on. For example, with keys 5 and 9 and only 5 subscribed,
         * handleReturnedAttribute is called once. The check for which object subscribes happens
         * inside that method.
         */
        public void attrChanged(AttributeEvent event) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("attrChanged(AttributeEvent event)");
            }
            STWatchedObject obj = event.getWatchedObject();
            if (obj instanceof STUser || obj instanceof STGroup) {
                int len = event.getAttributeList().length;
                for (int i = 0; i < len; i++) {
                    if (m_subscriptions.isSubscribed(
                            event.getAttributeList()[i].getKey())) {
                        handleReturnedAttribute(obj,
                                event.getAttributeList()[i]);
                    } else {
                        if (m_logger.isLoggable(Level.FINER)) {
                            msg("Non capability attributeId "
                                    + event.getAttributeList()[i].getKey());
                        }
                    }
                }
            }
        }

        /**
         * The removed key is sent as the capability id without a subscription check. The cast to
         * STWatchedUser requires the watched STUser to be one, and its group is passed along, null
         * or not.
         */
        public void attrRemoved(AttributeEvent event) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("attrRemoved(AttributeEvent event)");
            }
            if (event.getWatchedObject() instanceof STUser) {
                sendEvent(new CapabilityEvent(this,
                        CapabilityEvent.CAPABILITY_REMOVED,
                        (STUser) event.getWatchedObject(),
                        ((STWatchedUser) event.getWatchedObject()).getGroup(),
                        event.getAttributeKey()));
            }
        }

        /**
         * Query callbacks only log; no capability event results from them.
         */
        public void attrContentQueried(AttributeEvent event) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("attrContentQueried(AttributeEvent event)");
            }
        }

        public void queryAttrContentFailed(AttributeEvent event) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("queryAttrContentFailed(AttributeEvent event)");
            }
        }
    }

    /**
     * private Inner Classes
     *
     * LoginListenerHandler
     *
     */
    private class LoginListenerHandler implements LoginListener {

        /**
         * The services are looked up again on each login so the fields refer to the components of
         * the current session.
         */
        public void loggedIn(LoginEvent event) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("loggedIn(LoginEvent event)");
            }
            m_loginAttributeService = (LoginAttributeService) m_session
                    .getCompApi("com.pelrara.sametime.loginattribute.LoginA"
                            + "ttributeComp");
            if (m_loginAttributeService != null) {
                // The previous handler is removed before a new one is added, so repeated logins
                // leave one registered handler rather than several.
                m_loginAttributeService.removeLoginAttrServiceListener(
                        m_loginAttrServiceListenerHandler);
                m_loginAttrServiceListenerHandler =
                        new LoginAttrServiceListenerHandler();
                m_loginAttributeService.addLoginAttrServiceListener(
                        m_loginAttrServiceListenerHandler);
            } else {
                // Like the constructor's assert, this has effect only when assertions are enabled;
                // otherwise no login attribute events arrive.
                assert m_loginAttributeService != null;
            }
            m_awareness = (AwarenessService) m_session
                    .getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
            // The awareness service uses the same remove-then-add pattern as the login attribute
            // service above.
            m_awareness.removeAwarenessServiceListener(
                    m_awarenessServiceListenerHandler);
            m_awarenessServiceListenerHandler = new
                    AwarenessServiceListenerHandler();
            m_awareness.addAwarenessServiceListener(
                    m_awarenessServiceListenerHandler);
            // The own user instance is taken from the login and used by subscribeToMyCapability
            // and unSubscribeFromMyCapability.
            m_stUserInstance = event.getLogin().getMyUserInstance();
        }

        /**
         * Logout only logs; the flags, subscriptions, pending requests and watch list are kept as
         * they are.
         */
        public void loggedOut(LoginEvent event) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("loggedOut(LoginEvent event)");
            }
        }
    }

    /**
     * private Inner Classes
     *
     * LoginAttrServiceListenerHandler
     *
     */
    private class LoginAttrServiceListenerHandler
            implements LoginAttributeServiceListener {

        public void publishLoginAttributeResponse(LoginAttributeEvent
                laEvent) {
            // On success the pending entry is dropped. On failure the capability id is looked up
            // first so the event can name it, and then the entry is dropped. A response for an id
            // with no entry sends no event.
            if (STError.VpkSucceeded(laEvent.getStatus())) {
                if (m_logger.isLoggable(Level.FINER)) {
                    msg("publishLoginAttributeResponse(LoginAttributeEvent "
                            + "laEvent) succeeded. RequestId: "
                            + laEvent.getRequestId());
                }
                m_requests.remove(new Integer(laEvent.getRequestId()));
            } else {
                Integer capabilityId =
                        ((Integer) m_requests.get(new Integer(laEvent
                        .getRequestId())));
                if (m_logger.isLoggable(Level.FINER)) {
                    msg("publishLoginAttributeResponse(LoginAttributeEvent "
                            + "laEvent) failed. RequestId: "
                            + laEvent.getRequestId());
                }
                if (capabilityId != null) {
                    sendEvent(new CapabilityEvent(this,
                            CapabilityEvent.CAPABILITY_PUBLISH_FAILED,
                            capabilityId.intValue(),
                            laEvent.getStatus()));
                }
                m_requests.remove(new Integer(laEvent.getRequestId()));
            }
        }

        public void removeLoginAttributeResponse(LoginAttributeEvent
                laEvent) {
            // Unlike publish, both branches fall through to a shared removal of the entry below.
            if (STError.VpkSucceeded(laEvent.getStatus())) {
                if (m_logger.isLoggable(Level.FINER)) {
                    msg("removeLoginAttributeResponse(LoginAttributeEvent "
                            + "laEvent) succeeded. RequestId: "
                            + laEvent.getRequestId());
                }
            } else {
                Integer capabilityId =
                        ((Integer) m_requests.get(new Integer(laEvent
                        .getRequestId())));
                // A failure event is sent only when the request id was recorded, so unknown ids
                // are only removed.
                if (capabilityId != null) {
                    if (m_logger.isLoggable(Level.FINER)) {
                        msg("removeLoginAttributeResponse(LoginAttributeEvent "
                                + "laEvent) failed. RequestId: "
                                + laEvent.getRequestId());
                    }
                    sendEvent(new CapabilityEvent(this,
                            CapabilityEvent.CAPABILITY_REMOVE_FAILED,
                            capabilityId.intValue(),
                            laEvent.getStatus()));
                }
            }
            // This runs for both success and failure, so each answered remove request leaves
            // m_requests.
            m_requests.remove(new Integer(laEvent.getRequestId()));
        }

        public void serviceAvailable(LoginAttributeEvent laEvent) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("serviceAvailable(LoginAttributeEvent laEvent)");
            }
            // The login attribute flag is set before the combined check, as in the awareness
            // handler.
            m_loginAttributeAvailable = true;
            /**
             * This triggers the service available event
             */
            isCapabilityServiceAvailable();
        }

        public void serviceUnavailable(LoginAttributeEvent laEvent) {
            if (m_logger.isLoggable(Level.FINER)) {
                msg("serviceUnavailable(LoginAttributeEvent laEvent)");
            }
            m_loginAttributeAvailable = false;
            /**
             * This triggers the service unavailable event
             */
            isCapabilityServiceUnavailable();
        }
    }

    /**
     * private Inner Classes
     *
     * ServiceListenerHandler
     *
     */
    private class ServiceListenerHandler implements ServiceListener {

        public void serviceAvailable(ServiceEvent event) {
            // Service events of other types are ignored; only the capabilities service type sets
            // the third flag.
            if (event.getServiceType() == SvcTypes.ST_SVC_TYPE_CAPABILITIES) {
                if (m_logger.isLoggable(Level.FINER)) {
                    msg("serviceAvailable(ServiceEvent event)");
                }
                m_capabilityAvailable = true;
                /**
                 * This triggers the service available event
                 */
                isCapabilityServiceAvailable();
            }
        }
    }
}

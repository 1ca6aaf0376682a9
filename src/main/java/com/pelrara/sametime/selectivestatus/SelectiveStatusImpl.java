package com.pelrara.sametime.selectivestatus;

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
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 The SelectiveStatusImpl handles Selective Status lists for users.
 The user will be able to create and manage lists.

 Once the Selective Status service is available, a channel is created
 and opened with the Selective Status server.

 The Role:

 It serves as a layer between ST Selective Status Service Channel and UI Manager.

 It listens to

 1) Channel Events:
 We are creating the channels.  Directly we get the channel status.
 Then we send the information to Manager through SelectiveStatusEvents

 2) SelectiveStatusEvents:
 User can request to create/update or delete a list.
 We process the request and send them as channel messages to server.

 3) Service Events:  (serviceAvailable): Service comes up
 4) Login Events: (loggedIn) :
 */
public class SelectiveStatusImpl extends STCompImpl implements
        ChannelListener, ServiceListener, LoginListener {
    // reference to current open channel
    Channel m_channel;
    /**
     * the login id of the user
     */
    private String m_loginId;

    // Channel Msg types
    private final short CHAN_CREATE_STATUS_LIST = 0x0002;
    private final short CHAN_STATUS_LIST_CREATED = (short) 0x8002;
    private final short CHAN_UPDATE_STATUS_LIST_ENTRIES = 0x0000;
    private final short CHAN_STATUS_LIST_CHANGED = (short) 0x8000;
    private final short CHAN_REMOVE_STATUS_LIST = 0x0003;
    private final short CHAN_STATUS_LIST_REMOVED = (short) 0x8003;


    private boolean m_verbose = false;

    /** the local random object*/
    private Random m_random;
    /** indicates if the service is up or down*/
    private boolean m_serviceUp;
    /** the log for messaging and debugging*/

    private Logger m_logger;

    /**
     * creates a new SelectiveStatusImpl object.
     * registers itself as service and login listener of the community service.
     * @param st the session object to which it should be registered
     * @exception DuplicateObjectException if the object duplicates an existing object.
     */
    public SelectiveStatusImpl(STSession st) throws DuplicateObjectException {
        super("com.pelrara.sametime.selectivestatus.SelectiveStatusComp", st);
        m_random = new Random();
        m_serviceUp = false;
        m_logger = Logger.getLogger("com.pelrara.sametime.selectivestatus");

        // The community service and the channel service are taken from the same component; when it
        // is missing, both are picked up later in componentLoaded.
        m_comm = (CommunityService) st.getCompApi(
                "com.pelrara.sametime.community.STBase");
        if (m_comm != null) {
            m_comm.addServiceListener(this);
            m_comm.addLoginListener(this);
            m_channelService = (ChannelService) st.getCompApi(
                    "com.pelrara.sametime.community.STBase");
        } else {
            Debug.stAssert(m_comm != null);
        }

        m_cache = new SelectiveStatusListCache();
    }

    public void channelOpened(ChannelEvent channelEvent) {
        msg("channelOpened(ChannelEvent event)");
        sendEvent(new SelectiveStatusEvent(this, SelectiveStatusEvent.SERVICE_AVAILABLE));
    }

    public void channelOpenFailed(ChannelEvent channelEvent) {
        msg("channelOpenFailed(ChannelEvent event)"
                + " reason: " + channelEvent.getReason());
        sendEvent(new SelectiveStatusEvent(this, SelectiveStatusEvent.SERVICE_UNAVAILABLE,
                channelEvent.getReason()));
        // The failed channel is released so a later serviceAvailable call can create a new one
        // without an old listener attached.
        closeChannel();
    }

    /**
     * After a close the service is marked down; the channel is recreated only when the service is
     * reported available again.
     */
    public void channelClosed(ChannelEvent channelEvent) {
        msg("channelClosed(ChannelEvent event)"
                + " Reason = " + channelEvent.getReason());
        sendEvent(new SelectiveStatusEvent(this, SelectiveStatusEvent.SERVICE_UNAVAILABLE,
                channelEvent.getReason()));
        closeChannel();
        m_serviceUp = false;
    }

    public void channelMsgReceived(ChannelEvent channelEvent) {
        short messageType = channelEvent.getMessageType();
        msg("channelMsgReceived(chanMsg)"
                + "message type: " + Integer.toHexString(messageType));

        Channel msgChannel = channelEvent.getChannel();
        // Every message is expected on the channel this component opened.
        Debug.stAssert(m_channel == msgChannel);

        // Server replies use the request type with the high bit set, e.g. create 0x0002 comes back
        // as 0x8002.
        switch (messageType) {
            case CHAN_STATUS_LIST_CREATED:
                try {
                    handleListCreatedMsg(channelEvent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case CHAN_STATUS_LIST_CHANGED:
                try {
                    handleListEntriesUpdatedMsg(channelEvent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case CHAN_STATUS_LIST_REMOVED:
                try {
                    handleListRemovedMsg(channelEvent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            // Types other than the three replies are dropped without an event.
            default:
                // ignore unknown message types
        }
    }

    /**
     * Handles update and remove list requests sent by other components
     * as SelectiveStatusEvents; other events go to the base class.
     * @param st the Selective status event
     */
    protected void processSTEvent(STEvent st) {
        SelectiveStatusEvent statusEvent;
        if (st instanceof SelectiveStatusEvent) {
            statusEvent = (SelectiveStatusEvent) st;
            switch (statusEvent.getId()) {
                case SelectiveStatusEvent.UPDATE_STATUS_LIST:
                    msg("processSTEvent UPDATE_STATUS_LIST  ");
                    handleUpdateStatus(statusEvent);
                    break;

                case SelectiveStatusEvent.REMOVE_STATUS_LIST:
                    msg("processSTEvent REMOVE_STATUS_LIST. ListId= "
                            + statusEvent.getList().getListId());
                    submitRemoveList(statusEvent);
                    break;
                default:
                    break;
            }
        } else {
            super.processSTEvent(st);
        }
    }

    protected boolean isServiceUp() {
        return m_serviceUp;
    }

    /**
     * handles the update of the status object
     * @param event the selective status event
     */
    public void handleUpdateStatus(SelectiveStatusEvent event) {
        // A list already in the cache is sent as an update; any other list is sent as a create
        // request, so the cache decides which message type goes out.
        if (m_cache.contains(event.getList())) {
            submitUpdateList(event);
        } else {
            submitCreateList(event);
        }
    }

    /**
     * Called by the community service when service is available.
     * @param serviceEvent service event
     */
    public void serviceAvailable(ServiceEvent serviceEvent) {
        // Only service type 78 matters here; the channel below is created on that same service
        // type.
        if (serviceEvent.getServiceType() == SvcTypes.ST_SVC_TYPE_SELECTIVE_STATUS) {
            msg("serviceAvailable(ServiceEvent event)");
            //until this service is available, we will not be able to create channel.
            createChannel();
            m_serviceUp = true;
        }
    }

    public void componentLoaded(STCompApi stCompApi) {
        if (m_comm == null) {
            if (stCompApi instanceof CommunityService) {
                // hold on to m_comm reference
                m_comm = (CommunityService) stCompApi;
                // listen for login/off events
                m_comm.addLoginListener(this);
                // listen for service up/down events
                m_comm.addServiceListener(this);
                // if I'm loaded after a login, then senseService
                // manually since I'm not really logged in
                if (m_comm.isLoggedIn()) {
                    // When loaded after login, no loggedIn callback will come, so the service is
                    // sensed here to trigger serviceAvailable.
                    m_comm.senseService(SvcTypes.ST_SVC_TYPE_SELECTIVE_STATUS);
                }
            }
        }

        if (m_channelService == null) {
            if (stCompApi instanceof ChannelService) {
                m_channelService = (ChannelService) stCompApi;
            }
        }
    }

    /**
     * Creates and opens the Selective Status channel.
     * The listener interface gets a callback with the result.
     */
    private void createChannel() {
        if (m_channelService != null) {
            // The result arrives through channelOpened or channelOpenFailed; a null channel leaves
            // the component without a channel and nothing is reported.
            m_channel = m_channelService.createChannel(
                    SvcTypes.ST_SVC_TYPE_SELECTIVE_STATUS,
                    SvcTypes.ST_PROT_TYPE_SELECTIVE_STATUS, SvcTypes.ST_PROT_VERSION_SELECTIVE_STATUS,
                    EncLevel.ENC_LEVEL_NONE, null, null);
            if (m_channel != null) {
                m_channel.addChannelListener(this);
                m_channel.open();
            }
        }
    }

    /** starts the component and checks its dependencies
     */
    protected void start() {
        super.start();
        msg("start()");
        /* sanity checks */
        Debug.stAssert(m_channelService != null);
        Debug.stAssert(m_comm != null);
    }

    /**
     stops the component: removes the listeners and closes the channel. */
    protected void stop() {
        super.stop();
        // remove the listener
        m_comm.removeServiceListener(this);
        m_comm.removeLoginListener(this);
        // close the channel
        closeChannel();
        msg("stop()");
    }

    /**
     Messages for me only, written to the log and, when verbose, to System.out.
     @param s String message to write to the log */
    private void msg(String s) {
        if (m_verbose)
            System.out.println("SelectiveStatusImpl." + s);
        // The level check skips building the log line when FINER logging is off.
        if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, this.getClass().getName(), "msg", "SelectiveStatusImpl." + s);
    }

    public void loggedIn(LoginEvent loginEvent) {
        // Sensing the service leads to serviceAvailable, which creates the channel, so no channel
        // is expected to exist yet.
        m_comm.senseService(SvcTypes.ST_SVC_TYPE_SELECTIVE_STATUS);
        Debug.stAssert(m_channel == null);
        //This is used to generate the unique list ID
        m_loginId = loginEvent.getLogin().getMyUserInstance().getLoginId().getId();
    }

    /**
     The user closed their session -- logoff or forcedOff.
     Only marks the service as down; the channel is left as it is.
     */
    public void loggedOut(LoginEvent loginEvent) {
        // The channel is not closed here; its own close callback handles cleanup.
        msg("loggedOut(LoginEvent event)");
        m_serviceUp = false;
    }


    private void closeChannel() {
        if (m_channel != null) {
            // The listener is removed and the field cleared even when the channel is already
            // closed, so a second call does nothing.
            if (m_channel.isOpen()) {
                m_channel.close(0, null);
            }
            m_channel.removeChannelListener(this);
            m_channel = null;
        }
    }

    /**
     * Sends a create list request message across the channel.
     * @param event the object with the list to create
     */
    public void submitCreateList(SelectiveStatusEvent event) {
        msg("submitCreateList(SelectiveStatusEvent event)"
                + "ListId=" + event.getList().getListId());

        NdrOutputStream ndrOStream;
        ndrOStream = new NdrOutputStream();
        SelectiveStatusList blownUpStatusList = event.getList();

        // The list is dumped only once the channel is open; when it is closed or missing,
        // listeners get a failure event instead of a silent drop.
        if (m_channel == null || !m_channel.isOpen()) {
            msg("submitCreateList(): "
                    + "Channel unavailable.  List not sent.");
            sendFailureNotification(
                    SelectiveStatusEvent.STATUS_LIST_UPDATE_FAILED,
                    blownUpStatusList.getListId(),
                    -2147483637);
        } else {
            try {
                blownUpStatusList.dump(ndrOStream);
                msg("sendMsg(): "
                        + Integer.toHexString(CHAN_CREATE_STATUS_LIST)
                        + " length: "
                        + ndrOStream.toByteArray().length);
                m_channel.sendMsg(CHAN_CREATE_STATUS_LIST,
                        ndrOStream.toByteArray(), false);
            } catch (IOException e) {
                e.printStackTrace();
                sendFailureNotification(
                        SelectiveStatusEvent.STATUS_LIST_UPDATE_FAILED,
                        blownUpStatusList.getListId(),
                        -2147483641);
            }
        }
    }

    /**
     * Given an id for list (in the event), deletes an
     * existing Status List from the server.
     * Sends a remove list request message across the channel.
     * @param event the selective status event for removing the list
     */
    public void submitRemoveList(SelectiveStatusEvent event) {
        msg("submitRemoveList() id= " + event.getList().getListId());

        String listId = event.getList().getListId();
        // A remove request is only sent for a list the cache knows; otherwise a failure event is
        // raised at once and nothing goes over the channel.
        if (m_cache.contains(event.getList())) {
            NdrOutputStream ndrOStream = new NdrOutputStream();
            try {
                // The list id is written before the channel check, so a write error and a closed
                // channel both end in a failure notification with the same event id.
                ndrOStream.writeUTF(listId);
                if (m_channel == null || !m_channel.isOpen()) {
                    msg("submitRemoveStatusList(): "
                            + "Channel unavailable.  "
                            + "Remove List request not sent.");
                    sendFailureNotification(
                            SelectiveStatusEvent.STATUS_LIST_REMOVE_FAILED,
                            listId,
                            -2147483637);
                } else {
                    msg("sendMsg(): "
                            + Integer.toHexString(CHAN_REMOVE_STATUS_LIST));
                    m_channel.sendMsg(CHAN_REMOVE_STATUS_LIST,
                            ndrOStream.toByteArray(), false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sendFailureNotification(
                        SelectiveStatusEvent.STATUS_LIST_REMOVE_FAILED,
                        listId,
                        -2147483641);
            } finally {
                try {
                    ndrOStream.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            msg("submitRemoveStatusList(): List not in cache.  "
                    + "Remove List request not sent.");
            sendFailureNotification(
                    SelectiveStatusEvent.STATUS_LIST_REMOVE_FAILED,
                    listId, -2147482365);
        }
    }

    /** updates the list on the server
     * @param event  the selective status event to update the list
     */
    private void submitUpdateList(SelectiveStatusEvent event) {
        // Dump since we are sending it over the wire.
        SelectiveStatusList blownUpStatusList = event.getList();
        String listId = blownUpStatusList.getListId();
        msg("submitUpdateList(event)"
                + "listId=" + listId);
        // Dump it and send it to the channel
        NdrOutputStream ndrOStream;
        ndrOStream = new NdrOutputStream();
        try {
            // Unlike create, the list is dumped before the channel check, so a dump error is
            // reported even when the channel is down.
            blownUpStatusList.dump(ndrOStream);
            if (m_channel == null || !m_channel.isOpen()) {
                msg("submitUpdateStatusList(): "
                        + "Channel unavailable.  "
                        + "Update List request not sent.");
                sendFailureNotification(
                        SelectiveStatusEvent.STATUS_LIST_UPDATE_FAILED,
                        listId,
                        -2147483637);
            } else {
                msg("sendMsg(): " + Integer.toHexString(CHAN_UPDATE_STATUS_LIST_ENTRIES));
                m_channel.sendMsg(CHAN_UPDATE_STATUS_LIST_ENTRIES,
                        ndrOStream.toByteArray(), false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendFailureNotification(
                    SelectiveStatusEvent.STATUS_LIST_UPDATE_FAILED,
                    listId,
                    -2147483641);
        }
    }

    /** handles the response from the server when a list was created
     * @param  result  the channel event with the server's response
     * @exception IOException thrown on io problems
     */
    private void handleListCreatedMsg(ChannelEvent result) throws IOException {
        NdrInputStream istream =
                new NdrInputStream(result.getData());
        //handle the status for ListId
        int status = istream.readInt();
        // The reply starts with a status int; on success a full list follows, on failure only the
        // list id, so the read order here must match the server's layout.
        if (STError.VpkSucceeded(status)) {
            SelectiveStatusList list = new SelectiveStatusList();
            list.load(istream);

            //update the cache
            m_cache.update(list);
            msg("handleListCreatedMsg.VpkSucceeded!"
                    + " ListId= "
                    + list.getListId());

            // Listeners get a copy so they cannot change the entry that was just stored in the
            // cache.
            SelectiveStatusList listShallowCopy = list.copy();
            sendEvent(new SelectiveStatusEvent(this,
                    SelectiveStatusEvent.STATUS_LIST_UPDATED,
                    listShallowCopy));
        } else {
            String listId = istream.readUTF();
            msg("handleListCreatedMsg.VpkFailed.  " + "listID =" + listId);
            sendEvent(new SelectiveStatusEvent(this,
                    SelectiveStatusEvent.STATUS_LIST_UPDATE_FAILED,
                    listId, status));
        }
    }

    private void handleListEntriesUpdatedMsg(ChannelEvent result)
            throws IOException {
        NdrInputStream istream =
                new NdrInputStream(result.getData());
        //handle the status
        int status = istream.readInt();
        if (STError.VpkSucceeded(status)) {
            SelectiveStatusList list = new SelectiveStatusList();
            list.load(istream);

            //update the cache
            m_cache.update(list);
            msg("handleListEntriesUpdatedMsg VpkSucceeded. "
                    + "ListId= " + list.getListId());

            sendEvent(new SelectiveStatusEvent(this,
                    SelectiveStatusEvent.STATUS_LIST_UPDATED,
                    list.copy()));
        } else {
            msg("handleListEntriesUpdatedMsg VpkFailed");
            String listId = istream.readUTF();
            sendEvent(new SelectiveStatusEvent(this,
                    SelectiveStatusEvent.STATUS_LIST_UPDATE_FAILED,
                    listId, status));
        }
    }

    private void handleListRemovedMsg(ChannelEvent result) throws IOException {
        NdrInputStream istream =
                new NdrInputStream(result.getData());
        //handle the status
        int status = istream.readInt();
        // Unlike create and update, the remove reply carries the list id in both outcomes, so it
        // is read before the status is checked.
        try {
            String listId = istream.readUTF();
            if (STError.VpkSucceeded(status)) {
                msg("handleListRemovedMsg: VpkSucceeded listId= " + listId);

                //update the cache
                m_cache.remove(listId);

                sendEvent(new SelectiveStatusEvent(this,
                        SelectiveStatusEvent.STATUS_LIST_REMOVED,
                        listId));
            } else {
                msg("handleListRemovedMsg: VpkFailed listId= " + listId);
                sendEvent(new SelectiveStatusEvent(this,
                        SelectiveStatusEvent.STATUS_LIST_REMOVE_FAILED,
                        listId, status));
            }
        } finally {
            istream.close();
        }
    }

    /** sends a failure notification to the user interface
     * @param id      the event id
     * @param listId  the id of the list
     * @param status  the error code
     */
    private void sendFailureNotification(int id, String listId, int status) {
        sendEvent(new SelectiveStatusEvent(this, id, listId, status));
    }

    /**
     * generates a new list id
     * @return String listID
     */
    String getNewListId() {
        // these need to be unique across (multiple) logins.

        StringBuffer id = new StringBuffer();
        //get the time
        id.append(new Long(System.currentTimeMillis()).toString());
        //get the random
        id.append(new Integer(m_random.nextInt()).toString());
        //get the login
        id.append(m_loginId);

        //take out the blank space
        return id.toString().replace(' ', '*');
    }

    SelectiveStatusListCache getCache() {
        return m_cache;
    }

    private CommunityService m_comm;
    private ChannelService m_channelService;
    private SelectiveStatusListCache m_cache;


}

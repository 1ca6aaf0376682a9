/*
 * Connects group-chat events from the places library to the app's content provider and local
 * broadcasts, and sends the user's own typing, messages and leaving back through the same objects.
 * Each callback that does real work queues a Runnable through stService.execute. Every lookup or
 * change of the shared active stage-section list happens while holding that list's monitor. A chat
 * is identified everywhere by its place name, which StageSectionService.findByPlace matches.
 * sectionAdded attaches the Section and entered attaches the own place member to the matching
 * StageSection, and sendMessage needs that Section before it can send. Typing travels as
 * place-member attribute 8: setTypingStatus sets or removes it for the user, and other members'
 * attribute events add or remove them as typing users in the provider.
 */
package com.syvetia.gomel.andy.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.Message;
import com.syvetia.gomel.andy.chat.domain.StageSection;
import com.syvetia.gomel.andy.chat.domain.User;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.ActivityListener;
import com.pelrara.sametime.places.MyMsgListener;
import com.pelrara.sametime.places.MyselfEvent;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.SectionListener;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.places.UserInPlaceListener;

import java.util.Calendar;

/**
 * One instance serves as every listener kind. Listeners are added both as PlaceService.this and as
 * stService.getPlaceService(), but are always removed with the latter, so removal only matches
 * when that getter returns this instance.
 */
public class PlaceService implements SectionListener, UserInPlaceListener, PlaceListener, MyMsgListener, ActivityListener {
    private static final String TAG = PlaceService.class.getSimpleName();
    private final STService stService;
    /**
     * Built on stService's handler and exposed through its getter; any change it is notified of
     * leaves every active group chat.
     */
    private final MultiChatsClosedContentObserver multiChatsClosedContentObserver;

    public PlaceService(STService stService) {
        this.stService = stService;
        multiChatsClosedContentObserver = new MultiChatsClosedContentObserver(stService.getHandler());
        // Each I_AM_TYPING_MULTICHAT broadcast is forwarded to setTypingStatus with its typing
        // flag, which defaults to false when the extra is absent, and its chat id, which is a
        // place name.
        LocalBroadcastManager.getInstance(stService).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setTypingStatus(intent.getBooleanExtra("com.syvetia.gomel.andy.chat.util.IS_TYPING", false), intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID"));
            }
        },
                new IntentFilter("com.syvetia.gomel.andy.chat.util.I_AM_TYPING_MULTICHAT"));
    }

    @Override
    public void addAllowedUsersFailed(SectionEvent event) {
        Log.d(TAG, "addAllowedUsersFailed");
    }

    @Override
    public void removeAllowedUsersFailed(SectionEvent event) {
        Log.d(TAG, "removeAllowedUsersFailed");
    }

    @Override
    public void userLeft(final SectionEvent event) {
        // Undoes what usersEntered added for one member: their row in the chat's member list and
        // this typing listener. A null anywhere along the event's getter chain is logged, and the
        // remaining steps are skipped.
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "user've left group-chat");
                try {
                    ContentProviderHelper.removeMultiChatUser(event.getSection().getPlace().getName(),
                            stService, event.getUser());
                    event.getUser().removeUserInPlaceListener(PlaceService.this);
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
    }

    @Override
    public void usersEntered(final SectionEvent event) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "users've entered into group-chat");
                // A null user array writes nothing. An empty one still calls addMultiChatUser with
                // a zero-length array.
                if (event.getUsers() != null) {
                    // index fills users in event order, so the array passed below has exactly one
                    // entry per entered member.
                    int index = 0;
                    User[] users = new User[event.getUsers().length];
                    for (UserInPlace placeUser : event.getUsers()) {
                        User user = new User(placeUser);

                        //init user status
                        user.setStatus(stService.getAwarenessService().findUserStatus(user));
                        stService.getStatusService().resolveStatus(user);
                        users[index++] = user;

                        placeUser.addUserInPlaceListener(PlaceService.this); //for processing typing status
                        // Each user row is stored individually before the whole batch is linked to
                        // the chat.
                        ContentProviderHelper.addUser(user, stService);
                    }
                    // A single call links every entered user to the chat keyed by the section's
                    // place name.
                    ContentProviderHelper.addMultiChatUser(event.getSection().getPlace().getName(), stService, users);
                }
            }
        });
    }

    /**
     * The member is cast to UserInPlace, so only user members may reach here. Their user id is
     * added to or removed from the typing users of the chat named by their place.
     */
    private void changeTypingStatus(PlaceMemberEvent e, boolean isTyping) {

        if (isTyping) {
            ContentProviderHelper.addTypingUser(e.getPlaceMember().getPlace().getName(), ((UserInPlace) e.getPlaceMember()).getId().getId(), stService);
        }
        else {
            ContentProviderHelper.removeTypingUser(e.getPlaceMember().getPlace().getName(), ((UserInPlace) e.getPlaceMember()).getId().getId(), stService);
        }
    }

    @Override
    public void attributeChanged(final PlaceMemberEvent event) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Attribute changed");
                // Only attribute key 8, the key setTypingStatus sets, counts. Events about a
                // member whose name equals the logged-in name are ignored, so the user is never
                // listed as typing in their own chat.
                if (event.getAttributeKey() == 8 && !((UserInPlace) event.getPlaceMember()).getName().equals(stService.getLoginService().getMyName())) {
                    changeTypingStatus(event, true);
                }
            }
        });
    }

    @Override
    public void attributeRemoved(final PlaceMemberEvent event) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Attribute removed");
                // Mirror of attributeChanged: when another member removes key 8, they are cleared
                // from the chat's typing users.
                if (event.getAttributeKey() == 8 && !((UserInPlace) event.getPlaceMember()).getName().equals(stService.getLoginService().getMyName())) {
                    changeTypingStatus(event, false);
                }
            }
        });
    }

    @Override
    public void changeAttributeFailed(PlaceMemberEvent event) {
        Log.d(TAG, "changeAttributeFailed");
    }

    @Override
    public void queryAttrContentFailed(PlaceMemberEvent event) {
        Log.d(TAG, "queryAttrContentFailed");
    }

    @Override
    public void removeAttributeFailed(PlaceMemberEvent event) {
        Log.d(TAG, "removeAttributeFailed");
    }

    @Override
    public void sendFailed(PlaceMemberEvent event) {
        Log.d(TAG, "sendFailed");
    }

    @Override
    public void activityAdded(PlaceEvent event) {
        Log.d(TAG, "activityAdded");
    }

    @Override
    public void activityRemoved(PlaceEvent event) {
        Log.d(TAG, "activityRemoved");
    }

    @Override
    public void addActivityFailed(PlaceEvent event) {
        Log.d(TAG, "addActivityFailed");
    }

    @Override
    public void addAllowedUsersFailed(PlaceEvent event) {
        Log.d(TAG, "addAllowedUsersFailed");
    }

    @Override
    public void enterFailed(PlaceEvent event) {
        Log.d(TAG, "enterFailed");
        // The failure reason is logged, and nothing is retried or stored.
        Log.d(TAG, "reason:" + event.getReason());
    }

    @Override
    public void entered(final PlaceEvent event) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "I've entered to multi-chat");
                // Lookup and attaching the own place member happen under the list's lock, so a
                // queued leaveMultiChat cannot remove the section between the two steps.
                synchronized (stService.getActiveStageSections()) {
                    StageSection section = StageSectionService.findByPlace(stService.getActiveStageSections(), event.getPlace().getName());
                    // The message listener is added even when no StageSection matches.
                    // textReceived then drops that place's texts, because its own lookup fails.
                    event.getPlace().getMyselfInPlace().addMyMsgListener(PlaceService.this);
                    if (section != null) {
                        section.setMyselfInPlace(event.getPlace().getMyselfInPlace());

                        //init status
                        User user = new User(event.getPlace().getMyselfInPlace());
                        // The own user row carries whether the alert service has alerts for this
                        // user.
                        user.setAlert(stService.getAlertService().hasAlerts(user));
                        ContentProviderHelper.addUser(user, stService);
                        // The chat row is keyed by the place name and stored together with the
                        // section name.
                        ContentProviderHelper.addMultiChat(section.getPlace().getName(), section.getName(), stService);

                        //announce that the group chat has been entered
                        Intent i = new Intent("com.syvetia.gomel.andy.chat.util.ENTRY_TO_GROUP_CHAT");
                        // The place name is the chat id used in all other broadcasts and provider
                        // calls, so receivers can match them.
                        i.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID", section.getPlace().getName());
                        LocalBroadcastManager.getInstance(stService).sendBroadcast(i);
                    }
                }
            }
        });
    }

    @Override
    public void invite15UserFailed(PlaceEvent event) {
    }

    @Override
    public void left(PlaceEvent event) {
        Log.d(TAG, "left");
    }

    @Override
    public void removeAllowedUsersFailed(PlaceEvent event) {
        Log.d(TAG, "removeAllowedUsersFailed");
    }

    @Override
    public void sectionAdded(final PlaceEvent event) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                // Only stage sections are tracked. For them, this object starts getting member
                // enter and leave events, and the matching StageSection gets the Section that
                // sendMessage sends through.
                if (event.getSection().isStage()) {
                    event.getSection().addSectionListener(stService.getPlaceService());
                    synchronized (stService.getActiveStageSections()) {
                        StageSection stageSection = StageSectionService.findByPlace(stService.getActiveStageSections(), event.getSection().getPlace().getName());
                        if (stageSection != null) {
                            stageSection.setSection(event.getSection());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void sectionRemoved(PlaceEvent event) {
        Log.d(TAG, "sectionRemoved");
    }

    @Override
    public void dataReceived(MyselfEvent event) {
        Log.i(TAG, "Data received");
    }

    @Override
    public void textReceived(final MyselfEvent event) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "text is received into multi-chat");
                Log.v(TAG, ((UserInPlace) event.getSender()).getName()
                        + " says: " + event.getText());
                // Own texts echoed back by the place are skipped, so only other members' messages
                // are stored and broadcast.
                if (!event.getSender().equals(event.getMyself())) {
                    // The sender's simple name is stored as the message author.
                    User user = new User(((UserInPlace) event.getSender()));
                    synchronized (stService.getActiveStageSections()) {
                        StageSection stageSection = StageSectionService
                                .findByPlace(stService.getActiveStageSections(),
                                        event.getSender().getPlace().getName());
                        // Texts from places with no active StageSection are dropped without being
                        // stored.
                        if (stageSection != null) {
                            // One timestamp serves both the stored row and the broadcast, so a
                            // receiver can match the two.
                            long date = Calendar.getInstance().getTimeInMillis();
                            ContentProviderHelper.addIncomingMessage(
                                    user.getSimpleName(),
                                    stageSection.getPlace().getName(),
                                    event.getText(),
                                    AndyContract.MessageType.INCOMING_MESSAGE,
                                    date,
                                    stService
                            );
                            // The NEW_MESSAGE broadcast carries the chat id, the text and the
                            // timestamp.
                            Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.NEW_MESSAGE");
                            intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID", stageSection.getPlace().getName());
                            intent.putExtra("text", event.getText());
                            intent.putExtra("date", date);
                            LocalBroadcastManager.getInstance(stService).sendBroadcast(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * The chat is looked up three times under a single lock, so all three lookups see the same
     * list and return the same section. true sets attribute 8 on the own place member, and false
     * removes it. A chat that is not active is ignored.
     */
    public void setTypingStatus(final boolean amTyping, final String chatName) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stService.getActiveStageSections()) {
                    if (StageSectionService
                            .findByPlace(stService.getActiveStageSections(), chatName) != null) {
                        if (amTyping) {
                            StageSectionService
                                    .findByPlace(stService.getActiveStageSections(), chatName).getMyselfInPlace()
                                    .changeAttribute(new STExtendedAttribute(8)); //typing
                        } else {
                            StageSectionService
                                    .findByPlace(stService.getActiveStageSections(), chatName).getMyselfInPlace()
                                    .removeAttribute(8);
                        }
                    }
                }
            }
        });
    }

    /**
     * Leaves the place and then detaches this object from the place, the section and the own
     * member. Each step runs only if that part is set, so a StageSection that was only partly set
     * up can still be torn down. A null section does nothing.
     */
    private void leaveMultiChat(final StageSection section) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                if (section != null) {
                    if (section.getPlace() != null) {
                        section.getPlace().leave(0);
                        section.getPlace().removePlaceListener(stService.getPlaceService());
                    }
                    if (section.getSection() != null) {
                        section.getSection().removeSectionListener(stService.getPlaceService());
                    }
                    if (section.getMyselfInPlace() != null) {
                        section.getMyselfInPlace().removeMyMsgListener(stService.getPlaceService());
                    }
                    // Called from the callers' run(), so the list is changed after their lock has
                    // been released, under the list's lock again. When several sections are queued
                    // from one loop, each removal runs later as a separate task and not during the
                    // iteration.
                    synchronized (stService.getActiveStageSections()) {
                        stService.getActiveStageSections().remove(section);
                    }
                }
            }
        });
    }

    /**
     * When no chat matches chatId, the null section is passed on, and the private overload ignores
     * it.
     */
    public void leaveMultiChat(final String chatId) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stService.getActiveStageSections()) {
                    StageSection section = StageSectionService.findByPlace(stService.getActiveStageSections(), chatId);
                    leaveMultiChat(section);
                }
            }
        });
    }

    public void leaveAllMultiChats() {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stService.getActiveStageSections()) {
                    // Each section gets its own queued leave task, so the list is not emptied
                    // until those tasks run.
                    for (StageSection section : stService.getActiveStageSections()) {
                        leaveMultiChat(section);
                    }
                }
            }
        });
    }

    /**
     * Only the message text is sent. chatId must be the place name of an active chat.
     */
    public void sendMessage(final Message message, final String chatId) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stService.getActiveStageSections()) {
                    StageSection section = StageSectionService.findByPlace(stService.getActiveStageSections(), chatId);
                    // A section that matches but has no Section object yet (sectionAdded not run)
                    // cannot send.
                    if (section != null && section.getSection() != null) {
                        // A successful log here means only that sendText returned without
                        // throwing.
                        section.getSection().sendText(message.getText());
                        Log.i(TAG, "message was sent successfully");
                    } else {
                        Log.e(TAG, "send message to multi-chat is failed");
                    }
                }
            }
        });
    }

    public MultiChatsClosedContentObserver getMultiChatsClosedContentObserver() {
        return multiChatsClosedContentObserver;
    }

    /**
     * Reacts to any change by leaving every active group chat, without looking at what changed.
     */
    public class MultiChatsClosedContentObserver extends ContentObserver {

        public MultiChatsClosedContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Platforms before API 16 call only this one-argument form, so it forwards to the
         * two-argument form to share one handler.
         */
        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "MultiChats IS_OPENED change < v16");
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "MultiChats IS_OPENED change >= v16");
            // The URI is not examined, and it may be null when the call comes from the older form.
            leaveAllMultiChats();
        }
    }
}

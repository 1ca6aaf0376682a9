/*
 * Connects app-local broadcasts to the chat library's invitation API in both directions. An
 * INVITE_TO_GROUP_CHAT broadcast turns into invite(), which creates a new place for a one-to-one
 * chat or reuses the place of an existing stage section for a multichat, then sends invitations
 * built around that place's name. Incoming invitations are stored in activeInvitations under their
 * place name and rebroadcast, and that name is the id that acceptInvitation and declineInvitation
 * later look up. Library work runs inside stService.execute runnables. The receiver is registered
 * in the constructor and unregistered in onStop.
 */
package com.syvetia.gomel.andy.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.domain.StageSection;
import com.pelrara.sametime.chat.MeetingInfo;
import com.pelrara.sametime.chat.invitation.Invitation;
import com.pelrara.sametime.chat.invitation.InvitationListener;
import com.pelrara.sametime.chat.invitation.Inviter;
import com.pelrara.sametime.chat.invitation.InviterListener;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.places.Place;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvitationService implements InviterListener, InvitationListener, ServiceStoppedListener {

    private static final String TAG = InvitationService.class.getSimpleName();

    /**
     * Pending incoming invitations, keyed by the meeting's place name. Entries are added in
     * invitedToMeeting and removed on accept or decline, and every access synchronizes on the map
     * itself.
     */
    private final Map<String, Invitation> activeInvitations = new HashMap<>();
    private final STService stService;
    private final BroadcastReceiver inviteBroadcastReceiver;

    /**
     * Registers the broadcast receiver and adds itself as an stService listener so that onStop is
     * delivered. The receiver stays registered until onStop runs.
     */
    public InvitationService(STService stService) {
        this.stService = stService;

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(stService);

        inviteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                boolean isMultichat = intent.getBooleanExtra("com.syvetia.gomel.andy.chat.util.EXTRA_IS_MULTICHAT", false);
                String chatId = intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID");
                String chatName = intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_NAME");
                // Users arrive as a serializable Object[] and each element is cast to STUser, so
                // any other element type throws ClassCastException inside onReceive.
                Object[] users = (Object[]) intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USERS_OBJECT_ARRAY");
                STUser autoJoinUser = (STUser) intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_AUTO_JOIN_USER");

                List<STUser> stUsers = new ArrayList<STUser>();
                // A missing users extra leaves the list empty, and invite still runs, sending an
                // empty array and then the autoJoinUser invitation if one was given.
                if (users != null) {
                    for (Object user : users) {
                        stUsers.add((STUser) user);
                    }
                }

                invite(stUsers, autoJoinUser, chatId, chatName, isMultichat);
            }
        };

        localBroadcastManager.registerReceiver(inviteBroadcastReceiver,
                new IntentFilter("com.syvetia.gomel.andy.chat.util.INVITE_TO_GROUP_CHAT"));

        stService.addListener(this);
    }

    @Override
    public void invitedToMeeting(final Invitation invitation) {
        stService.execute(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "I have got invitation to meeting");

                // Ignores the invitation when an active stage section's place already has the
                // meeting's name. It locks the same list object that invite and acceptInvitation
                // lock when they add sections.
                synchronized (stService.getActiveStageSections()) {
                    for (StageSection section : stService.getActiveStageSections()) {
                        if (section.getPlace().getName().equals(invitation.getMeetingInfo().getName())) {
                            return;
                        }
                    }
                }

                synchronized (activeInvitations) {
                    // A second invitation for the same place name replaces the first one in the
                    // map.
                    activeInvitations.put(invitation.getMeetingInfo().getPlaceName(), invitation);
                }

                Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.INVITATION_TO_GROUP_CHAT");

                // "id" is the key that acceptInvitation and declineInvitation expect back from the
                // UI.
                intent.putExtra("id", invitation.getMeetingInfo().getPlaceName());
                intent.putExtra("inviter", invitation.getInviter().getDisplayName());
                // Falls back to the group_chat string when the display name is null or empty.
                intent.putExtra("inviteMessage",
                        invitation.getMeetingInfo() != null && invitation.getMeetingInfo().getDisplayName() != null &&
                                !invitation.getMeetingInfo().getDisplayName().equals("")
                                ? invitation.getMeetingInfo().getDisplayName()
                                : stService.getText(R.string.group_chat));

                LocalBroadcastManager.getInstance(stService).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void invitationDeclined(Inviter inviter, STUser stUser, int reason) {
        Log.d(TAG, "Invitation Declined");
    }

    @Override
    public void invitationAccepted(Inviter inviter, STUser stUser, int reason) {
        Log.d(TAG, "Invitation Accepted");
    }

    @Override
    public void invitationFailed(Inviter inviter, STUser stUser, int reason) {
        Log.d(TAG, "Invitation Failed");
    }

    public void invite(final List<STUser> users, final STUser autoJoinUser,
                       final String chatId, final String chatName, final boolean isMultichat) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Place place;
                // One-to-one chat: the place name is the current time in milliseconds, e.g.
                // 1234567890123 becomes "1234567890123".
                if (!isMultichat) {
                    Long creationTime = new Date().getTime();
                    String placeName = creationTime.toString();

                    place = stService.getPlacesService().createPlace(
                            placeName, chatName, EncLevel.ENC_LEVEL_RC2_40, 0, (short) 2);

                    // The place service listener is attached before enter is called on the place.
                    place.addPlaceListener(stService.getPlaceService());
                    place.enter("", (short) 0, true);

                    String inviterName = stService.getLoginService().getMyName();

                    // The section records the new place, its name, the chat name, and the local
                    // user's name as the inviter.
                    synchronized (stService.getActiveStageSections()) {
                        stService.getActiveStageSections().add(new StageSection(
                                place, place.getName(), chatName, inviterName));
                    }
                } else {
                    synchronized (stService.getActiveStageSections()) {
                        // Multichat: reuses the place of the section found for chatId. The result
                        // is dereferenced directly, so chatId must match an active section.
                        place = StageSectionService.findByPlace(stService.getActiveStageSections(), chatId).getPlace();
                    }
                }

                // The invitation carries this place's name, which is what the receiving side's
                // invitedToMeeting uses as its key.
                MeetingInfo info = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING,
                        chatName, EncLevel.ENC_LEVEL_RC2_40, place.getName(), "", "");

                stService.getInviter().invite(
                        info, chatName, users.toArray(new STUser[users.size()]), true);

                // autoJoinUser gets a separate invitation with the same meeting info.
                if (autoJoinUser != null) {
                    stService.getInviter().invite(info, chatName, new STUser[]{autoJoinUser}, true);
                }
            }
        });
    }

    /**
     * id must be a key still present in activeInvitations; otherwise get returns null and accept()
     * throws.
     */
    public void acceptInvitation(final String id, final String inviteMessage) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (activeInvitations) {
                    Invitation invitation = activeInvitations.get(id);
                    invitation.accept();

                    // Joins by creating a place with the meeting's name and display name, using
                    // ENC_LEVEL_DONT_CARE rather than the RC2_40 level that invite uses.
                    Place place = stService.getPlacesService().createPlace(
                            invitation.getMeetingInfo().getName(), invitation.getMeetingInfo().getDisplayName(),
                            EncLevel.ENC_LEVEL_DONT_CARE, 0, (short) 2);

                    place.addPlaceListener(stService.getPlaceService());
                    place.enter("", (short) 1, true);

                    String inviterName = invitation.getInviter().getName();

                    // The entry is removed only after the place has been entered, and the whole
                    // sequence holds the map lock.
                    activeInvitations.remove(id);

                    // Nested lock order here is activeInvitations, then the section list.
                    // invitedToMeeting takes the two locks one after the other, never nested.
                    synchronized (stService.getActiveStageSections()) {
                        stService.getActiveStageSections().add(new StageSection(
                                place, place.getName(), inviteMessage, inviterName));
                    }

                    Log.i(TAG, "I've accepted invitation");
                }
            }
        });
    }

    public void declineInvitation(final String id) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (activeInvitations) {
                    // As in acceptInvitation, an unknown id makes get return null and the call
                    // throws.
                    activeInvitations.get(id).decline(0);
                    activeInvitations.remove(id);
                }
                Log.i(TAG, "I've declined invitation");
            }
        });
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(stService).unregisterReceiver(inviteBroadcastReceiver);
    }
}

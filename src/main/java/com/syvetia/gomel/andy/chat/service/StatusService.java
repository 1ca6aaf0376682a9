/*
 * Keeps the user's own presence and watched contacts' presence in step across the Sametime
 * session, the app's content provider, preferences and the ongoing notification. Local
 * MY_STATUS_CHANGED broadcasts reach setStatus, which sends the status to the server when a login
 * exists and always saves it to preferences. myStatusChanged rebuilds the notification from that
 * saved status. Buddy status events queue user-row updates into a TimedBatchExecutor, fire
 * matching alerts and broadcast the new statuses locally. Most event work is handed to
 * stService.execute rather than done inside the listener call.
 */
package com.syvetia.gomel.andy.chat.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.activity.MainActivity;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.NewStatus;
import com.syvetia.gomel.andy.chat.domain.Status;
import com.syvetia.gomel.andy.chat.domain.User;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.syvetia.gomel.andy.chat.util.TimedBatchExecutor;
import com.syvetia.gomel.andy.chat.xml.Alert;
import com.syvetia.gomel.andy.chat.xml.EventType;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.community.MyStatusEvent;
import com.pelrara.sametime.community.MyStatusListener;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.storage.StorageEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatusService implements StatusListener, MyStatusListener {
    private static final String TAG = StatusService.class.getSimpleName();
    private final STService stService;
    /**
     * Collects user-row update operations; its callback applies each batch in one applyBatch call
     * on the provider authority.
     */
    private final TimedBatchExecutor batchExecutor;
    /**
     * Forwards local MY_STATUS_CHANGED broadcasts to setStatus; it is registered in the
     * constructor and kept in this field.
     */
    final BroadcastReceiver myStatusReceiver;

    public StatusService(final STService stService) {
        this.stService = stService;
        LocalBroadcastManager.getInstance(stService).registerReceiver(myStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the status extra is read as status 0.
                short status = intent.getShortExtra("com.syvetia.gomel.andy.chat.util.EXTRA_STATUS", (short) 0);
                String statusMessage = intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_STATUS_MESSAGE");
                setStatus(new Status(status, statusMessage));
            }
        }, new IntentFilter("com.syvetia.gomel.andy.chat.util.MY_STATUS_CHANGED"));
        batchExecutor = new TimedBatchExecutor(new TimedBatchExecutor.Callback() {
            @Override
            public void execute(ArrayList<ContentProviderOperation> batch) {
                try {
                    stService.getContentResolver().applyBatch("com.syvetia.gomel.andy.chat", batch);
                    // Both the users and chats URIs are notified so observers of either list
                    // reload after the batch is written.
                    stService.getContentResolver().notifyChange(AndyContract.Chats.buildUsersDirUri(""), null);
                    stService.getContentResolver().notifyChange(AndyContract.Chats.CONTENT_URI, null);
                    // Clearing happens only after a successful apply; if applyBatch throws, the
                    // list keeps its operations and the checked exception is rethrown unchecked.
                    batch.clear();
                } catch (RemoteException | OperationApplicationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Builds the ongoing notification from the status saved in preferences, not from the server,
     * so it shows whatever setStatus last stored. Request code 1 with FLAG_UPDATE_CURRENT makes
     * repeated calls reuse and update one PendingIntent that opens MainActivity.
     */
    public static Notification buildNotification(Context context) {
        final Status status = PreferencesUtil.getStatus(context);
        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.active))
                .setContentText(status.getStatusDescription())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_ongoing)
                .setContentIntent(contentIntent);
        return mBuilder.build();
    }

    @Override
    public void groupCleared(final StatusEvent event) {
        // Deletes the cleared group's rows by its id, then asks the buddy list service for the
        // buddy list again.
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, event.getGroup().getName() + " has been cleared");
                stService.getContentResolver().delete(AndyContract.Groups.CONTENT_URI, "group_id=?",
                        new String[]{event.getGroup().getId().getId()});
                stService.getBuddyListService().getBuddyList();
            }
        });
    }

    /**
     * For each watched user in the event, queues a row update, records a NewStatus for the
     * broadcast and checks that user against the stored alerts.
     */
    @Override
    public void userStatusChanged(final StatusEvent event) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "userStatusChanged " + Arrays.toString(event.getWatchedUsers()));
                final ArrayList<NewStatus> statuses = new ArrayList<>();
                final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                for (STWatchedUser stwu : event.getWatchedUsers()) {
                    setStatus(stwu, batch);
                    statuses.add(new NewStatus(stwu.getId().getId(), stwu.getStatus().getStatusDescription(),
                            stwu.getStatus().getStatusType()));
                    //fire alerts whose target has reached the awaited status
                    if (stService.getAlerts() != null) {
                        // Locking the alerts map keeps other code that locks on it out while
                        // entries may be removed below.
                        synchronized (stService.getAlerts()) {
                            for (final Iterator<Map.Entry<Integer, Alert>> iterator = stService.getAlerts().entrySet().iterator();
                                 iterator.hasNext(); ) {
                                Alert alert = iterator.next().getValue();
                                // Only alerts whose target id equals this user's id are
                                // considered; TextUtils.equals treats two nulls as equal.
                                if (TextUtils.equals(stwu.getId().getId(), alert.getTargetId())) {
                                    boolean fire = false;
                                    // Each event type fires on fixed status codes: AVAILABLE on
                                    // 32, UNAVAILABLE on 96, 64, 128 or 8, OFFLINE on 0; any other
                                    // type never fires.
                                    switch (EventType.getValue(alert.getEventType())) {
                                        case AVAILABLE:
                                            if (stwu.getStatus().isStatus((short) 32)) {
                                                fire = true;
                                            }
                                            break;
                                        case UNAVAILABLE:
                                            if (stwu.getStatus().isStatus((short) 96) ||
                                                    stwu.getStatus().isStatus((short) 64) ||
                                                    stwu.getStatus().isStatus((short) 128) ||
                                                    stwu.getStatus().isStatus((short) 8)) {
                                                Log.v(TAG, "case UNAVAILABLE:");
                                                fire = true;
                                            } else {
                                                Log.v(TAG, "ELSE");
                                            }
                                            break;
                                        case OFFLINE:
                                            if (stwu.getStatus().isStatus((short) 0)) {
                                                fire = true;
                                            }
                                            break;
                                    }
                                    if (fire) {
                                        boolean changed = false;
                                        // The stored row still holds the previous status, because
                                        // this event's updates reach the executor only after the
                                        // loop. Example: stored 0, new 32 sets changed; a repeated
                                        // event with 32 finds 32 stored and fires nothing. If the
                                        // user has no row, changed stays false.
                                        Cursor c = stService.getContentResolver().query(AndyContract.Users.buildUserUri(stwu.getId().getId()),
                                                new String[]{"status"}, null, null, null);
                                        if(c.moveToFirst()){
                                            if(stwu.getStatus().getStatusType() != c.getLong(c.getColumnIndex("status"))){
                                                changed = true;
                                            }
                                        }
                                        c.close();
                                        if(changed){
                                            stService.getAlertService().alert(alert, stwu);
                                            // A one-shot alert is deleted from the provider,
                                            // removed through the iterator so the ongoing
                                            // iteration stays valid, and the remaining alerts are
                                            // stored again.
                                            if (!alert.isRecurring()) {
                                                //remove from storage
                                                stService.getContentResolver().delete(AndyContract.Alerts.CONTENT_URI,
                                                        "alert_internal_id=" + alert.getInternalId(), null);
                                                iterator.remove();
                                                stService.getAlertService().storeAlerts(new StorageEventReceiver() {
                                                    @Override
                                                    public void received(StorageEvent event) {
                                                        if (event.getRequestResult() == 0) {

                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // All row updates from this event are handed over together, after every alert
                // comparison above has read the old stored status.
                batchExecutor.addAll(batch);
                // No broadcast is sent when the event carried no watched users.
                if (statuses.size() > 0) {
                    final Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.BUDDY_STATUS_CHANGED");
                    intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ACTIVE_STATUSES", statuses);
                    LocalBroadcastManager.getInstance(stService).sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Ignores the event's contents and reposts the notification under the id R.string.app_name,
     * replacing the previous one, but only while the show-notification preference is on.
     */
    @Override
    public void myStatusChanged(final MyStatusEvent event) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                if (PreferencesUtil.isShowNotification(stService.getApplicationContext())) {
                    stService.getNotificationManager().notify(R.string.app_name, buildNotification(stService.getApplicationContext()));
                }
            }
        });
    }

    /**
     * Adds the user to the watch list under a lock on stService; if there is no watch list yet,
     * the call does nothing.
     */
    public void resolveStatus(final User user) {
        synchronized (stService) {
            if (stService.getWatchList() != null) {
                stService.getWatchList().addItem(user);
            }
        }
    }

    /**
     * The server is updated only when both the community service and its login exist, but the
     * status is saved to preferences in every case.
     */
    public void setStatus(final Status status) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                if (stService.getCommunityService() != null){
                    if(stService.getCommunityService().getLogin() != null) {
                        stService.getCommunityService().getLogin().changeMyStatus(new STUserStatus(
                                status.getStatusType(), (int) System.currentTimeMillis(), status.getStatusDescription()
                        ));
                    }
                }
                PreferencesUtil.setStatus((status), stService.getApplicationContext());
            }
        });
    }

    /**
     * Queues an update of the user's status and message columns; users with an empty or null id
     * are skipped.
     */
    private void setStatus(STWatchedUser user, List<ContentProviderOperation> batch) {
        if (!TextUtils.isEmpty(user.getId().getId())) {
            batch.add(ContentProviderOperation.newUpdate(AndyContract.Users
                    .buildUserUri(user.getId().getId()))
                    .withValue("status", user.getStatus().getStatusType())
                    .withValue("message", user.getStatus().getStatusDescription())
                    .build());
        }
    }
}

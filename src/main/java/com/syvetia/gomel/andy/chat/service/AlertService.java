/*
 * Keeps the user's status alerts in sync with the server's storage service and acts on them when a
 * watched contact changes status. Each storage call returns a request id, and requestIds maps that
 * id to a callback. The storage listener methods hand each matching event to its callback on the
 * service executor and then drop the entry. When storage becomes available, the alerts attribute
 * is fetched, parsed into the alert map held by stService, mirrored into the Alerts table and
 * resolved per contact. Saving or removing an alert edits that shared map first, writes the whole
 * map back as XML, and restores the old entry if the store fails.
 */
package com.syvetia.gomel.andy.chat.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.activity.MainActivity;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.User;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.IconUtil;
import com.syvetia.gomel.andy.chat.xml.Alert;
import com.syvetia.gomel.andy.chat.xml.AlertsParser;
import com.syvetia.gomel.andy.chat.xml.EventType;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.storage.StorageEvent;
import com.pelrara.sametime.storage.StorageServiceListener;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlertService implements StorageServiceListener {

    private static final String TAG = AlertService.class.getSimpleName();

    /** Storage attribute key under which the alerts XML is kept. */
    private static final int ALERTS_ATTRIBUTE_KEY = 8194;

    /**
     * Shared service that supplies the alert map, executor, main-thread handler, storage service
     * and content resolver that every method here goes through.
     */
    private final STService stService;

    /**
     * Pending storage requests: the key is the id returned by queryAttr or storeAttr, and the
     * value is the callback for its response. Besides being a concurrent map, it is also used as a
     * lock, so registering an id and dispatching a response never interleave.
     */
    private final Map<Integer, StorageEventReceiver> requestIds = new ConcurrentHashMap<>();

    public AlertService(final STService stService) {
        this.stService = stService;
    }

    /**
     * Matches the response to its pending request by id and calls that callback on the executor.
     * It then removes the entry, so each callback fires at most once. A response whose id is not
     * pending is ignored.
     */
    @Override
    public void attrQueried(final StorageEvent event) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                // Held while searching, while the callback runs and while removing, so a request
                // being registered in serviceAvailable or storeAlerts waits until this dispatch
                // ends.
                synchronized (requestIds) {
                    Iterator<Map.Entry<Integer, StorageEventReceiver>> iterator =
                            requestIds.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, StorageEventReceiver> entry = iterator.next();
                        if (!event.getRequestId().equals(entry.getKey())) {
                            continue;
                        }
                        if (entry.getValue() != null) {
                            entry.getValue().received(event);
                        }
                        // Removed even when the stored callback is null, so the same id cannot
                        // match a later response.
                        iterator.remove();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Same id lookup and one-shot dispatch as attrQueried, for responses to the storeAttr calls
     * made by storeAlerts.
     */
    @Override
    public void attrStored(final StorageEvent event) {
        Log.d(TAG, "An attribute storage event has been fired");
        stService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (requestIds) {
                    Iterator<Map.Entry<Integer, StorageEventReceiver>> iterator =
                            requestIds.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, StorageEventReceiver> entry = iterator.next();
                        if (!event.getRequestId().equals(entry.getKey())) {
                            continue;
                        }
                        if (entry.getValue() != null) {
                            entry.getValue().received(event);
                        }
                        iterator.remove();
                        break;
                    }
                }

            }
        });
    }

    /**
     * Changes made to the attribute by another client are only logged; the local alert map is not
     * reloaded.
     */
    @Override
    public void attrUpdated(StorageEvent event) {
        Log.w(TAG, "An attribute has been updated externally");
    }

    /**
     * Starts a fresh load of the alerts each time the storage service reports itself available.
     */
    @Override
    public void serviceAvailable(StorageEvent event) {
        Log.i(TAG, "Storage service is available");
        if (requestIds != null) {
            synchronized (requestIds) {
                // Querying and registering the callback under the same lock means that, even if
                // the response is dispatched at once, the dispatcher blocks until the id is in the
                // map and so finds its callback.
                final int rquestId = stService.getStorageService().queryAttr(ALERTS_ATTRIBUTE_KEY);
                requestIds.put(rquestId, new StorageEventReceiver() {
                    @Override
                    public void received(StorageEvent event) {
                        // A request result of 0 is treated as success. Any other result, or a
                        // missing attribute list, only logs a warning and leaves the current
                        // alerts unchanged.
                        if (event.getRequestResult() == 0 && event.getAttrList() != null) {
                            // Only the first attribute of the list is read, since the query asked
                            // for the single alerts key.
                            STAttribute alertsAttribute = (STAttribute) event.getAttrList().firstElement();
                            try {
                                if (alertsAttribute.getValue() != null) {
                                    Log.d(TAG, "Alerts have been retrieved\n" + new String(alertsAttribute.getValue()));
                                    // The parsed map replaces whatever map the service held
                                    // before.
                                    stService.setAlerts(AlertsParser.parse(new ByteArrayInputStream(alertsAttribute.getValue())));
                                    Log.v(TAG, stService.getAlerts().size() + "");
                                    // All rows of the Alerts table are deleted first, so rows left
                                    // over from an earlier load do not survive next to the newly
                                    // inserted ones.
                                    stService.getContentResolver().delete(AndyContract.Alerts.CONTENT_URI,null,null);
                                    for (Map.Entry<Integer, Alert> alert_entry: stService.getAlerts().entrySet()) {
                                        Alert alert = alert_entry.getValue();

                                        Log.v(TAG, "user_id="+alert.getTargetId());

                                        Log.v(TAG, "alert with internal_id="+alert.getInternalId()
                                                +"should be inserted into database");
                                        ContentValues values = new ContentValues();
                                        values.put("alert_internal_id", alert.getInternalId());
                                        Log.v(TAG, "user_id="+alert.getTargetId());
                                        values.put("user_id", alert.getTargetId());

                                        // The user's display name is copied into the row. If the
                                        // Users table has no row for this target id, user_name is
                                        // simply left out of the values.
                                        Cursor userCursor = stService.getContentResolver().query(AndyContract.Users.buildUserUri(alert.getTargetId()),
                                                new String[]{"name"}, null, null, null);
                                                Log.v(TAG, userCursor.getCount()+"");
                                        if (userCursor.moveToFirst()) {
                                            values.put("user_name", userCursor.getString(
                                                    userCursor.getColumnIndex("name")));
                                            Log.v(TAG, "user_name="+userCursor.getString(
                                                    userCursor.getColumnIndex("name")));
                                        }
                                        userCursor.close();



                                        // Event types are compared as strings against the
                                        // EventType names. Any value that is neither AVAILABLE nor
                                        // UNAVAILABLE, including an unknown one, is stored as
                                        // OFFLINE.
                                        if (alert.getEventType().compareTo(EventType.AVAILABLE.getName()) == 0) {
                                            values.put("alert_when", AndyContract.Alerts.AlertWhen.AVAILABLE);
                                        }
                                        else if (alert.getEventType().compareTo(EventType.UNAVAILABLE.getName()) == 0) {
                                            values.put("alert_when", AndyContract.Alerts.AlertWhen.UNAVAILABLE);
                                        }
                                        else values.put("alert_when", AndyContract.Alerts.AlertWhen.OFFLINE);

                                        values.put("note", alert.getCustomMessage());

                                        // The recurring, popup and sound flags are stored as the
                                        // integers 1 or 0.
                                        if (alert.isRecurring())
                                            values.put("recurring", 1);
                                        else values.put("recurring", 0);

                                        if (alert.isDisplayPopup())
                                            values.put("display_notification", 1);
                                        else values.put("display_notification", 0);

                                        if (alert.isPlaySound())
                                            values.put("play_sound_and_vibrate", 1);
                                        else values.put("play_sound_and_vibrate", 0);

                                        stService.getContentResolver().insert(AndyContract.Alerts.CONTENT_URI, values);
                                    }
                                }
                                // resolve all alerts
                                for (Alert alert : stService.getAlerts().values()) {
                                    // This also runs when the attribute held no value, resolving
                                    // the alerts already in the service's map by their target ids.
                                    stService.getAlertResolver().resolve(alert.getTargetId());
                                }
                            } catch (Exception e) {
                                // Any failure while parsing, writing rows or resolving is only
                                // logged, and rows inserted before the failure stay in the table.
                                Log.e(TAG, e.getMessage(), e);
                            }
                        } else {
                            Log.w(TAG, "Unable to read alerts");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void serviceUnavailable(StorageEvent event) {
        Log.w(TAG, "Storage service is unavailable");
    }

    /**
     * Writes the whole alert map, serialized as XML, to the alerts attribute and registers
     * receiver for the storage response. When the service holds no alert map, nothing is sent and
     * receiver is never called.
     */
    public void storeAlerts(StorageEventReceiver receiver) {
        if (stService.getAlerts() != null) {
            // The alert map is locked during serialization, so edits made under the same lock by
            // saveAlert or removeAlert cannot happen halfway through the write.
            synchronized (stService.getAlerts()) {
                final STAttribute attribute = new STAttribute(ALERTS_ATTRIBUTE_KEY,
                        AlertsParser.writeXml(stService.getAlerts().values()));
                if (requestIds != null) {
                    synchronized (requestIds) {
                        // As in serviceAvailable, storeAttr and the put run under the requestIds
                        // lock, so the response cannot be dispatched before its receiver is
                        // registered.
                        final int rquestId = stService.getStorageService().storeAttr(attribute);
                        requestIds.put(rquestId, receiver);
                    }
                }
            }
        }
    }

    /**
     * Returns true when at least one alert targets the given user, compared by user id. Returns
     * false when the service holds no alert map.
     */
    public boolean hasAlerts(STUser user) {
        if (stService.getAlerts() != null) {
            synchronized (stService.getAlerts()) {
                for (Alert alert : stService.getAlerts().values()) {
                    // TextUtils.equals treats two nulls as equal and one null as unequal, so a
                    // null user id matches only an alert with a null target.
                    if (TextUtils.equals(user.getId().getId(), alert.getTargetId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tells the user that a watched contact's status has changed. A popup alert posts a
     * notification. Otherwise a toast is shown.
     */
    public void alert(final Alert alert, final STWatchedUser user) {
        // All the work runs on the service executor; only the toast is posted back through the
        // handler.
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Notifying the user about the requested" +
                        " status change: id=" + user.getId().getId() +
                        ", name=" + user.getDisplayName());
                String eventType = "";
                // The default text comes from the event type, and a type outside the three cases
                // leaves it empty.
                switch (EventType.getValue(alert.getEventType())) {
                    case AVAILABLE:
                        eventType = stService.getString(R.string.alert_text_available);
                        break;
                    case UNAVAILABLE:
                        eventType = stService.getString(R.string.alert_text_unavailable);
                        break;
                    case OFFLINE:
                        eventType = stService.getString(R.string.alert_text_offline);
                        break;
                    default:
                        break;
                }

                final String text;
                // A non-empty custom message replaces the event-type text in both the notification
                // and the toast.
                if (TextUtils.isEmpty(alert.getCustomMessage())) {
                    text = eventType;
                } else {
                    text = alert.getCustomMessage();
                }
                Long when = System.currentTimeMillis();

                Intent notificationIntent = new Intent(stService, MainActivity.class);

                // The contact and a chat with them are added to the content provider, so that a
                // chat with this id exists when the notification is opened.
                ContentProviderHelper.addUser(new User(user), stService.getApplicationContext());
                ContentProviderHelper.addChat(user.getId().getId(), user.getDisplayName(), false,
                        stService.getApplicationContext());
                // These extras ask MainActivity to open tab 1 and to show the chat with this
                // user's id.
                notificationIntent.putExtra("com.syvetia.gomel.andy.chat.util.tab", 1);
                Log.v(TAG, "chatid="+user.getId().getId());
                notificationIntent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID",
                        user.getId().getId());
                notificationIntent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ENFORCE_CHAT", true);
                // The hash of the user id is both the PendingIntent request code and the
                // notification id, so each contact has one notification slot. A newer alert for
                // the same contact replaces the earlier notification, and FLAG_UPDATE_CURRENT
                // swaps in the new extras.
                PendingIntent contentIntent = PendingIntent.getActivity(stService, user.getId().getId().hashCode(),
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder =
                        new android.support.v7.app.NotificationCompat.Builder(stService.getApplicationContext());

                // A popup alert fills the builder with the status icon, text, title and tap
                // action. Otherwise a long toast with the same text is posted to the handler,
                // since a Toast must be shown from a thread with a looper.
                if (alert.isDisplayPopup()) {

                Bitmap largeIcon = BitmapFactory.decodeResource(stService.getResources(),
                        IconUtil.getStatusResourceId(user.getStatus().getStatusType()));

                notificationBuilder.setLargeIcon(largeIcon).setSmallIcon(R.drawable.ic_stat_alert)
                        .setWhen(when).setContentText(text).setAutoCancel(true).setContentIntent(contentIntent)
                        .setContentTitle(user.getDisplayName()).setGroup("group_key_alerts");
                } else
                    stService.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(stService.getApplicationContext(),
                                    text, Toast.LENGTH_LONG).show();
                        }
                    });


                // Sound, vibration and light defaults are set on the builder only, so they take
                // effect only when the notification is posted below.
                if (alert.isPlaySound())
                    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                            | Notification.DEFAULT_LIGHTS);
                Log.v(TAG, "hashCode="+user.getId().getId().hashCode());

                if (alert.isDisplayPopup())
                    stService.getNotificationManager().notify(user.getId().getId().hashCode(), notificationBuilder.build());
            }
        });
    }

    /**
     * Removes the alert from the shared map at once, then stores the whole map; the outcome
     * arrives later through the storage callback.
     */
    public void removeAlert(final Alert alert) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                if (stService.getAlerts() != null) {
                    synchronized (stService.getAlerts()) {
                        // Keys are internal ids, so the entry with this internal id is removed
                        // whether or not it is the same object.
                        stService.getAlerts().remove(Integer.valueOf(alert.getInternalId()));
                        storeAlerts(new StorageEventReceiver() {
                            @Override
                            public void received(StorageEvent event) {
                                // On success the user sees a short toast, and listeners receive
                                // ALERT_REMOVED with the alert as an extra.
                                if (event.getRequestResult() == 0) {
                                    stService.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(stService.getApplicationContext(),
                                                    stService.getString(R.string.alert_removed),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    Intent removedIntent = new Intent("com.syvetia.gomel.andy.chat.util.ALERT_REMOVED");
                                    removedIntent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ALERT", alert);
                                    stService.sendBroadcast(removedIntent);
                                } else {
                                    // On failure the alert is put back under its internal id so
                                    // the map again holds it, and ALERT_STORE_FAILED is broadcast.
                                    synchronized (stService.getAlerts()) {
                                        stService.getAlerts().put(alert.getInternalId(),
                                                alert);
                                    }
                                    Intent failedIntent = new Intent("com.syvetia.gomel.andy.chat.util.ALERT_STORE_FAILED");
                                    failedIntent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ALERT", alert);
                                    stService.sendBroadcast(failedIntent);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Inserts or replaces the alert by internal id and stores the whole map, rolling the change
     * back if the store fails.
     */
    public void saveAlert(final Alert alert) {
        Log.v(TAG, "saveAlert");
        stService.execute(new Runnable() {

            @Override
            public void run() {
                // A LinkedHashMap keeps insertion order, so alerts are written to storage in the
                // order they were first added.
                if (stService.getAlerts() == null) {
                    stService.setAlerts(new LinkedHashMap<Integer, Alert>());
                }
                synchronized (stService.getAlerts()) {
                    // The entry being replaced is kept for rollback; it is null when the internal
                    // id is new.
                    final Alert previous = stService.getAlerts().get(alert.getInternalId());
                    stService.getAlerts().put(alert.getInternalId(), alert);
                    stService.getAlertService().storeAlerts(new StorageEventReceiver() {

                        @Override
                        public void received(StorageEvent event) {
                            // A request result of 0 means success, and then only a toast is shown
                            // and a log line written, since the map already holds the new alert.
                            if (event.getRequestResult() == 0) {
                                stService.getHandler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(stService.getApplicationContext(),
                                                stService.getString(R.string.alert_stored), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                Log.i(TAG, "Alerts have been stored successfully");
                            } else {
                                // Rollback removes a new alert again or restores the previous
                                // value of a replaced one; ALERT_STORE_FAILED is then broadcast.
                                synchronized (stService.getAlerts()) {
                                    if (previous == null) {
                                        stService.getAlerts().remove(Integer.valueOf(alert.getInternalId()));
                                    } else {
                                        stService.getAlerts().put(alert.getInternalId(),
                                                previous);
                                    }
                                }
                                Intent failedIntent = new Intent("com.syvetia.gomel.andy.chat.util.ALERT_STORE_FAILED");
                                failedIntent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ALERT", alert);
                                stService.sendBroadcast(failedIntent);
                            }
                        }
                    });

                    // ALERT_MODIFIED is sent as soon as the store is requested, before its result
                    // is known. A failure is reported afterwards as a separate ALERT_STORE_FAILED.
                    Intent modifiedIntent = new Intent("com.syvetia.gomel.andy.chat.util.ALERT_MODIFIED");
                    modifiedIntent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ALERT", alert);
                    stService.sendBroadcast(modifiedIntent);
                }
            }
        });
    }


}

/*
 * Acts as the process-wide hub that owns one shared progress dialog and turns in-process
 * broadcasts for new messages, errors and group-chat events into notifications, widget broadcasts
 * and activity launches. onCreate registers the four receivers with LocalBroadcastManager and
 * caches the NotificationManager, so the other paths depend on onCreate having run. A new-message
 * broadcast waits two seconds, checks the content provider for matching messages from today, then
 * posts the unread-count notification and forwards the intent to widgets. Error broadcasts read
 * the reconnect preferences and the shared reconnectAttemptsPerformed counter to choose between an
 * automatic reconnect, the login and error screens, or a status-bar notification.
 */
package com.syvetia.gomel.andy.chat;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvetia.gomel.andy.chat.activity.ErrorActivity;
import com.syvetia.gomel.andy.chat.activity.InvitationActivity;
import com.syvetia.gomel.andy.chat.activity.LoginActivity;
import com.syvetia.gomel.andy.chat.activity.MainActivity;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.service.ISTService;
import com.syvetia.gomel.andy.chat.util.Constant;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.syvetia.gomel.andy.chat.util.TimestampHelper;

import java.util.Calendar;

/**
 * Main application class.<br>
 * Holds the Progress Dialog of the application and provides access to it.
 * Registers the broadcast receivers for new messages, errors and group chats
 * and updates notifications and widgets for incoming messages.
 */
public class AndyApplication extends Application
{
    private static final String TAG = AndyApplication.class.getSimpleName();
    /**
     * Handler() binds to the looper of the constructing thread; the new-message receiver posts its
     * delayed database check through it.
     */
    private final Handler handler = new Handler();
    /**
     * One dialog is shared by every caller; a new one is created only when none is currently
     * showing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The receiver instances are kept so onTerminate can unregister exactly the objects that
     * onCreate registered.
     */
    private NewMessageReceiver newMessageReceiver;
    private ErrorReceiver errorReceiver;
    private InvitationToGroupChatReceiver invitationToGroupChatReceiver;
    private EntryToGroupChatReceiver entryToGroupChatReceiver;
    private boolean mTwoPane;
    /**
     * Accessed only through the synchronized getter and setter, so the error receiver reads the
     * latest value written from any thread.
     */
    private boolean foreground;
    private NotificationManager notificationManager;
    /**
     * Counts automatic reconnects started by ErrorReceiver and is compared with the
     * reconnect-attempts preference. Nothing in this class resets it; it is only incremented, or
     * set to 9999 when the dialog is cancelled.
     */
    public int reconnectAttemptsPerformed;

    public AndyApplication()
    {
        Log.i(TAG, "An instance of SametimeApplication has been created");
    }

    /**
     * Does nothing while a dialog is already showing, so a second call keeps the first dialog and
     * its text; use progressDialog_changeMessages to update it.
     */
    public void progressDialog_show(Context c, CharSequence title, CharSequence message, final ISTService stService)
    {
        if (mProgressDialog == null || !mProgressDialog.isShowing())
        {
            // The two true arguments make the dialog indeterminate and cancelable, so the back key
            // reaches the OnCancelListener below.
            mProgressDialog = ProgressDialog.show(c, title, message, true, true, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Intent backPressed = new Intent("com.syvetia.gomel.andy.chat.util.BACK_PRESSED");

                    // Pushes the counter past any normal limit so the next network error skips the
                    // automatic reconnect; for example, with a limit of 3 the check 9999 < 3
                    // fails.
                    reconnectAttemptsPerformed = 9999;
                    LocalBroadcastManager.getInstance(AndyApplication.this).sendBroadcast(backPressed);

                    // stService may be null; the service is stopped only when it reports an
                    // existing session, whether logged in or logged out.
                    if (stService != null && (stService.isSessionExists() || stService.isSessionExistsAndLoggedOut()))
                    {
                        stService.stop();
                    }
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Updates the last dialog created, even if it has since been dismissed; before the first show
     * it does nothing.
     */
    public void progressDialog_changeMessages(CharSequence title, CharSequence message)
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
        }
    }

    public boolean progressDialog_isShowing()
    {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    public void progressDialog_dismiss()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Cached here for updateNotificationAndWidgets and ErrorReceiver.notifyError, which would
        // fail if onCreate had not run first.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering through LocalBroadcastManager means only broadcasts sent through it in this
        // process reach these receivers; the inline assignment keeps each instance for
        // unregistering.
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver = new NewMessageReceiver(),
                new IntentFilter("com.syvetia.gomel.andy.chat.util.NEW_MESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver = new ErrorReceiver(),
                new IntentFilter("com.syvetia.gomel.andy.chat.util.ERROR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(invitationToGroupChatReceiver = new InvitationToGroupChatReceiver(),
                new IntentFilter("com.syvetia.gomel.andy.chat.util.INVITATION_TO_GROUP_CHAT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(entryToGroupChatReceiver = new EntryToGroupChatReceiver(),
                new IntentFilter("com.syvetia.gomel.andy.chat.util.ENTRY_TO_GROUP_CHAT"));
    }

    public NotificationManager getNotificationManager()
    {
        return notificationManager;
    }

    /**
     * Applies sound, vibration and light defaults to the notification according to the preferences
     *
     * @param context      current application context
     * @param notification notification element
     */
    public void setNotificationSignal(Context context, Notification notification)
    {
        // Three outcomes: sound and vibrate add light and vibrate defaults and set the ringtone;
        // sound only assigns lights as the sole default and sets the ringtone; no sound adds
        // lights, plus vibrate when enabled. Only the sound-only branch assigns instead of OR-ing,
        // so it replaces any defaults already set.
        if (PreferencesUtil.getSound(context))
        {
            if (PreferencesUtil.getVibrate(context))
            {
                Log.i(TAG, "Sounds, vibrate and light notifications");
                notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                // The sound comes from the ringtone preference parsed as a Uri rather than from
                // DEFAULT_SOUND in the defaults mask.
                notification.sound = Uri.parse(PreferencesUtil.getRingtone(context));
            } else
            {
                Log.i(TAG, "Sounds and light notifications");
                notification.defaults = Notification.DEFAULT_LIGHTS;
                notification.sound = Uri.parse(PreferencesUtil.getRingtone(context));
            }
        } else
        {
            notification.defaults |= Notification.DEFAULT_LIGHTS
                    | (PreferencesUtil.getVibrate(context) ? Notification.DEFAULT_VIBRATE : 0);
        }
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(invitationToGroupChatReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(entryToGroupChatReceiver);
    }

    /**
     * Builds the summary notification whose text is the new_messages string, a space and the
     * count; for example, a count of 3 gives that string followed by " 3".
     */
    private Notification getNotification(int messageCount)
    {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_message)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.new_messages) + " " + messageCount);
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("com.syvetia.gomel.andy.chat.util.tab", 1);
        // TaskStackBuilder adds MainActivity's declared parent stack, so back navigation from the
        // opened screen follows that hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // refreshes its extras instead of creating another.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }

    /**
     * Mutates the intent it receives, changing its action and adding extras, then sends it with
     * the global sendBroadcast, not the local manager, so receivers outside LocalBroadcastManager
     * such as app widget providers can get it.
     */
    private void sendNotificationAndUpdateWidgets(Intent intent)
    {
        int messageCount = ContentProviderHelper.getCountUnreadMessages(this);

        // The preference gates only the notification; the widget broadcast below is sent either
        // way.
        if (PreferencesUtil.getImNotifications(this))
        {
            Notification notification = getNotification(messageCount);
            // Sound, vibration and light are applied only on this path;
            // updateNotificationAndWidgets reposts without them.
            setNotificationSignal(this, notification);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(Constant.NOTIFICATION_MESSAGE_ID, notification);
        }

        intent.setAction("com.syvetia.gomel.andy.chat.util.WIDGET_NEW_MESSAGE");
        intent.putExtra("unread", messageCount);
        // The chat name is looked up from the chat id extra that came with the original
        // new-message broadcast.
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_NAME", ContentProviderHelper.getChatNameByChatId(this,
                intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID")));
        sendBroadcast(intent);
    }

    /**
     * Recounts unread messages and refreshes the notification under the same id: a count of zero
     * cancels it and any other count replaces it. Only the notification is touched; no widget
     * broadcast is sent.
     */
    public void updateNotificationAndWidgets()
    {
        int messageCount = ContentProviderHelper.getCountUnreadMessages(this);

        // With notifications disabled in preferences, an existing notification is left as it is.
        if (PreferencesUtil.getImNotifications(this))
        {
            if (messageCount == 0)
            {
                notificationManager.cancel(Constant.NOTIFICATION_MESSAGE_ID);
            } else
            {
                Notification notification = getNotification(messageCount);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(Constant.NOTIFICATION_MESSAGE_ID, notification);
            }
        }
    }

    public boolean isTwoPane()
    {
        return mTwoPane;
    }

    public void setTwoPane(boolean twoPane)
    {
        this.mTwoPane = twoPane;
    }

    /**
     * @return true if application is in foreground
     */
    public synchronized boolean isForeground()
    {
        return foreground;
    }

    /**
     * set foreground state for current application
     *
     * @param foreground is application in foreground
     */
    public synchronized void setForeground(boolean foreground)
    {
        this.foreground = foreground;
    }

    /**
     * Opens MainActivity on tab 1 for the chat id in the broadcast. FLAG_ACTIVITY_NEW_TASK is
     * needed because startActivity is called from the application context, not from an activity.
     */
    private class EntryToGroupChatReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent i = new Intent(AndyApplication.this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("com.syvetia.gomel.andy.chat.util.tab", 1);
            i.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID",
                    intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID"));
            startActivity(i);
        }
    }


    /**
     * Opens InvitationActivity in a new task, copying the id, inviter and inviteMessage extras
     * unchanged.
     */
    private class InvitationToGroupChatReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent i = new Intent(AndyApplication.this, InvitationActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("id", intent.getStringExtra("id"));
            i.putExtra("inviter", intent.getStringExtra("inviter"));
            i.putExtra("inviteMessage", intent.getStringExtra("inviteMessage"));
            startActivity(i);
        }
    }

    private class NewMessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            // Broadcasts without a chat id are ignored entirely.
            if (intent.hasExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID"))
            {
                final String chatId = intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID");

                // The check runs two seconds after the broadcast on the handler's thread; the
                // captured intent is later mutated and rebroadcast by
                // sendNotificationAndUpdateWidgets.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only the row count of this query is used; the projected columns are
                        // never read.
                        final String[] MESSAGES_PROJECTION = {
                                "_id",
                                "author_user_name",
                                "text",
                                "time",
                                "type",
                                "action"
                        };

                        // Start of the current day
                        Calendar currentDate = Calendar.getInstance();
                        // set(year, month, day, 0, 0, 0) leaves the MILLISECOND field as it was,
                        // so the lower bound can lie up to 999 ms after midnight.
                        currentDate.set(
                                currentDate.get(Calendar.YEAR),
                                currentDate.get(Calendar.MONTH),
                                currentDate.get(Calendar.DAY_OF_MONTH),
                                0, 0, 0);
                        String formattedDate = TimestampHelper.getString(currentDate.getTimeInMillis());

                        // Matches messages of this chat with action 2 whose time is at or after
                        // today's start, compared as strings formatted by TimestampHelper.
                        String where = "chat_id=? and action=2 and time>=?";

                        // An optional date extra adds an upper bound; it is inserted as a quoted
                        // literal, not as a selection argument.
                        if (intent.hasExtra("date"))
                        {
                            // The default 0 is never used here because hasExtra was checked first.
                            String formattedMessageDate = TimestampHelper.getString(intent.getLongExtra("date", 0));
                            where += " and time<=\'" + formattedMessageDate + "\'";
                        }

                        Cursor cursorMessage = AndyApplication.this.getContentResolver().query(
                                AndyContract.Messages.CONTENT_URI,
                                MESSAGES_PROJECTION,
                                where,
                                new String[]{chatId, formattedDate},
                                null);

                        // Nothing happens unless at least one row matches; for example, a message
                        // timestamped yesterday gives zero rows and no notification.
                        if (cursorMessage.getCount() > 0)
                        {
                            sendNotificationAndUpdateWidgets(intent);
                        }
                        cursorMessage.close();
                    }
                }, 2000);

            }

        }
    }

    /**
     * Handles error broadcasts, each carrying an int reason extra, by reconnecting, showing the
     * login and error screens, or posting a notification.
     */
    private class ErrorReceiver extends BroadcastReceiver
    {
        /**
         * The two overloads differ by class type and extra type: this one passes an int reason to
         * ErrorActivity, the other a boolean flag to LoginActivity.
         */
        private void startActivityWithExtra(Class<ErrorActivity> errorActivityClass, String extraKey, int extra)
        {
            Intent intent = new Intent(AndyApplication.this,
                    errorActivityClass);
            intent.putExtra(extraKey, extra);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        private void startActivityWithExtra(Class<LoginActivity> loginActivityClass, String extraKey, boolean extra)
        {
            Intent intent = new Intent(AndyApplication.this, loginActivityClass);
            intent.putExtra(extraKey, extra);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        /**
         * A reason of 0 produces no notification. The reason doubles as the notification id, so
         * different codes appear side by side while repeats of one code replace each other.
         */
        public void notifyError(int reason)
        {
            if (reason != 0)
            {
                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

                // Request code 1 keeps this PendingIntent separate from the message
                // notification's, which uses 0.
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getReason(reason))
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.ic_stat_error)
                        .setAutoCancel(true).setOngoing(false)
                        .setContentIntent(contentIntent);

                notificationManager.notify(reason, mBuilder.build());
            }
        }

        /**
         * Maps known codes to string resources, with two codes sharing HOST_UNREACHABLE; any other
         * code falls through to a hex message, for example 255 gives "Error. \nReturn code =
         * 0xff".
         */
        private String getReason(int reason)
        {
            String str = null;
            switch (reason)
            {
                case -2147483129:
                case -2147483100:
                    str = getString(R.string.HOST_UNREACHABLE);
                    break;
                case -2147483645:
                    str = getString(R.string.CLIENT_UNAUTHORIZED);
                    break;
                case R.integer.LOGIN_TIMEOUT:
                    str = getString(R.string.LOGIN_TIMEOUT);
                    break;
                case -2147483119:
                    str = getString(R.string.INCORRECT_LOGIN_OR_PASSWORD);
                    break;
                case -2147483623:
                    str = getString(R.string.NETWORK_ERROR);
                    break;
                case -2147483095:
                    str = getString(R.string.LOGGEDIN_FROM_ANOTHER_COMPUTER);
                    break;
                default:
                    str = "Error. \nReturn code = 0x" + Integer.toHexString(reason);
            }
            return str;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both preferences are read again on every broadcast, so changes apply to the next
            // error.
            boolean isAttemptReconnect = PreferencesUtil.getEnableReconnect(getApplicationContext());
            int reconnectAttempts = PreferencesUtil.getReconnectAttempts(getApplicationContext());

            // The switch runs only when reconnect is enabled or the reason is 0; getExtras() is
            // used without a null check, so every error broadcast must carry extras.
            if (isAttemptReconnect || intent.getExtras().getInt("reason") == 0)
            {
                int reason = intent.getExtras().getInt("reason");

                switch (reason)
                {
                    // Network and host errors: try to reconnect
                    case -2147483100:
                    case -2147483623:
                    case -2147483129:
                        // With a limit of 3, the first three such errors reconnect and the fourth,
                        // seeing a counter of 3, falls to the error path.
                        if (reconnectAttemptsPerformed < reconnectAttempts)
                        {
                            reconnectAttemptsPerformed++;
                            // LoginActivity receives reconnect=true; the counter stays raised
                            // until something outside this class resets it.
                            startActivityWithExtra(LoginActivity.class, "reconnect", true);
                        } else
                        {
                            // In the foreground the login screen starts first and the error screen
                            // is launched after it; in the background only a notification is
                            // posted.
                            if (AndyApplication.this.isForeground())
                            {
                                Intent intentLogin = new Intent(AndyApplication.this,
                                        LoginActivity.class);
                                intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intentLogin);

                                startActivityWithExtra(ErrorActivity.class, "reason", reason);
                            } else
                            {
                                notifyError(reason);
                            }
                        }
                        break;
                    // Reason 0 opens the login screen without any error screen or notification.
                    case 0:
                        Intent intentLogin = new Intent(AndyApplication.this,
                                LoginActivity.class);
                        intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentLogin);
                        break;
                    // Any other code takes the same foreground-or-notification route as exhausted
                    // reconnects, without touching the counter.
                    default:
                        if (AndyApplication.this.isForeground())
                        {
                            Intent i = new Intent(AndyApplication.this,
                                    LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);

                            startActivityWithExtra(ErrorActivity.class, "reason",
                                    intent.getExtras().getInt("reason"));

                        } else
                        {
                            notifyError(reason);
                        }


                }
            } else
            {
                // Reached when reconnect is disabled and the reason is nonzero, so even network
                // errors go straight to the error screen or notification.
                if (AndyApplication.this.isForeground())
                {
                    Intent i = new Intent(AndyApplication.this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                    startActivityWithExtra(ErrorActivity.class, "reason",
                            intent.getExtras().getInt("reason"));

                } else
                {
                    notifyError(intent.getExtras().getInt("reason"));
                }
            }
        }
    }
}

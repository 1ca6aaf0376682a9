/*
 * Shows an incoming chat invitation, with the inviter and topic taken from intent extras, and lets
 * the user join or decline through the bound STService. onCreate binds the service and registers
 * an unlock receiver. If the screen is locked, it also posts a notification that reopens this
 * activity with the same extras. Join and Decline act only once the binding has delivered the
 * service, then finish. onDestroy undoes the bind and the registration that onCreate made.
 */
package com.syvetia.gomel.andy.chat.activity;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AndyApplication;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.service.ISTService;
import com.syvetia.gomel.andy.chat.service.STService;
import com.syvetia.gomel.andy.chat.util.Constant;

public class InvitationActivity extends AndyActivity {

    private static final String TAG = InvitationActivity.class.getSimpleName();

    /**
     * Null until onServiceConnected assigns the binder.
     */
    private ISTService service;
    private ServiceConnection serviceConnection;
    private final ScreenReceiver screenReceiver = new ScreenReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invitation);

        TextView invitationInfo = (TextView) findViewById(R.id.invitation_info);
        TextView invitationTopic = (TextView) findViewById(R.id.invitation_topic);

        // The "inviter" and "inviteMessage" extras fill the format arguments of the two strings.
        invitationInfo.setText(getString(R.string.invitation_text, getIntent().getStringExtra("inviter")));
        invitationTopic.setText(getString(R.string.topic, getIntent().getStringExtra("inviteMessage")));

        Intent i = new Intent(this, STService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder boundService) {
                Log.d(TAG, "Service has been connected to " + getLocalClassName());
                // Until this runs service is null, so a Join or Decline tap before the bind
                // completes does nothing.
                service = (ISTService) boundService;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Service has been disconnected from " + getLocalClassName());
            }
        };
        // BIND_AUTO_CREATE creates the service if needed. The connection is kept in a field so
        // onDestroy can unbind the same one.
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

        // cancels the invitation notification once the user unlocks the screen
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard blocks input. The notification is posted only in that case.
        boolean isLocked = kgMgr.inKeyguardRestrictedInputMode();
        NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(getApplicationContext());

        if (isLocked) {
            // Copying this intent's extras means the reopened activity shows the same invitation,
            // and its buttons send the same "id".
            final Intent notificationIntent = new Intent(this, InvitationActivity.class).putExtras(getIntent());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent; the new
            // intent's invitation extras replace the old ones.
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setSmallIcon(R.drawable.stat_group)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(getText(R.string.invitation))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentIntent(contentIntent);
            final Notification notification = builder.build();
            ((AndyApplication) getApplication()).setNotificationSignal(this, notification);

            // A Handler created on the main thread runs the posted notify after onCreate has
            // returned.
            final Handler h = new Handler();

            h.post(new Runnable() {
                @Override
                public void run() {
                    ((AndyApplication) getApplication()).getNotificationManager().notify(Constant.NOTIFICATION_INVITATION_ID, notification);
                }
            });
        }

    }

    public void onClickJoinBtn(View v) {
        if (service == null) {
            return;
        }
        // Accepting passes both the invitation id and its topic, while declining passes only the
        // id.
        service.acceptInvitation(getIntent().getStringExtra("id"), getIntent().getStringExtra("inviteMessage"));
        finish();
    }

    public void onClickDeclineBtn(View v) {
        if (service == null) {
            return;
        }
        service.declineInvitation(getIntent().getStringExtra("id"));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService and registerReceiver in onCreate, so each created instance
        // releases both.
        unbindService(serviceConnection);

        unregisterReceiver(screenReceiver);
    }

    //Cancels the invitation notification when the user unlocks the device
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            ((AndyApplication) getApplication()).getNotificationManager().cancel(Constant.NOTIFICATION_INVITATION_ID);
        }
    }
}

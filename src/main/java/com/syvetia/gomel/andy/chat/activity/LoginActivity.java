/*
 * Keeps the login form filled from private preferences and saves the form back each time a login
 * starts. A login hands the four values to STService as string extras, then shows the
 * application's progress dialog. The activity stays bound to the service for its whole life and
 * listens for the LOGGED_IN and LOGGED_OUT broadcasts. Either one dismisses the dialog, and only
 * LOGGED_IN replaces this screen with MainActivity. A "reconnect" extra, on creation or on a new
 * intent, repeats the login with the saved values without a click.
 */
package com.syvetia.gomel.andy.chat.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.syvetia.gomel.andy.chat.AndyApplication;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.service.ISTService;
import com.syvetia.gomel.andy.chat.service.STService;

/**
 * The login form: server, port, user name and password. Logging in starts STService with them
 * under the application's progress dialog; the main screen opens once the service reports the
 * login. Every logout and error comes back here, and the "reconnect" extra logs in again with the
 * values last used.
 */
public class LoginActivity extends AndyActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * One preferences file holds the last values typed, one key per field.
     */
    private static final String SETTINGS = "com.syvetia.gomel.andy.chat.user_settings";
    private static final String SERVER_KEY = "server";
    private static final String PORT_KEY = "port";
    private static final String USER_KEY = "user";
    private static final String PASSWORD_KEY = "password";

    private EditText server;
    private EditText port;
    private EditText user;
    private EditText password;

    /**
     * Binding completes asynchronously, so this stays null until onServiceConnected runs, and it
     * becomes null again on disconnection; login() passes whatever it holds at that moment to the
     * progress dialog.
     */
    private ISTService service;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            Log.d(TAG, "Service has been connected to " + getLocalClassName());
            service = (ISTService) boundService;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * The service reports the end of every login attempt: LOGGED_IN on success, LOGGED_OUT after
     * any failure, whose reason the application shows.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        // Registered for both actions, so the dialog closes whatever the outcome; on LOGGED_OUT
        // the form stays open for another try.
        @Override
        public void onReceive(Context context, Intent intent) {
            ((AndyApplication) getApplication()).progressDialog_dismiss();
            if ("com.syvetia.gomel.andy.chat.util.LOGGED_IN".equals(intent.getAction())) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        server = (EditText) findViewById(R.id.server);
        port = (EditText) findViewById(R.id.port);
        user = (EditText) findViewById(R.id.user);
        password = (EditText) findViewById(R.id.password);

        // Empty strings fill any field that has never been saved.
        SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        server.setText(settings.getString(SERVER_KEY, ""));
        port.setText(settings.getString(PORT_KEY, ""));
        user.setText(settings.getString(USER_KEY, ""));
        password.setText(settings.getString(PASSWORD_KEY, ""));

        // BIND_AUTO_CREATE creates the service for the binding if it is not running yet;
        // startService in login() is what passes it the credentials.
        bindService(new Intent(this, STService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.syvetia.gomel.andy.chat.util.LOGGED_IN");
        filter.addAction("com.syvetia.gomel.andy.chat.util.LOGGED_OUT");
        // The receiver lives from onCreate to onDestroy, so a result that arrives while the screen
        // is paused still dismisses the dialog and can open the main screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter);

        // Runs after the fields are filled from preferences, so a reconnect logs in with the
        // stored values.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest intent rather than the one that first created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Without the extra, the form simply waits for the login button.
        if (intent.getBooleanExtra("reconnect", false)) {
            Log.i(TAG, "Reconnecting");
            login();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        unbindService(serviceConnection);
    }

    public void onClickLogin(View v) {
        login();
    }

    private void login() {
        // commit() writes synchronously before the service is started, so the stored values match
        // the ones sent.
        getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(SERVER_KEY, server.getText().toString())
                .putString(PORT_KEY, port.getText().toString())
                .putString(USER_KEY, user.getText().toString())
                .putString(PASSWORD_KEY, password.getText().toString())
                .commit();

        Intent intent = new Intent(this, STService.class);
        // All four values go as strings; the port is not parsed or checked here.
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SERVER", server.getText().toString());
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_PORT", port.getText().toString());
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER", user.getText().toString());
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_PASSWORD", password.getText().toString());
        startService(intent);

        ((AndyApplication) getApplication()).progressDialog_show(this, getText(R.string.login_progress_title),
                getText(R.string.login_progress_message), service);
    }
}

/*
 * Shows the preferences defined in the preferences XML and, while visible, listens for changes to
 * them. A change to the mobile-presence or notification-icon key is broadcast locally as its own
 * action; other keys are stored without any broadcast.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.util.Constant;

/**
 * The user's settings on the keys of Constant; a change of mobile presence or of the notification
 * icon is told to the service, which applies it to the session.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered in onResume and removed in onPause, so changes are heard only
        // while the fragment is in the foreground and the listener does not outlive it.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (Constant.SHOW_MOBILE_PRESENCE.equals(key)) {
            // LocalBroadcastManager delivers only inside this app's process.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Constant.SHOW_MOBILE_PRESENCE_CHANGED));
        } else if (Constant.SHOW_NOTIFICATION_ICON.equals(key)) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Constant.SHOW_NOTIFICATION_ICON_CHANGED));
        }
    }
}

package com.syvetia.gomel.andy.chat.activity;

import android.support.v4.app.FragmentActivity;

import com.syvetia.gomel.andy.chat.AndyApplication;

/**
 * Base of the app's activities. The application counts as in the foreground while one of them is
 * resumed, so errors open a screen then and a notification otherwise.
 */
public class AndyActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((AndyApplication) getApplication()).setForeground(true);
    }

    @Override
    protected void onPause() {
        // Moving between activities pauses the old one before resuming the new, so the flag is
        // false only briefly.
        super.onPause();
        ((AndyApplication) getApplication()).setForeground(false);
    }
}

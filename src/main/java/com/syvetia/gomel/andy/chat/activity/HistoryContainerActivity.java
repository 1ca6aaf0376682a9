/*
 * Hosts the history screens in one container, showing either the history list or a single chat's
 * history. The intent extra under HISTORY_KEY picks the screen on creation, and the list moves to
 * a chat's history through showHistoryUserChat. The fragments share state through the listener
 * methods: they read the chosen chat id with getHistoryChatId and read or set the multichat flag.
 * The screen name, chat id and flag are saved to the bundle so a rotated activity keeps them. The
 * Up button pops the back stack, or finishes the activity when the stack is empty.
 */
package com.syvetia.gomel.andy.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.fragment.HistoryFragment;
import com.syvetia.gomel.andy.chat.fragment.HistoryUserChatFragment;

public class HistoryContainerActivity extends AndyActivity implements HistoryFragment.OnFragmentInteractionListener,
        HistoryUserChatFragment.OnFragmentInteractionListener {

    private static final String TAG = HistoryContainerActivity.class.getSimpleName();
    /**
     * Bundle keys written in onSaveInstanceState. HISTORY_KEY and HISTORY_USER_ID_KEY are intent
     * extras, read only in onCreate.
     */
    private static final String FRAGMENT_KEY = "fragment";
    private static final String HISTORY_CHAT_ID_KEY = "historyChatId";
    private static final String HISTORY_MULTICHAT_KEY = "historyMultichatKey";
    private static final String HISTORY_KEY = "history";
    private static final String HISTORY_USER_ID_KEY = "historyUserId";

    /**
     * Values of the HISTORY_KEY extra. A missing extra counts as SHOW_HISTORY_ALL.
     */
    private static final int SHOW_HISTORY_ALL = 61;
    private static final int SHOW_HISTORY_USER = 62;

    /**
     * Names the fragment on screen. Empty means none has been added yet, which is how onCreate
     * tells a first start from a recreation.
     */
    private String curFrgm = "";
    /**
     * Chat whose history the user fragment shows. It is set from the intent or from
     * showHistoryUserChat, and read back by the fragment.
     */
    private String historyChatId;
    /**
     * Set by the fragment through setMultichat. Only onRestoreInstanceState brings it back after
     * recreation.
     */
    private boolean isMultichat;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(FRAGMENT_KEY, curFrgm);
        savedInstanceState.putString(HISTORY_CHAT_ID_KEY, historyChatId);
        savedInstanceState.putBoolean(HISTORY_MULTICHAT_KEY, isMultichat);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // Each containsKey check keeps the current value when a key was never saved.
        if (savedInstanceState.containsKey(FRAGMENT_KEY)) {
            curFrgm = savedInstanceState.getString(FRAGMENT_KEY);
        }
        if (savedInstanceState.containsKey(HISTORY_CHAT_ID_KEY)) {
            historyChatId = savedInstanceState.getString(HISTORY_CHAT_ID_KEY);
        }
        if (savedInstanceState.containsKey(HISTORY_MULTICHAT_KEY)) {
            isMultichat = savedInstanceState.getBoolean(HISTORY_MULTICHAT_KEY);
        }
        Log.v(TAG, "isMultichat=" + isMultichat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        //restore data about already opened window (if device has been rotated e.g.)
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(FRAGMENT_KEY)) {
                curFrgm = savedInstanceState.getString(FRAGMENT_KEY);
            }
            if (savedInstanceState.containsKey(HISTORY_CHAT_ID_KEY)) {
                historyChatId = savedInstanceState.getString(HISTORY_CHAT_ID_KEY);
            }
        }
        setContentView(R.layout.activity_history_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // start the fragment chosen by the intent parameters
        Intent intent = getIntent();
        // Example: with the extra set to 62, the user chat fragment is shown and the id comes from
        // the intent, on every creation. With no extra (61), the list is added only when curFrgm
        // is still empty, so a rotation does not stack a second list on the one the fragment
        // manager restores.
        if (intent != null && intent.getIntExtra(HISTORY_KEY, SHOW_HISTORY_ALL) == SHOW_HISTORY_USER) {
            curFrgm = "HistoryUserChatFragment";
            historyChatId = intent.getStringExtra(HISTORY_USER_ID_KEY);
            HistoryUserChatFragment fragment = new HistoryUserChatFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Not added to the back stack, so Up on this screen finishes the activity.
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        } else if (curFrgm.compareTo("") == 0) {
            curFrgm = "HistoryFragment";
            HistoryFragment fragment = new HistoryFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // A count of 0 means the bottom screen is showing. Otherwise, popping returns from
                // a chat's history to the list.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void showHistoryUserChat(String chatId) {
        // The id is stored before the transaction, because the commit runs later and the new
        // fragment reads the id through getHistoryChatId.
        historyChatId = chatId;
        HistoryUserChatFragment fragment = new HistoryUserChatFragment();
        Log.d(TAG, "HistoryUserChatFragment instance is created");
        curFrgm = "HistoryUserChatFragment";
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The back stack entry lets Up and Back return to the list.
        fragmentManager.beginTransaction().replace(R.id.container, fragment, "history_fragment")
                .addToBackStack("history_fragment").commit();
    }

    @Override
    public String getHistoryChatId() {
        return historyChatId;
    }

    @Override
    public boolean isMultichat() {
        return isMultichat;
    }

    @Override
    public void setMultichat(boolean isMultichat) {
        this.isMultichat = isMultichat;
    }
}

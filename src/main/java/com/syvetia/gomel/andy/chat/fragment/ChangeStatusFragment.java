/*
 * Edits the user's own status: a radio group picks the status kind and a text field holds its
 * message, both first filled from PreferencesUtil.getStatus. Changing the radio replaces the
 * message with the one stored for that code. Every text change, typed or set that way, restarts a
 * one-second timer whose task sends a local MY_STATUS_CHANGED broadcast with the status code and
 * message. The listeners are attached only after the initial values are set, so opening the screen
 * sends nothing. onActivityResult separately stores a picked contact's id on the Users row
 * matching user's name.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.Status;
import com.syvetia.gomel.andy.chat.domain.User;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ChangeStatusFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
        TextWatcher {

    private static final String TAG = ChangeStatusFragment.class.getSimpleName();

    private RadioGroup statusType;
    private EditText statusMessage;
    private User user;

    /**
     * Replaced on each text change, since a cancelled Timer cannot schedule again.
     */
    private Timer timer = new Timer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_status, container, false);

        statusType = (RadioGroup) view.findViewById(R.id.status_type);
        Status status = PreferencesUtil.getStatus(getActivity().getApplicationContext());
        // Several codes select the same button, e.g. both 32 and 544 check Active; any other code
        // leaves no button checked.
        switch (status.getStatusType()) {
            case 8:
            case 520:
                ((RadioButton) view.findViewById(R.id.status_meeting)).setChecked(true);
                break;
            case 32:
            case 544:
                ((RadioButton) view.findViewById(R.id.status_active)).setChecked(true);
                break;
            case 64:
            case 96:
            case 576:
            case 608:
                ((RadioButton) view.findViewById(R.id.status_away)).setChecked(true);
                break;
            case 128:
            case 640:
                ((RadioButton) view.findViewById(R.id.status_dnd)).setChecked(true);
                break;
        }
        // Registered after the initial check, so restoring the saved button does not overwrite the
        // saved message.
        statusType.setOnCheckedChangeListener(this);

        statusMessage = (EditText) view.findViewById(R.id.status_message);
        statusMessage.setText(status.getStatusDescription());
        // Added after setText, so the restored text does not schedule a broadcast.
        statusMessage.addTextChangedListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        statusMessage.removeTextChangedListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The codes here are each base value plus 0x200, e.g. 544 = 32 + 512, whatever the mobile
        // presence setting; they only choose which stored message to show.
        short status = 0;
        switch (checkedId) {
            case R.id.status_active:
                status = 544;
                break;
            case R.id.status_away:
                status = 608;
                break;
            case R.id.status_meeting:
                status = 520;
                break;
            case R.id.status_dnd:
                status = 640;
                break;
        }

        // Unknown ids leave status 0 and the message untouched; otherwise setText notifies
        // afterTextChanged, which sends the new status after the delay.
        if (status != 0) {
            statusMessage.setText(PreferencesUtil.getStatusMessage(status, getActivity().getApplicationContext()));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.d(TAG, "After text changed");

        // Cancelling the previous timer drops its pending send, so a burst of typing yields one
        // broadcast one second after the last change.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's thread after the delay; if the fragment has
                // detached by then, nothing is sent.
                if (getActivity() != null) {
                    short status = 0;
                    // With mobile presence on, 0x200 is added to each base code, e.g. Away becomes
                    // 96 + 512 = 608; otherwise the base code is sent as is.
                    short mobile = (PreferencesUtil.getMobilePresence(getActivity().getApplicationContext())) ? (short) 0x200 : 0;
                    switch (statusType.getCheckedRadioButtonId()) {
                        case R.id.status_active:
                            status = (short) (32 + mobile);
                            break;
                        case R.id.status_away:
                            status = (short) (96 + mobile);
                            break;
                        case R.id.status_meeting:
                            status = (short) (8 + mobile);
                            break;
                        case R.id.status_dnd:
                            status = (short) (128 + mobile);
                            break;
                    }

                    // Nothing is sent when no button is checked.
                    if (status != 0) {
                        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.MY_STATUS_CHANGED");
                        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_STATUS", status);
                        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_STATUS_MESSAGE", statusMessage.getText().toString());
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                }
            }
        }, 1000L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "SUCCESSFULLY GOT HERE");
        Log.d(TAG, "Saving new contact LOADER_ID...");
        // Any result other than cancel is treated as carrying a data URI.
        if (resultCode != Activity.RESULT_CANCELED) {
            Uri result = data.getData();
            ContentValues cv = new ContentValues();
            Cursor contacts = getActivity().getContentResolver().query(result, null, null, null, null);
            if (contacts != null && contacts.getCount() > 0) {
                // Each row overwrites phone_contact_id, so only the last row's _id is stored.
                while (contacts.moveToNext()) {
                    String phone = contacts.getString(contacts.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                    Log.d(TAG, "Contact LOADER_ID" + "_id");
                    cv.put("phone_contact_id", phone);
                }
                // Updates every Users row whose name equals user's name, and only when the query
                // returned at least one row.
                getActivity().getContentResolver().update(AndyContract.Users.CONTENT_URI, cv,
                        "name = ?", new String[]{user.getName()});
            }
            if (contacts != null) {
                contacts.close();
            }
        }
    }
}

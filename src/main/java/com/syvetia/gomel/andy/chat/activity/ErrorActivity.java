/*
 * Shows a readable message for the code in the intent's "reason" extra, and its one button closes
 * the screen; a missing extra reads as 0.
 */
package com.syvetia.gomel.andy.chat.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.R;

/**
 * Shows why the session ended or the login failed, from the "reason" code of the intent.
 */
public class ErrorActivity extends AndyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        ((TextView) findViewById(R.id.reason)).setText(getReason(getIntent().getIntExtra("reason", 0)));
    }

    public void onClickOk(View v) {
        finish();
    }

    /**
     * Maps the known codes to string resources, with two codes sharing the unreachable-host text.
     * Any other code, 0 included, is shown in hex, so 0 gives "0x0" and -1 gives "0xffffffff",
     * since toHexString writes negatives in their unsigned 32-bit form.
     */
    private String getReason(int reason) {
        switch (reason) {
            case -2147483129:
            case -2147483100:
                return getString(R.string.HOST_UNREACHABLE);
            case -2147483645:
                return getString(R.string.CLIENT_UNAUTHORIZED);
            case R.integer.LOGIN_TIMEOUT:
                return getString(R.string.LOGIN_TIMEOUT);
            case -2147483119:
                return getString(R.string.INCORRECT_LOGIN_OR_PASSWORD);
            case -2147483623:
                return getString(R.string.NETWORK_ERROR);
            case -2147483095:
                return getString(R.string.LOGGEDIN_FROM_ANOTHER_COMPUTER);
            default:
                return "Error. \nReturn code = 0x" + Integer.toHexString(reason);
        }
    }
}

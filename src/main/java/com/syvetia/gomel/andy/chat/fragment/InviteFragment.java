/*
 * Inflates a form with a chat-name field and a button panel, and lets the host activity show or
 * hide the panel and set or read the name.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvetia.gomel.andy.chat.R;

/**
 * The name of the group chat to invite to, and the invite and remove buttons, which the hosting
 * InviteActivity handles.
 */
public class InviteFragment extends Fragment {

    private EditText chatName;
    private View buttons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite, container, false);
        // The views exist only after onCreateView, so the public methods must not be called before
        // it.
        chatName = (EditText) view.findViewById(R.id.invite_chat_name);
        buttons = view.findViewById(R.id.invite_buttons);
        return view;
    }

    public void showBtnPanel(boolean show) {
        // GONE, unlike INVISIBLE, also gives up the panel's layout space.
        buttons.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void fillChatName(String name) {
        chatName.setText(name);
    }

    public String getChatName() {
        return chatName.getText().toString();
    }
}

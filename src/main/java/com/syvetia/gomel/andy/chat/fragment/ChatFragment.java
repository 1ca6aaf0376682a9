/*
 * Shows one chat: its messages, title, peer status, typing indicator and message box, all fed from
 * the app's content provider through four cursor loaders. The chat loader runs first. When its row
 * arrives, onLoadFinished starts the message and typing-user loaders, and also the user loader for
 * a one-to-one chat, because those queries need the chat id from chatCursor. Loader results update
 * the shared cursor fields, which openChat, updateStatusIcon and updateTypingStatus read to
 * refresh the views. Text changes broadcast typing start and stop with a 20-second idle timer.
 * Pull-to-refresh grows the message page, and drafts are saved on pause and restored on load.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AndyApplication;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.activity.AndyActivity;
import com.syvetia.gomel.andy.chat.activity.InviteActivity;
import com.syvetia.gomel.andy.chat.component.EmoticonAdapter;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.util.Constant;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.Emoticon;
import com.syvetia.gomel.andy.chat.util.IconUtil;
import com.syvetia.gomel.andy.chat.util.PermissionUtil;
import com.syvetia.gomel.andy.chat.util.SoftKeyboardHandledLinearLayout;
import com.syvetia.gomel.andy.chat.util.UserIconHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Serves as the callback for all four loaders, told apart by id, and as the click listener of the
 * send button.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    // The request code used to ask for storage permissions.
    public static final int REQUEST_EXTERNAL_STORAGE = 10;

    // Storage Permissions variables
    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static final String TAG = ChatFragment.class.getSimpleName();
    /**
     * The four loader ids must stay distinct, because onCreateLoader, onLoadFinished and
     * onLoaderReset branch on them alone.
     */
    private static final int USER_LOADER_ID = -30;
    private static final int CHAT_LOADER_ID = -10;
    private static final int MESSAGE_LOADER_ID = -40;
    private static final int TYPING_USER_LOADER_ID = -50;

    /**
     * Columns are looked up by name with getColumnIndex, so every column read elsewhere in this
     * class must stay in this list.
     */
    private static final String[] CHAT_PROJECTION = new String[]{
            "_id",
            "chat_name",
            "chat_id",
            "unsent_message",
            "is_multichat"
    };

    /**
     * The copy action in onContextItemSelected reads the "text" column from rows of this
     * projection.
     */
    private static final String[] MESSAGES_PROJECTION = new String[]{
            "_id",
            "author_user_name",
            "text",
            "time",
            "type",
            "action",
    };

    /**
     * openChat, updateStatusIcon, onClick and addOutgoingFileTransfer read name, status and
     * message from the first row of this projection.
     */
    private static final String[] USER_PROJECTION = new String[]{
            "_id",
            "user_id",
            "name",
            "status",
            "message",
            "photo",
            "email",
            "has_alert"};

    /**
     * Only the row count of this cursor is used, in updateTypingStatus.
     */
    private static final String[] TYPING_USER_PROJECTION = new String[]{
            "name"
    };

    private static final String PAGE_KEY = "loadBeforeDateId";

    /**
     * onContextItemSelected uses this group id to pick out the items this fragment added to the
     * context menu.
     */
    private static final int UNIQUE_FRAGMENT_GROUP_ID = 11;
    private static final int CONTEXT_MENU_COPY = 1;
    /**
     * The message query is limited to page * PAGE_SIZE rows, so page 3 asks for the newest 60 rows
     * rather than a separate third block.
     */
    private static final int PAGE_SIZE = 20;
    private ListView listView;
    /**
     * Filled only for a one-to-one chat once the user loader delivers, and left on its first row.
     * Until then it is null, and onLoaderReset sets it back to null.
     */
    private Cursor userCursor;
    private View titleView;
    private View view;
    /**
     * Holds the active chat, left on its first row by onLoadFinished so that readers can fetch
     * columns without moving it.
     */
    private Cursor chatCursor;
    private TextView title;
    private TextView subtitle;
    private TextView typingStatus;
    /**
     * Kept so that onLoadFinished can hide the send-file item when the chat row arrives after the
     * menu was built.
     */
    private Menu optionsMenu;
    /**
     * Typing timers keyed by chat id. An entry exists only between the first keystroke and the
     * idle timeout or the clearing of the field. The timers remove their entries from another
     * thread.
     */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Rows of users typing in this chat. Only its count matters, and updateTypingStatus reads it.
     */
    private Cursor typingUserCursor;
    /**
     * Actions that wait for the storage permission result. Access is synchronized on the list
     * itself, and the result handler runs or drops them all at once.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();
    private MessagesAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Number of message pages to load. It starts at 1, grows by one on each pull-to-refresh, and
     * is saved and restored through PAGE_KEY.
     */
    private int page = 1;

    /**
     * First visible list position, captured when a refresh starts and set back to null after the
     * next message load reaches the list.
     */
    private Integer savedPossition = null;

    public ChatFragment() {
    }

    /**
     * Declares an options menu so that onCreateOptionsMenu is called.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Greate view");
        // The root is kept in a field because the other methods look up child views through it.
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Create Options Menu");
        inflater.inflate(R.menu.chat_menu, menu);
        optionsMenu = menu;
        // File sending is hidden for a multichat that loaded before the menu was created.
        if (chatCursor != null && chatCursor.moveToFirst() && chatCursor.getInt(chatCursor.getColumnIndex("is_multichat")) != 0) {
            menu.findItem(R.id.menu_send_file).setVisible(false);
        }
    }


    /**
     * Builds the title area and wires the list, refresh gesture, adapter, send button, typing
     * watcher and emoticon panel. It then starts the chat loader, which sets off the other
     * loaders.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "Activity Created");
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AndyActivity) getActivity()).getSupportActionBar();
        // In single-pane mode the title, subtitle and typing status sit in a custom action bar
        // view. Otherwise they come from the fragment layout, and titleView and subtitle stay
        // null, which openChat and updateTypingStatus check before use.
        if (!((AndyApplication) getActivity().getApplication()).isTwoPane() && actionBar != null) {
            actionBar.setCustomView(R.layout.chat_title);
            titleView = actionBar.getCustomView();

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            typingStatus = (TextView) titleView.findViewById(R.id.typing_status);
            title = (TextView) titleView.findViewById(R.id.title);
            subtitle = (TextView) titleView.findViewById(R.id.subtitle);
        } else {
            title = (TextView) view.findViewById(R.id.chat_name);
            typingStatus = (TextView) view.findViewById(R.id.typing_status);

        }

        listView = (ListView) getView().findViewById(android.R.id.list);

        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1, R.color.color_scheme_2, R.color.color_scheme_3, R.color.color_scheme_4);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                savedPossition = listView.getFirstVisiblePosition();

                Loader<Cursor> messagesLoader = getLoaderManager().getLoader(MESSAGE_LOADER_ID);
                // The next page is requested only while the messages loader exists and has not
                // been reset. The spinner is stopped in onLoadFinished once the new cursor
                // arrives.
                if (messagesLoader != null && !messagesLoader.isReset()) {
                    // page is raised before the restart, so onCreateLoader builds the new query
                    // with the larger limit, for example 2 * 20 = 40 rows.
                    page++;
                    getLoaderManager().restartLoader(MESSAGE_LOADER_ID, null, ChatFragment.this);
                }
            }
        });


        registerForContextMenu(listView);

        // The adapter calls back with a message id when the user accepts or declines an incoming
        // file transfer.
        mAdapter = new MessagesAdapter(this.getActivity(), new MessagesAdapter.Callback() {
            @Override
            public void accept(final String messageId) {

                // Check if the Storage permission has been granted
                if (ContextCompat.checkSelfPermission(ChatFragment.this.getActivity(),
                        PERMISSIONS_STORAGE[0])
                        != PackageManager.PERMISSION_GRANTED) {

                    requestStoragePermission(new Runnable() {
                        @Override
                        public void run() {
                            ContentProviderHelper.updateFileTransferStatus(getActivity(), messageId, AndyContract.FileTransferStatus.ACCEPTED);
                        }
                    });

                } else {
                    Log.i(TAG, "Permissions have already been granted.");
                    ContentProviderHelper.updateFileTransferStatus(getActivity(), messageId, AndyContract.FileTransferStatus.ACCEPTED);
                }
            }

            @Override
            public void decline(String messageId) {

                // Declining writes nothing to storage, so no permission check is needed.
                ContentProviderHelper.updateFileTransferStatus(getActivity(), messageId, AndyContract.FileTransferStatus.DECLINED);
            }
        });

        listView.setAdapter(mAdapter);

        // An existing, unreset loader is restarted so a recreated view gets a fresh query.
        // Otherwise it is created. The other loaders start from the result in onLoadFinished.
        Loader<Cursor> chatLoader = getLoaderManager().getLoader(CHAT_LOADER_ID);
        if (chatLoader != null && !chatLoader.isReset()) {
            getLoaderManager().restartLoader(CHAT_LOADER_ID, null, ChatFragment.this);
        } else {
            getLoaderManager().initLoader(CHAT_LOADER_ID, null, ChatFragment.this);
        }
        // Restores page from the saved bundle, which onCreateLoader reads when the messages loader
        // is created.
        onViewStateRestored(savedInstanceState);
        final ImageButton send = (ImageButton) view.findViewById(R.id.send_btn);
        // Starts disabled. updateStatusIcon turns it on for a multichat or for a peer whose status
        // is not 0.
        send.setEnabled(false);
        send.setOnClickListener(this);

        final EditText message = (EditText) view.findViewById(R.id.message);
        final ImageView emotionsBtn = (ImageView) view.findViewById(R.id.emotion_btn);

        // Losing focus closes the soft keyboard.
        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(message.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // This is a shared pool for the typing timers created in this method. Scheduled tasks run
        // off the UI thread. It is shut down with the view.
        scheduledExecutorService = Executors.newScheduledThreadPool(5);

        // Broadcasts this user's typing state for the current chat. It sends at most one "typing"
        // broadcast per burst of edits and a "stopped" broadcast after 20 idle seconds or when the
        // field is cleared.
        message.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Acts only when a chat row exists and, for a one-to-one chat, the user row has
                // loaded, since the peer name comes from userCursor. Before the loaders finish,
                // edits broadcast nothing.
                if (chatCursor != null && chatCursor.getCount() >= 1 && (chatCursor.getInt(chatCursor.getColumnIndex("is_multichat")) != 0 || userCursor != null && userCursor.getCount() >= 1)) {
                    final String chatId = chatCursor.getString(chatCursor.getColumnIndex("chat_id"));
                    final String userName;
                    final Boolean isMultichat = chatCursor.getInt(chatCursor.getColumnIndex("is_multichat")) != 0;
                    if (isMultichat) {
                        // A multichat has no single peer, so an empty name is sent.
                        userName = "";
                    } else {
                        userName = userCursor.getString(userCursor.getColumnIndex("name"));
                    }
                    // The action name depends on whether the chat is a multichat. Receivers tell
                    // chats apart by the chat id extra.
                    final Intent intent = new Intent(isMultichat ? "com.syvetia.gomel.andy.chat.util.I_AM_TYPING_MULTICHAT" : "com.syvetia.gomel.andy.chat.util.I_AM_TYPING");
                    intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID", chatId);
                    intent.putExtra("com.syvetia.gomel.andy.chat.util.USER_NAME", userName);
                    if (!s.toString().equals("")) {

                        // Worked case: the first keystroke finds no timer, broadcasts true and
                        // schedules a 20-second stop. A keystroke 5 s later cancels that timer
                        // without broadcasting and schedules a new one. So "stopped" goes out 20 s
                        // after the last keystroke.
                        ScheduledFuture<?> timer = timers.get(chatId);
                        if (timer != null) {
                            timer.cancel(true);
                        } else {
                            intent.putExtra("com.syvetia.gomel.andy.chat.util.IS_TYPING", true);
                            LocalBroadcastManager.getInstance(ChatFragment.this.getActivity()).sendBroadcast(intent);
                        }

                        timers.put(chatId,
                                scheduledExecutorService.schedule(new Runnable() {
                                    // This runs on an executor thread, not the UI thread, also
                                    // after the view is gone. It reuses the same intent,
                                    // overwriting IS_TYPING with false, and then drops the timer
                                    // entry so that the next keystroke again broadcasts true.
                                    public void run() {
                                        intent.putExtra("com.syvetia.gomel.andy.chat.util.IS_TYPING", false);
                                        LocalBroadcastManager.getInstance(message.getContext()).sendBroadcast(intent);
                                        timers.remove(chatId);
                                    }
                                }, 20, TimeUnit.SECONDS));


                    } else {
                        // Clearing the field reports "not typing" at once and cancels the timer.
                        // Removing the entry means the next non-empty text is treated as a fresh
                        // start and broadcasts IS_TYPING true again.
                        ScheduledFuture<?> timer = timers.remove(chatId);
                        if (timer != null) {
                            timer.cancel(true);
                        }
                        intent.putExtra("com.syvetia.gomel.andy.chat.util.IS_TYPING", false);
                        LocalBroadcastManager.getInstance(ChatFragment.this.getActivity()).sendBroadcast(intent);
                    }

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Showing the keyboard closes the emoticon grid and resets its button icon, so the two
        // never cover the screen together.
        final SoftKeyboardHandledLinearLayout mainView = (SoftKeyboardHandledLinearLayout) view.findViewById(R.id.chat_layout);
        mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
            @Override
            public void onSoftKeyboardShow() {
                emotionsBtn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.smile));
                ((GridView) ChatFragment.this.view.findViewById(R.id.emoticons)).setVisibility(View.GONE);

            }
        });


        // Toggles the emoticon grid. Opening it hides the keyboard first when an EditText has
        // focus, and swaps the icon to the close image.
        emotionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final GridView emoticons = (GridView) ChatFragment.this.view.findViewById(R.id.emoticons);
                if (emoticons.getVisibility() == View.VISIBLE) {
                    emotionsBtn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.smile));
                    emoticons.setVisibility(View.GONE);
                } else {
                    if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(message.getWindowToken(), 0);

                    }
                    emotionsBtn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.smile_close));
                    // A new adapter and item listener are set each time the grid opens.
                    final EmoticonAdapter adapter = new EmoticonAdapter(getActivity());
                    emoticons.setAdapter(adapter);
                    emoticons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // The emoticon's regex quote markers are turned into spaces, so a
                            // pattern "\QX\E" inserts " X ". If the image has no pattern, nothing
                            // is inserted and the grid stays open.
                            Integer img = adapter.getItem(position);
                            Pattern pattent = Emoticon.getPattern(img);
                            String smile;
                            if (pattent != null) {
                                smile = pattent.pattern().replace("\\Q", " ");
                                smile = smile.replace("\\E", " ");
                                emoticons.setVisibility(View.GONE);
                                // The caret target is computed before the insert. With the caret
                                // at 4 and a 4-character emoticon, it lands at 8, just after the
                                // inserted text.
                                int messagePosition = message.getSelectionStart() + smile.length();
                                // Replacing the text fires the typing watcher like any other edit.
                                message.setText(message.getText().insert(message.getSelectionStart(), smile));
                                message.setSelection(messagePosition);
                                emotionsBtn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.smile));
                            }
                        }

                    });

                    emoticons.setVisibility(View.VISIBLE);

                }
            }
        });

        onViewStateRestored(savedInstanceState);
    }

    /**
     * Fills the title from the chat row. In single-pane mode it also shows the peer's status icon
     * and status message, or the multichat picture, then refreshes the send button. For a
     * one-to-one chat it needs userCursor loaded, which is why onLoadFinished calls it only after
     * the user loader delivers.
     */
    public void openChat() {
        Log.d(TAG, "Open chat");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String chatName = chatCursor.getString(chatCursor.getColumnIndex("chat_name"));
                title.setText(chatName);
                if (titleView != null) {
                    Boolean isMultichat = chatCursor.getInt(chatCursor.getColumnIndex("is_multichat")) != 0;
                    if (!isMultichat) {
                        UserIconHelper.setStatusIcon(titleView, getContext(), userCursor);
                        String message = userCursor.getString(userCursor.getColumnIndex("message"));

                        if (!TextUtils.isEmpty(message)) {
                            subtitle.setText(message);
                            // The subtitle and the typing status share the space under the title,
                            // so the subtitle shows only while the typing status is hidden.
                            subtitle.setVisibility(typingStatus.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        } else {
                            subtitle.setVisibility(View.GONE);
                            subtitle.setText(null);
                        }
                    } else {
                        titleView.findViewById(R.id.status_icon).setVisibility(View.GONE);
                        ((ImageView) titleView.findViewById(R.id.photo)).setImageResource(R.drawable.multichat);
                        titleView.findViewById(R.id.photo).setBackgroundResource(R.drawable.photo_background_offline);
                        subtitle.setVisibility(View.GONE);
                    }

                    title.setText(chatName);

                }
                updateStatusIcon();
            }

        });

    }

    /**
     * Zero typing users hides the label, one shows the singular string and two or more the plural
     * one. In single-pane mode the subtitle is hidden while anyone types and comes back only if it
     * holds text.
     */
    public void updateTypingStatus() {
        if (typingUserCursor.getCount() > 0) {
            typingStatus.setVisibility(View.VISIBLE);
            if (typingUserCursor.getCount() == 1) {
                typingStatus.setText(getResources().getString(R.string.is_typing));
            } else {
                typingStatus.setText(getResources().getString(R.string.are_typing));
            }
            if (titleView != null) {
                typingStatus.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.GONE);
            }
        } else {
            typingStatus.setVisibility(View.GONE);
            if (titleView != null) {
                typingStatus.setVisibility(View.GONE);
                subtitle.setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * A multichat always enables the send button and shows the group icon. For a one-to-one chat,
     * status 0, or no user row at all, disables sending. The status icon view is optional in the
     * layout, hence the null checks.
     */
    public void updateStatusIcon() {

        final ImageButton sendBtn = (ImageButton) view.findViewById(R.id.send_btn);
        ImageView statusIcon = (ImageView) view.findViewById(R.id.chat_status_icon);
        boolean multichat = (chatCursor.getInt(chatCursor.getColumnIndex("is_multichat")) != 0);

        if (multichat) {

            Bitmap bitmap = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.stat_group);
            sendBtn.setEnabled(true);
            if (statusIcon != null) {
                statusIcon.setImageBitmap(bitmap);
            }

        } else {
            // 0 is the offline status
            int statusType = userCursor.getCount() > 0 ? userCursor.getInt(userCursor.getColumnIndex("status")) : 0;
            if (statusType == 0) {
                sendBtn.setEnabled(false);
            } else {
                sendBtn.setEnabled(true);
            }
            if (statusIcon != null) {
                try {
                    statusIcon.setImageResource(IconUtil.getStatusResourceId(statusType));
                } catch (CursorIndexOutOfBoundsException e) {
                }
            }
        }
    }

    /**
     * Saves the draft to the provider while the chat row is still loaded, and closes the keyboard.
     */
    @Override
    public void onPause() {
        Log.i(TAG, "pause");
        super.onPause();
        saveUnsentMessage();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText message = (EditText) view.findViewById(R.id.message);
        imm.hideSoftInputFromWindow(message.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "resume");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The typing timers already set still run, then the pool's threads end.
        scheduledExecutorService.shutdown();
    }

    /**
     * Puts the stored draft back into the message field, focuses it and moves the caret to the
     * end. Setting the text runs the typing watcher, so a non-empty draft can broadcast a typing
     * state.
     */
    private void readUnsentMessage() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatCursor.moveToFirst();
                EditText message = (EditText) view.findViewById(R.id.message);
                message.setText(chatCursor.getString(chatCursor.getColumnIndex("unsent_message")));
                message.requestFocus();
                message.setSelection(message.getText().length());
            }
        });
    }

    /**
     * Stores the field's current text as the chat's draft, keyed by chat id. It is skipped when no
     * chat row has loaded. After a send it stores the emptied field, which clears the draft.
     */
    private void saveUnsentMessage() {
        EditText message = (EditText) view.findViewById(R.id.message);
        if (chatCursor != null && chatCursor.getCount() > 0) {
            chatCursor.moveToFirst();
            ContentProviderHelper.updateChatUnsentMessage(chatCursor.getString(chatCursor.getColumnIndex("chat_id")), message.getText().toString(), getActivity());
        }

    }

    /**
     * Sends the typed text. For a one-to-one chat, peer status 0 (offline) and 128 (do not
     * disturb) each show a dialog and return without sending. Every other status, and every
     * multichat, stores the message as outgoing and then empties the field and the saved draft.
     */
    public void onClick(View btn) {

        if (chatCursor.moveToFirst()) {

            final EditText messageEdit = (EditText) view.findViewById(R.id.message);
            String text = messageEdit.getText().toString();

            String chatId = chatCursor.getString(chatCursor.getColumnIndex("chat_id"));


            boolean isMultichat = chatCursor.getInt(chatCursor.getColumnIndex("is_multichat")) != 0;
            if (!isMultichat) {
                // The status is read as a Short and unboxed for the switch.
                Short statusType = userCursor.getShort(userCursor.getColumnIndex("status"));
                String userName = userCursor.getString(userCursor.getColumnIndex("name"));
                String message;
                switch (statusType) {
                    // user is offline
                    case 0:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
                        message = getString(R.string.IS_OFFLINE, userName);
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // ok, do nothing
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;


                    // user is in "do not disturb" mode
                    case 128:
                        builder = new AlertDialog.Builder(getActivity());
                        message = getString(R.string.NOT_DISTURB_MODE, userName);
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // ok, do nothing
                                        dialog.cancel();
                                    }
                                });
                        alert = builder.create();
                        alert.show();
                        return;

                }

            }

            // The message goes to the content provider as an outgoing row with the author "Me" for
            // this chat id.
            ContentProviderHelper.addOutgoingMessage("Me", chatId, text, AndyContract.MessageType.OUTGOING_MESSAGE, getActivity());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageEdit.setText("");
                    saveUnsentMessage();
                }
            });

        }

    }

    /**
     * The chat query needs no arguments. The other three need the chat id, so they can be built
     * only after the chat loader has delivered a row. With no chat row this returns null and logs
     * an error.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cl = null;
        if (id == CHAT_LOADER_ID) {
            cl = new CursorLoader(getActivity(), AndyContract.Chats.CONTENT_ACTIVE_CHAT_URI, CHAT_PROJECTION, null,

                    null, null);
        } else {
            if (chatCursor == null || chatCursor.getCount() < 1) {
                Log.e(TAG, "Chat loading problem");
            } else {
                if (chatCursor.getCount() > 1) {
                    Log.e(TAG, "Load more then one chat");
                }
                // Reads from the current row, which onLoadFinished left on the first row. A second
                // chat row is logged and ignored.
                String chatId = chatCursor.getString(chatCursor.getColumnIndex("chat_id"));

                if (id == USER_LOADER_ID) {
                    cl = new CursorLoader(getActivity(), AndyContract.Chats.buildUsersDirUri(chatId), USER_PROJECTION,

                            null, null, null);
                } else if (id == MESSAGE_LOADER_ID) {
                    cl = new CursorLoader(getActivity(), AndyContract.Messages.buildMessagesDirUri(page * PAGE_SIZE), MESSAGES_PROJECTION,

                            "chat_id=?", new String[]{chatId}, null);
                } else if (id == TYPING_USER_LOADER_ID) {
                    cl = new CursorLoader(getActivity(), AndyContract.Chats.buildTypingUsersDirUri(chatId), TYPING_USER_PROJECTION,

                            null, null, null);
                }
            }
        }
        return cl;
    }

    /**
     * Dispatches by loader id. The chat result starts the dependent loaders, the user result opens
     * the chat, the messages result feeds the list and stops the refresh spinner, and the typing
     * result updates the indicator.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        if (id == CHAT_LOADER_ID) {
            chatCursor = cursor;
            // The cursor is moved to the first row once here. Methods that read chatCursor later
            // rely on this position.
            chatCursor.moveToFirst();
            // An empty chat cursor starts no other loader and leaves the screen as it is.
            if (chatCursor.getCount() >= 1) {

                Loader<Cursor> messagesLoader = getLoaderManager().getLoader(MESSAGE_LOADER_ID);
                if (messagesLoader != null && !messagesLoader.isReset()) {
                    getLoaderManager().restartLoader(MESSAGE_LOADER_ID, null, ChatFragment.this);
                } else {
                    getLoaderManager().initLoader(MESSAGE_LOADER_ID, null, ChatFragment.this);
                }
                boolean isMultichat = chatCursor.getInt(chatCursor.getColumnIndex("is_multichat")) != 0;
                mAdapter.setMultichat(isMultichat);

                // The draft is restored on every chat load, including reloads caused by provider
                // changes.
                readUnsentMessage();
                Loader<Cursor> typingUserLoader = getLoaderManager().getLoader(TYPING_USER_LOADER_ID);
                if (typingUserLoader != null && !typingUserLoader.isReset()) {
                    getLoaderManager().restartLoader(TYPING_USER_LOADER_ID, null, ChatFragment.this);
                } else {
                    getLoaderManager().initLoader(TYPING_USER_LOADER_ID, null, ChatFragment.this);
                }
                // A one-to-one chat waits for the user row before openChat, because openChat reads
                // userCursor. A multichat opens at once and hides file sending.
                if (!isMultichat) {
                    Loader<Cursor> userLoader = getLoaderManager().getLoader(USER_LOADER_ID);
                    if (userLoader != null && !userLoader.isReset()) {
                        getLoaderManager().restartLoader(USER_LOADER_ID, null, ChatFragment.this);
                    } else {
                        getLoaderManager().initLoader(USER_LOADER_ID, null, ChatFragment.this);
                    }

                } else {
                    openChat();
                    // File sending is hidden for multichats. The menu may not be created yet, in
                    // which case onCreateOptionsMenu hides it.
                    if (optionsMenu != null) {
                        MenuItem item = optionsMenu.findItem(R.id.menu_send_file);
                        item.setVisible(false);
                    }
                }
            }
        } else if (id == USER_LOADER_ID) {
            userCursor = cursor;
            userCursor.moveToFirst();
            openChat();
        } else if (id == MESSAGE_LOADER_ID) {
            // The loader owns its cursors, so the old one is swapped out without closing it.
            mAdapter.swapCursor(cursor);
            if (savedPossition != null) {
                // savedPossition is cleared only after the list has taken in the new data.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        savedPossition = null;
                    }
                });
            }
            mSwipeRefreshLayout.setRefreshing(false);
        } else if (id == TYPING_USER_LOADER_ID) {
            typingUserCursor = cursor;
            typingUserCursor.moveToFirst();
            updateTypingStatus();
        }

    }

    /**
     * The loader is about to close its cursor, so references to it are dropped. The message
     * adapter is detached from its cursor so it stops reading it.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        if (id == MESSAGE_LOADER_ID) {
            try {
                if (mAdapter.getCursor() != null) {
                    mAdapter.changeCursor(null);
                }
            } catch (NullPointerException e) {
                Log.w("TAG", "Adapter expired, try again on the next query: " + e.getMessage());
            }
        } else if (id == USER_LOADER_ID) {
            if (userCursor != null) {
                userCursor = null;
            }
        } else if (id == CHAT_LOADER_ID) {
            if (chatCursor != null) {
                chatCursor = null;
            }
        } else if (id == TYPING_USER_LOADER_ID) {
            if (typingUserCursor != null) {
                typingUserCursor = null;
            }
        }

    }

    /**
     * A copy item is added only below Honeycomb and only for the message list. On newer versions
     * this menu gets no item from here.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (view.getId() == android.R.id.list)) {
            menu.add(UNIQUE_FRAGMENT_GROUP_ID, CONTEXT_MENU_COPY, 0, R.string.chat_context_menu_copy);
        }

    }

    /**
     * Copies the text of the long-pressed message to the clipboard. It returns false only when the
     * adapter gives no row, and true for every other item, including ones outside this group.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (item.getItemId() == CONTEXT_MENU_COPY) {
                Cursor cursor = null;
                try {
                    cursor = (Cursor) mAdapter.getItem(info.position);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Error while copy message to clipboard");
                }
                if (cursor == null) {
                    return false;
                }
                String text = cursor.getString(cursor.getColumnIndex("text"));
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);

            }
        }
        return true;
    }

    /**
     * Records an outgoing file transfer in state INITIATED for this chat, addressed to the peer's
     * name, and returns what the helper returns. It reads userCursor, so a user row must be
     * loaded.
     */
    public String addOutgoingFileTransfer(final Uri fileUri) {
        final String chatId = chatCursor.getString(chatCursor.getColumnIndex("chat_id"));
        final String userName = userCursor.getString(userCursor.getColumnIndex("name"));
        return ContentProviderHelper.addOutgoingFileTransferInfo(getActivity(), chatId, userName, fileUri, AndyContract.FileTransferStatus.INITIATED);
    }

    /**
     * Saves page so that a recreated fragment asks for the same number of messages.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(PAGE_KEY, page);
    }

    /**
     * Restores page when the key is present and otherwise keeps the current value.
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(PAGE_KEY)) {
            this.page = savedInstanceState.getInt(PAGE_KEY, 1);
        }
    }


    /**
     * Close chat closes the chat in the provider and refreshes notifications and widgets. In
     * single-pane mode it also finishes the activity, while two-pane mode keeps the activity on
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_send_file:

                Log.d(TAG, "SEND FILE menu item selected");
                onSendFileClick();
                return true;

            case R.id.menu_invite:

                startActivity(new Intent(getActivity(), InviteActivity.class));

                return true;
            case R.id.close_chat:
                ContentProviderHelper.closeChat(getActivity());
                ((AndyApplication) getActivity().getApplication()).updateNotificationAndWidgets();
                if (!((AndyApplication) getActivity().getApplication()).isTwoPane()) {
                    getActivity().finish();
                }
                return true;
            default:
                // If we got here, the user's action was not recognized.
                return false;

        }
    }

    /**
     * Opens a picker for any openable file, using the document picker on KitKat and later and the
     * content getter before that. The choice returns to onActivityResult under the matching
     * request code.
     */
    public void onSendFileClick() {
        Intent intent;

        // The Storage Access Framework is only supported on KitKat or newer
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {

            // fallback for versions before KitKat
            intent = new Intent(Intent.ACTION_GET_CONTENT);

        } else {

            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        Log.d(TAG, "Starting system activity for result...");
        startActivityForResult(Intent.createChooser(intent, "Choose a File to Send"), Constant.CHOOSE_FILE_TO_SEND_RESULT_CODE);
    }

    /**
     * Queues the action, then asks for the permission. When a rationale is due, both steps wait
     * until the user taps OK on an indefinite snackbar.
     */
    private void requestStoragePermission(final Runnable runnable) {
        Log.i(TAG, "Storage permission has NOT been granted. Requesting permission.");

        // Provide an additional rationale to the user if the permission was not granted
        // and the user would benefit from additional context for the use of the permission.
        // Display a SnackBar with a button to request the missing permission.
        if (shouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            Snackbar.make(view, R.string.permission_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            synchronized (pendingActions) {
                                pendingActions.add(runnable);
                            }
                            ChatFragment.this.requestPermissions(
                                    PERMISSIONS_STORAGE,
                                    REQUEST_EXTERNAL_STORAGE);
                        }
                    })
                    .show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            synchronized (pendingActions) {
                pendingActions.add(runnable);
            }
            requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }

    }


    /**
     * On a grant, every queued action runs under the lock and the queue is emptied. On a denial
     * the queue is emptied without running anything. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // Storage permission has been granted, run the pending actions
                Log.i(TAG, "Storage permission has now been granted.");
                Snackbar.make(view, R.string.permision_available_storage,
                        Snackbar.LENGTH_SHORT).show();
                synchronized (pendingActions) {
                    for (Runnable runnable : pendingActions) {
                        runnable.run();
                    }
                    pendingActions.clear();
                }

            } else {
                Log.i(TAG, "Storage permission was NOT granted.");
                Snackbar.make(view, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
                synchronized (pendingActions) {
                    pendingActions.clear();
                }

            }

        } else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * On a picked file, grants read access on its URI to the package named in the call. It then
     * opens and closes a stream on it, logging any IOException and carrying on, and records the
     * outgoing transfer. A cancelled pick does nothing.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult");

        switch (requestCode) {
            case Constant.CHOOSE_FILE_TO_SEND_RESULT_CODE:

                Log.d(TAG, "got correct result code");
                if (resultCode == Activity.RESULT_OK) {

                    Uri fileUri = data.getData();
                    Log.d(TAG, "File Uri: " + fileUri.toString());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The read grant is added to whatever flags the picker returned.
                        final int takeFlags = data.getFlags()
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION;
                        getActivity().grantUriPermission("com.syvetia.gomel.andy.chat.service", fileUri, takeFlags);

                    }


                    try {
                        FileInputStream in = (FileInputStream) getActivity().getContentResolver().openInputStream(Uri.parse(fileUri.toString()));
                        Log.d(TAG, "OPENED FILEINPUTSTREAM WITH NO ISSUE");
                        if (in != null) {
                            in.close();
                        }

                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    Log.i(TAG, "Attempting to add new chat message");
                    addOutgoingFileTransfer(fileUri);

                }

                break;

        }
    }
}

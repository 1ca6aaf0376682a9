/*
 * Bridges the instant-messaging toolkit and the app's content provider in both directions.
 * Incoming IMs are kept in the ims map, keyed by partner id, and their text and typing data are
 * written to the provider and announced by local broadcast. Outgoing texts start as provider rows
 * marked SEND; MessagesContentObserver picks them up and passes them to sendMessage, which sends
 * at once on an open IM or queues the text until imOpened flushes it. Most listener callbacks hand
 * their work to stService.execute, and the ims and queue maps are locked on themselves wherever
 * they are iterated or changed.
 */
package com.syvetia.gomel.andy.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.Message;
import com.syvetia.gomel.andy.chat.domain.User;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.TimestampHelper;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener2;
import com.pelrara.sametime.im.ImServiceListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The class which uses Lotus SDK to receive/send messages, open/close chats
 */
public class IMSTService implements ImServiceListener, ImListener2 {

    private static final String TAG = IMSTService.class.getSimpleName();

    /**
     * These are the columns of the joined messages view. readAndSend reads type, is_multichat,
     * time, text, chat_id, user_id, name and _id, so those must stay in this projection.
     */
    private static final String[] CHAT_MESSAGE_USER_PROJECTION = {
            "author_user_name",
            "_id",
            "text",
            "time",
            "type",
            "user_id",
            "name",
            "chat_id",
            "is_multichat",
            "users_count"
    };

    private final STService stService;

    private final MessagesContentObserver messagesContentObserver;
    private final ChatsClosedContentObserver chatsClosedContentObserver;
    private final ChatClosedContentObserver chatClosedContentObserver;
    /**
     * Relays the UI's I_AM_TYPING broadcasts, carrying the typing flag, chat id and user name, to
     * setTypingStatus. It is registered with the local broadcast manager in the constructor.
     */
    final BroadcastReceiver typingReceiver;

    /**
     * Holds texts waiting for each partner id until that partner's IM opens. sendMessage fills it,
     * imOpened sends and removes the texts, and openImFailed removes them without sending.
     */
    private final Map<String, List<String>> queue = new HashMap<String, List<String>>();

    /**
     * Looked up by partner id, and in setTypingStatus and closeIMs by the id of a one-to-one chat,
     * so those two ids are taken to be the same string.
     */
    final Map<String, Im> ims = new HashMap<String, Im>();

    public IMSTService(final STService stService) {

        this.stService = stService;

        this.chatsClosedContentObserver = new ChatsClosedContentObserver(stService.getHandler());
        this.chatClosedContentObserver = new ChatClosedContentObserver(stService.getHandler());
        this.messagesContentObserver = new MessagesContentObserver(stService.getHandler());

        LocalBroadcastManager.getInstance(stService).registerReceiver(typingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                setTypingStatus(
                        intent.getBooleanExtra("com.syvetia.gomel.andy.chat.util.IS_TYPING", false),
                        intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID"),
                        intent.getStringExtra("com.syvetia.gomel.andy.chat.util.USER_NAME"));
            }
        }, new IntentFilter("com.syvetia.gomel.andy.chat.util.I_AM_TYPING"));

    }

    @Override
    public void imReceived(final ImEvent event) {

        // Listened to at once, on the toolkit's event thread, so that no text the IM brings
        // before the task below runs is lost.
        event.getIm().addImListener(this);

        // Registration runs later on the service's executor, so a second imReceived for the same
        // partner can arrive before the first is stored; the containsKey check under the ims lock
        // keeps only one Im per partner.
        stService.execute(new Runnable() {

            @Override
            public void run() {

                Log.i(TAG, "im received");

                Im im = event.getIm();

                synchronized (ims) {
                    // Only the first IM from a partner is registered.
                    if (!ims.containsKey(im.getPartner().getId().getId())) {
                        ContactSTService.getUserInfo(im.getPartner());

                        ims.put(im.getPartner().getId().getId(), im);
                    }
                }
            }
        });
    }

    @Override
    public void imOpened(final ImEvent event) {

        stService.execute(new Runnable() {

            @Override
            public void run() {

                Log.i(TAG, "The IM session with " + event.getIm().getPartner().getName() + " has been successfully opened.");

                // Sends every queued text for this partner in order and removes each one as it
                // goes, leaving an empty list under the key. Both queueing and flushing lock on
                // queue, so a text added by sendMessage is never half-way through being added
                // during a flush.
                synchronized (queue) {
                    if (queue.containsKey(event.getIm().getPartner().getId().getId())) {

                        Iterator<String> qIterator = queue.get(event.getIm().getPartner().getId().getId()).iterator();

                        while (qIterator.hasNext()) {

                            String msg = qIterator.next();

                            Log.d(TAG, "Send a queued message (" + msg + ") to " + event.getIm().getPartner().getName());

                            event.getIm().sendText(true, msg);

                            qIterator.remove();
                        }
                    }
                }

            }
        });
    }

    @Override
    public void openImFailed(final ImEvent event) {

        stService.execute(new Runnable() {

            @Override
            public void run() {

                // The two codes with their own log text are only logged differently; every failure
                // then reaches the same discard of queued texts below.
                switch (event.getReason()) {

                    case 0x80000006:
                        Log.w(TAG, "openImFailed. The user is non-existent. " + "Return Code = " + String.format("%x", event.getReason()));
                        break;

                    case 0x80002001:
                        Log.w(TAG, "openImFailed. The user is in do not disturb mode. " + "Return Code = " + String.format("%x", event.getReason()));
                        break;

                    default:
                        Log.w(TAG, "openImFailed. " + "Return Code = " + String.format("%x", event.getReason()));
                }

                Log.w(TAG, "Unable to open IM: " + event.getIm());

                // Dropping the texts is final on this side. MessagesContentObserver already marked
                // their provider rows NONE when it handed them to sendMessage, so it will not pick
                // them up again.
                synchronized (queue) {
                    if (queue.containsKey(event.getIm().getPartner().getId().getId())) {

                        Iterator<String> qIterator = queue.get(event.getIm().getPartner().getId().getId()).iterator();

                        while (qIterator.hasNext()) {

                            String msg = qIterator.next();

                            Log.d(TAG, "Discard a queued message: " + msg);

                            qIterator.remove();
                        }
                    }
                }

            }
        });
    }

    @Override
    public void imClosed(final ImEvent event) {

        stService.execute(new Runnable() {

            @Override
            public void run() {

                Log.i(TAG, "The IM session was closed by " + event.getIm().getPartner().getName());

                // The listener is removed before the map entry, so this class no longer handles
                // later events of the closed IM.
                event.getIm().removeImListener(IMSTService.this);

                synchronized (ims) {
                    ims.remove(event.getIm().getPartner().getId().getId());
                }

                // When the last IM is gone, threads waiting on stService.lock are woken. The size
                // check runs after the ims lock has been released.
                if (ims.size() == 0) {
                    synchronized (stService.lock) {
                        try {
                            stService.lock.notifyAll();
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void textReceived(final ImEvent event) {

        stService.execute(new Runnable() {

            @Override
            public void run() {

                Log.v(TAG, event.getIm().getPartner().getName() + " says: " + event.getText());

                // The sender's presence is resolved through the status service, and the sender is
                // then copied into a second User that also carries the alert flag. That copy is
                // the one written as the user row.
                User sender = new User(event.getIm().getPartner());

                stService.getStatusService().resolveStatus(sender);
                User user = new User(sender);

                // The receive time comes from the device clock in milliseconds since the epoch;
                // the same value goes into the provider row and into the broadcast's date extra.
                long date = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();

                user.setAlert(stService.getAlertService().hasAlerts(user));

                ContentProviderHelper.addUser(user, stService);
                ContentProviderHelper.addChat(sender.getId().getId(), sender.getSimpleName(), stService);
                ContentProviderHelper.addIncomingMessage(
                        sender.getSimpleName(),
                        sender.getId().getId(), event.getText(), AndyContract.MessageType.INCOMING_MESSAGE, date, stService);

                Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.NEW_MESSAGE");
                // The chat id of a one-to-one chat is the sender's user id, the same key passed to
                // addChat above.
                intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID", sender.getId().getId());
                intent.putExtra("text", event.getText());
                intent.putExtra("date", date);

                LocalBroadcastManager.getInstance(stService).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void dataReceived(ImEvent event) {

        Log.i(TAG, "Data received");

        // data type 1 is the typing notification; sub type 0 means typing started
        if (event.getDataType() == 1) {
            // Any sub type other than 0 clears the typing mark. dataReceived does not use the
            // executor, so these provider writes run on the toolkit's callback thread.
            if (event.getDataSubType() == 0) {
                ContentProviderHelper.addTypingUser(
                        event.getIm().getPartner().getId().getId(),
                        event.getIm().getPartner().getId().getId(), stService);
            } else {
                ContentProviderHelper.removeTypingUser(
                        event.getIm().getPartner().getId().getId(),
                        event.getIm().getPartner().getId().getId(), stService);
            }
        }

    }

    @Override
    public void sendDataFailed(ImEvent event) {
        Log.w(TAG, "Unable to send data to " + event.getIm().getPartner().getName());
    }

    @Override
    public void sendTextFailed(ImEvent event) {
        Log.w(TAG, "Message " + event.getText() + " failed to be delivered to " + event.getIm().getPartner().getName());
    }

    /**
     * Each user's close is a separate executor task, and a user with no Im in the map is skipped.
     * The map entry is not removed here; imClosed removes it.
     */
    private void closeIMs(final STUser... users) {

        for (final STUser user : users) {

            stService.execute(new Runnable() {

                @Override
                public void run() {
                    synchronized (ims) {

                        String key = user.getId().getId();

                        if (ims.containsKey(key) && ims.get(key) != null) {
                            ims.get(key).close(0);
                        }
                    }
                }
            });
        }
    }

    public void closeAllIMs() {

        stService.execute(new Runnable() {

            @Override
            public void run() {

                synchronized (ims) {

                    // Closes every IM but leaves the map as it is. Entries are removed by imClosed
                    // tasks, which take the ims lock and so can run only after this loop releases
                    // it.
                    for (Map.Entry<String, Im> entry : ims.entrySet()) {

                        Im im = ims.get(entry.getKey());

                        im.close(0);
                    }
                }
            }
        });
    }

    /**
     * Returns the tracked Im whose partner equals the user, or creates one with all encryption
     * levels and attaches this service's listener. A new Im is not opened here; sendMessage opens
     * it. The search compares values with STUser equality rather than looking up a key, and if
     * several match, the last one seen wins.
     */
    private Im getIm(STUser user) {

        Im im = null;

        synchronized (ims) {

            for (Map.Entry<String, Im> pairs : ims.entrySet()) {
                if (pairs.getValue().getPartner().equals(user)) {
                    im = pairs.getValue();
                }
            }

            if (im == null) {

                im = stService.getImService().createIm(user, EncLevel.ENC_LEVEL_ALL, 1);
                im.addImListener(stService.getImSTService());

                // A created Im is stored only when its partner id is non-null; one without an id
                // is returned but never tracked.
                if (im.getPartner().getId().getId() != null) {
                    ims.put(im.getPartner().getId().getId(), im);
                }
            }

            return im;
        }

    }

    /**
     * Typing state is sent only over an Im that is already tracked and open, so typing never
     * creates or opens an IM. The chat id is used directly as the ims key.
     */
    private void setTypingStatus(final boolean amTyping, final String chatId, final String userName) {

        stService.execute(new Runnable() {

            @Override
            public void run() {

                Im im = ims.get(chatId);

                if (im != null && im.isOpen()) {
                    Log.d(TAG, "A communication channel with " + userName + " is opened. ");
                    // typing notification: sub type 0 - started, 1 - stopped
                    im.sendData(true, 1, amTyping ? 0 : 1, null);
                }

            }
        });
    }

    private void sendMessage(final STUser user, final Message message) {

        stService.execute(new Runnable() {

            @Override
            public void run() {

                Im im = stService.getImSTService().getIm(user);

                // An open IM sends at once. Otherwise the text is appended to the partner's queue
                // before open() is called, so it is already in place when imOpened flushes the
                // queue.
                if (im.isOpen()) {

                    Log.i(TAG, "A communication channel with " + user.getName() + " is opened. The message is being sent.");

                    im.sendText(true, message.getText());
                }
                else {

                    Log.i(TAG, "A communication channel with " + user.getName() + " is not opened. The message has been queued.");

                    synchronized (queue) {

                        List<String> texts;

                        if (queue.containsKey(user.getId().getId())) {
                            texts = queue.get(user.getId().getId());
                        }
                        else {
                            texts = new ArrayList<String>();
                        }

                        texts.add(message.getText());
                        // The put is needed only for a newly created list, and simply re-stores an
                        // existing one.
                        queue.put(user.getId().getId(), texts);
                    }

                    im.open();
                }
            }
        });

    }

    public ChatsClosedContentObserver getChatsClosedContentObserver() {
        return chatsClosedContentObserver;
    }

    public ChatClosedContentObserver getChatClosedContentObserver() {
        return chatClosedContentObserver;
    }

    public MessagesContentObserver getMessagesContentObserver() {
        return messagesContentObserver;
    }

    /**
     * A class to observe changes of all chats records
     *
     */
    public class ChatsClosedContentObserver extends ContentObserver {

        public ChatsClosedContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * The one-argument form forwards with a null uri, so both callback forms share one body.
         */
        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "Chats IS_OPENED change < v16");
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // The uri and selfChange are ignored: any notification is handled as every chat having
            // been closed.
            Log.d(TAG, "Chats IS_OPENED change >= v16");

            // Выйти из всех конференций
            stService.getPlaceService().leaveAllMultiChats();
            // Закрыть все ИМы
            closeAllIMs();

        }
    }

    /**
     * A class to observe changes in chat record
     *
     */
    public class ChatClosedContentObserver extends ContentObserver {

        private final String[] CHATS_PROJECTION = {"chat_id", "is_multichat", "is_opened"};

        public ChatClosedContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * The one-argument form forwards with a null uri, so both callback forms share one body.
         */
        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "Chat IS_OPENED change < v16");
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            Log.d(TAG, "Chat IS_OPENED change >= v16");

            Cursor chatCursor = null;

            try {
                // The calling identity is cleared around the query, so the provider sees this
                // process rather than a binder caller, and it is restored even if the query
                // throws.
                final long id = Binder.clearCallingIdentity();

                try {
                    chatCursor = stService.getContentResolver().query(
                            AndyContract.Chats.CONTENT_ACTIVE_CHAT_URI, CHATS_PROJECTION, null, null, null);
                } finally {
                    Binder.restoreCallingIdentity(id);
                }

                // Move to first
                chatCursor.moveToFirst();

                // The cursor is moved before the count is checked. With zero rows the method
                // returns and the finally block still closes the cursor. Only the first
                // active-chat row is handled; any further rows are ignored.
                if (chatCursor.getCount() < 1) return;

                boolean isMultiChat = chatCursor.getInt(chatCursor.getColumnIndex("is_multichat")) > 0;
                boolean chatOpened = chatCursor.getInt(chatCursor.getColumnIndex("is_opened")) > 0;
                String chatId = chatCursor.getString(chatCursor.getColumnIndex("chat_id"));

                // update only if chat is not opened
                if (!chatOpened) {

                    if (isMultiChat) { // multi chat, выходим из конференции

                        stService.getPlaceService().leaveMultiChat(chatId);

                    } else {

                        // The one-to-one chat id is used as the partner's user id. The name and
                        // the other fields are left empty because closeIMs reads only the id.
                        STUser user = new STUser(new STId(chatId, ""), null, "");

                        // Закрыть СИМы
                        closeIMs(user);
                    }

                    // The chat is marked not active right away, even though closeIMs has only
                    // scheduled the close.
                    final long callingIdentity = Binder.clearCallingIdentity();

                    try {
                        ContentProviderHelper.updateChatAsNotActive(chatId, stService);
                    } finally {
                        Binder.restoreCallingIdentity(callingIdentity);
                    }
                }
            } finally {

                if (chatCursor != null)
                    chatCursor.close();
            }

        }
    }

    /**
     * A class to observe messages waiting to be sent
     *
     */
    public class MessagesContentObserver extends ContentObserver {

        public MessagesContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * This one-argument form holds the body, and the two-argument form below forwards to it.
         */
        @Override
        public void onChange(boolean selfChange) {

            Log.d(TAG, "New message onChange < v16");

            super.onChange(selfChange);

            Cursor messageCursor = null;

            try {
                final long id = Binder.clearCallingIdentity();

                try {
                    // Only rows whose action is SEND are selected, across all chats. Handled rows
                    // are set to NONE afterwards, so a repeated notification does not send them
                    // again.
                    messageCursor = stService.getContentResolver().query(
                            AndyContract.Messages.COMPLEX_CONTENT_URI, CHAT_MESSAGE_USER_PROJECTION,
                            "messages.action=?", new String[]{String.valueOf(AndyContract.MessageAction.SEND)}, null);

                } finally {
                    Binder.restoreCallingIdentity(id);
                }

                // The zero-row case is skipped here because the do-while in onChange(Cursor)
                // expects a current row.
                if (messageCursor.getCount() > 0) {
                    onChange(messageCursor);
                }
            } finally {
                if (messageCursor != null)
                    messageCursor.close();
            }

        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            Log.d(TAG, "New message onChange >= v16: " + uri);

            onChange(selfChange);
        }

        private void onChange(Cursor messageCursor) {

            Log.d(TAG, "New message onChange cursor.count: " + messageCursor.getCount());

            // Collects only the ids that readAndSend handed to a sender. Rows of any other type
            // stay marked SEND.
            List<String> ids = new ArrayList<String>();

            // Move to first
            messageCursor.moveToFirst();

            do {

                String id = readAndSend(messageCursor);

                if (id != null)
                    ids.add(id);

            } while (messageCursor.moveToNext());


            // set flag to NONE
            final long callingIdentity = Binder.clearCallingIdentity();

            try {
                // All collected ids are cleared in one update after the loop. If no row was
                // outgoing, the helper is still called, with an empty array.
                ContentProviderHelper.updateMessageActionAsNone(stService, ids.toArray(new String[ids.size()]));
            } finally {
                Binder.restoreCallingIdentity(callingIdentity);
            }
        }

        private String readAndSend(Cursor messageCursor) {

            // Only OUTGOING_MESSAGE rows are sent; for any other type the method returns null.
            if (messageCursor.getInt(messageCursor.getColumnIndex("type")) == AndyContract.MessageType.OUTGOING_MESSAGE) {

                boolean isMultiChat = messageCursor.getInt(messageCursor.getColumnIndex("is_multichat")) != 0;

                Message message;

                Date creationDate = null;
                try {
                    // If the stored time cannot be parsed, the error is logged and the message
                    // falls back to the current date.
                    creationDate = TimestampHelper.getDate(messageCursor.getString(messageCursor.getColumnIndex("time")));
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                message = new Message(null, messageCursor.getString(messageCursor.getColumnIndex("text")), creationDate != null ? creationDate : new Date());

                if (isMultiChat) {

                    // Multichat messages go to the place service by chat id. One-to-one messages
                    // go through sendMessage, which only schedules the send, so a returned id
                    // means the message was handed off, not delivered.
                    stService.getPlaceService().sendMessage(message, messageCursor.getString(messageCursor.getColumnIndex("chat_id")));

                    return messageCursor.getString(messageCursor.getColumnIndex("_id"));

                } else {

                    // The recipient is built from the joined user_id and name columns; the other
                    // STUser fields are left empty.
                    STUser user = new STUser(new STId(messageCursor.getString(messageCursor.getColumnIndex("user_id")), ""), messageCursor.getString(messageCursor.getColumnIndex("name")), "");

                    sendMessage(user, message);

                    return messageCursor.getString(messageCursor.getColumnIndex("_id"));
                }
            }

            return null;
        }
    }
}

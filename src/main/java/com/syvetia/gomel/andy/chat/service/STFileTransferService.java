/*
 * Ties the toolkit's file transfer to the messages provider through a status column that moves
 * each transfer forward. Outgoing rows in INITIATED are sent and moved to WAITING. Incoming offers
 * become new message and file-info rows, and an ACCEPTED or DECLINED status written by the UI
 * leads to the file being received or the offer refused. Three content observers find rows in the
 * status they watch, and toolkit callbacks then record progress and the end state. Provider work
 * and map access run as tasks on the service's executor, and the transfers map links message ids
 * to the live toolkit objects between those steps.
 */
package com.syvetia.gomel.andy.chat.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.data.AndyContract.FileTransferStatus;
import com.syvetia.gomel.andy.chat.domain.User;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.TimestampHelper;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.filetransfer.FileTransfer;
import com.pelrara.sametime.filetransfer.FileTransferEvent;
import com.pelrara.sametime.filetransfer.FileTransferService;
import com.pelrara.sametime.filetransfer.FileTransferServiceListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The class which uses the toolkit's file transfer to send the files added to a chat, to offer the
 * user the files that partners send, and to keep the status and progress of each in the provider
 */
public class STFileTransferService implements FileTransferServiceListener {

    private static final String TAG = STFileTransferService.class.getSimpleName();

    /**
     * Columns of the joined message and file-transfer view that send and accept read from each
     * row.
     */
    private static final String[] FILE_TRANSFER_PROJECTION = {
            "message_id",
            "file_uri",
            "file_name",
            "size",
            "chat_id",
            "name"
    };

    private final STService stService;

    /**
     * Each observer is bound to one message type and one status; the getters hand them out so they
     * can be registered on the provider.
     */
    private final FileTransferContentObserver receiveFileDeclinedContentObserver;
    private final FileTransferContentObserver receiveFileAcceptedContentObserver;
    private final FileTransferContentObserver sendFileContentObserver;

    private FileTransferService ftService;

    /**
     * Transfers offered or under way keyed by message id; used on the service's executor only.
     */
    private final Map<String, FileTransfer> transfers = new HashMap<String, FileTransfer>();

    public STFileTransferService(final STService stService) {

        this.stService = stService;

        // Each observer gets the service's handler, so onChange is delivered on that handler's
        // thread before its work moves to the executor.
        this.receiveFileDeclinedContentObserver = new FileTransferContentObserver(stService.getHandler(),
                AndyContract.MessageType.INCOMING_FILE_TRANSFER_MESSAGE, FileTransferStatus.DECLINED);
        this.receiveFileAcceptedContentObserver = new FileTransferContentObserver(stService.getHandler(),
                AndyContract.MessageType.INCOMING_FILE_TRANSFER_MESSAGE, FileTransferStatus.ACCEPTED);
        this.sendFileContentObserver = new FileTransferContentObserver(stService.getHandler(),
                AndyContract.MessageType.OUTGOING_FILE_TRANSFER_MESSAGE, FileTransferStatus.INITIATED);
    }

    public void initService(FileTransferService ftService) {
        this.ftService = ftService;
        // Until this runs, ftService is null and the observers skip all work, so rows stay in
        // their status until a later change after login.
        ftService.addFileTransferServiceListener(this);
    }

    public ContentObserver getReceiveFileDeclinedContentObserver() {
        return receiveFileDeclinedContentObserver;
    }

    public ContentObserver getReceiveFileAcceptedContentObserver() {
        return receiveFileAcceptedContentObserver;
    }

    public ContentObserver getSendFileContentObserver() {
        return sendFileContentObserver;
    }

    @Override
    public void fileTransferReceived(final FileTransferEvent event) {

        // The toolkit callback only queues the work; the user lookup, the provider writes and the
        // map update all run on the executor.
        stService.execute(new Runnable() {

            @Override
            public void run() {

                FileTransfer ft = event.getFileTransfer();

                Log.i(TAG, ft.getPartner().getName() + " offers the file " + ft.getFileName());

                User sender = new User(ft.getPartner());

                // Status and alert flag are filled in before addUser so the stored user row
                // carries them.
                stService.getStatusService().resolveStatus(sender);
                sender.setAlert(stService.getAlertService().hasAlerts(sender));

                ContentProviderHelper.addUser(sender, stService);
                // The chat is keyed by the sender's id, so the offer lands in the one-to-one chat
                // with that sender.
                ContentProviderHelper.addChat(sender.getId().getId(), sender.getSimpleName(), stService);

                // The file goes to the downloads folder under its own name, without any folder
                // the sender put in it.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        new File(ft.getFileName()).getName());

                ContentResolver resolver = stService.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("author_user_name", sender.getSimpleName());
                values.put("chat_id", sender.getId().getId());
                values.put("text", ft.getFileName());
                values.put("type", AndyContract.MessageType.INCOMING_FILE_TRANSFER_MESSAGE);
                values.put("time", TimestampHelper.getString(System.currentTimeMillis()));
                values.put("action", AndyContract.MessageAction.READ);
                // The message id is taken from the URI of the inserted row and keys both the
                // file-info row and the transfers map.
                String messageId = AndyContract.Messages.getMessageId(resolver.insert(AndyContract.Messages.CONTENT_URI, values));

                values = new ContentValues();
                values.put("message_id", messageId);
                // An incoming row starts in INITIATED; the send observer never picks it up because
                // it also filters on the outgoing message type.
                values.put("status", FileTransferStatus.INITIATED);
                values.put("file_uri", Uri.fromFile(file).toString());
                values.put("file_name", ft.getFileName());
                values.put("size", ft.getFileSize());
                resolver.insert(AndyContract.Messages.buildFileTransferInfoUri(messageId), values);
                // Chat lists query a separate URI, so they are told explicitly that this chat may
                // be new or changed.
                resolver.notifyChange(AndyContract.Chats.CONTENT_URI, null);

                // Without this entry, the user's later accept or decline finds no offer, and the
                // row ends as STOPPED or DECLINED_PROCESSED.
                transfers.put(messageId, ft);
            }
        });
    }

    @Override
    public void fileTransferProgress(FileTransferEvent event) {
        update(event, FileTransferStatus.IN_PROGRESS, false);
    }

    @Override
    public void fileTransferCompleted(FileTransferEvent event) {
        update(event, FileTransferStatus.COMPLETED, true);
    }

    @Override
    public void fileTransferDeclined(FileTransferEvent event) {
        update(event, FileTransferStatus.DECLINED, true);
    }

    @Override
    public void fileTransferFailed(FileTransferEvent event) {
        // The reason code is logged in hex; for example, 255 prints as ff.
        Log.w(TAG, "The transfer of " + event.getFileTransfer().getFileName() + " failed. Return Code = "
                + String.format("%x", event.getReason()));
        update(event, FileTransferStatus.STOPPED, true);
    }

    /**
     * Stores the status and progress that the event reports for its transfer; an ended transfer is
     * forgotten.
     */
    private void update(final FileTransferEvent event, final int status, final boolean ended) {

        stService.execute(new Runnable() {

            @Override
            public void run() {

                // The map is keyed by message id, so the transfer is found by scanning for the
                // same object by identity; an event whose transfer is not in the map changes
                // nothing.
                for (Map.Entry<String, FileTransfer> entry : transfers.entrySet()) {

                    if (entry.getValue() == event.getFileTransfer()) {

                        updateFileTransfer(entry.getKey(), status, event.getBytesTransferred());

                        if (ended) {
                            transfers.remove(entry.getKey());
                        }
                        // Returning right after the remove ends the iteration, so removing during
                        // the loop cannot raise ConcurrentModificationException.
                        return;
                    }
                }
            }
        });
    }

    private void updateFileTransfer(String messageId, int status, long progress) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("progress", progress);
        // Status and byte progress are written together, and the target is chosen only by the URI
        // built from the message id.
        stService.getContentResolver().update(AndyContract.Messages.buildFileTransferInfoUri(messageId), values, null, null);
    }

    /**
     * Sends an outgoing file to the partner of its chat.
     */
    private void send(Cursor cursor, String messageId) {

        try {
            InputStream in = stService.getContentResolver().openInputStream(
                    Uri.parse(cursor.getString(cursor.getColumnIndex("file_uri"))));

            // The chat of a one-to-one chat is keyed by the partner's id.
            STUser user = new STUser(new STId(cursor.getString(cursor.getColumnIndex("chat_id")), ""),
                    cursor.getString(cursor.getColumnIndex("name")), "");

            // The returned transfer is stored under the message id so later toolkit events can be
            // matched to this row.
            transfers.put(messageId, ftService.sendFile(user, cursor.getString(cursor.getColumnIndex("file_name")),
                    cursor.getLong(cursor.getColumnIndex("size")), in));

            // Moving the row out of INITIATED keeps the send observer, which selects only
            // INITIATED rows, from sending it again.
            updateFileTransfer(messageId, FileTransferStatus.WAITING, 0);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // A failure also takes the row out of INITIATED, so it is not retried on the next
            // change.
            updateFileTransfer(messageId, FileTransferStatus.STOPPED, 0);
        }
    }

    /**
     * Writes an incoming file that the user accepted to the file of its row.
     */
    private void accept(Cursor cursor, String messageId) {

        FileTransfer ft = transfers.get(messageId);

        // Offers are not kept across a restart of the service.
        if (ft == null) {
            Log.w(TAG, "No offer for the accepted file of message " + messageId);
            updateFileTransfer(messageId, FileTransferStatus.STOPPED, 0);
            return;
        }

        try {
            File file = new File(Uri.parse(cursor.getString(cursor.getColumnIndex("file_uri"))).getPath());
            // Creates the file's parent folders if missing, so opening the output stream does not
            // fail for a missing directory.
            file.getParentFile().mkdirs();
            ft.accept(new FileOutputStream(file));

            // STARTED takes the row out of ACCEPTED so the accept observer does not accept the
            // same offer twice; later progress comes from toolkit events.
            updateFileTransfer(messageId, FileTransferStatus.STARTED, 0);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // The offer is dropped and refused at the partner, and the row is marked STOPPED, so a
            // failed write is not retried.
            transfers.remove(messageId);
            ft.decline();
            updateFileTransfer(messageId, FileTransferStatus.STOPPED, 0);
        }
    }

    private void decline(String messageId) {

        FileTransfer ft = transfers.remove(messageId);

        if (ft != null) {
            ft.decline();
        }

        // The row is marked DECLINED_PROCESSED even when no offer is known, so it leaves DECLINED
        // and the decline observer ignores it afterwards.
        updateFileTransfer(messageId, FileTransferStatus.DECLINED_PROCESSED, 0);
    }

    /**
     * A class to observe the file transfers of a message type in a status, and to act on each:
     * outgoing files are sent, incoming ones accepted or declined
     */
    private class FileTransferContentObserver extends ContentObserver {

        private final int messageType;
        private final int status;

        FileTransferContentObserver(Handler handler, int messageType, int status) {
            super(handler);
            this.messageType = messageType;
            this.status = status;
        }

        @Override
        public void onChange(boolean selfChange) {

            // selfChange is ignored, and every notification triggers a full query of rows in the
            // watched status.
            Log.d(TAG, "File transfers of type " + messageType + " in status " + status + " onChange");

            stService.execute(new Runnable() {

                @Override
                public void run() {

                    // Files to send wait for a login.
                    if (ftService == null) {
                        return;
                    }

                    // Selects rows of this observer's message type whose file-info status equals
                    // the watched one; the columns are qualified because messages and
                    // file_transfer_info are joined.
                    Cursor cursor = stService.getContentResolver().query(AndyContract.Messages.MESSAGE_FILE_TRANSFER_URI,
                            FILE_TRANSFER_PROJECTION, "messages.type=? AND file_transfer_info.status=?",
                            new String[]{String.valueOf(messageType), String.valueOf(status)}, null);

                    try {
                        while (cursor.moveToNext()) {

                            String messageId = cursor.getString(cursor.getColumnIndex("message_id"));

                            // The status alone chooses the action, so an observer built with any
                            // other status would match no case and do nothing.
                            switch (status) {
                                case FileTransferStatus.INITIATED:
                                    send(cursor, messageId);
                                    break;
                                case FileTransferStatus.ACCEPTED:
                                    accept(cursor, messageId);
                                    break;
                                case FileTransferStatus.DECLINED:
                                    decline(messageId);
                                    break;
                            }
                        }
                    } finally {
                        // The cursor is closed in finally so a failure while handling one row does
                        // not leak it.
                        cursor.close();
                    }
                }
            });
        }
    }
}

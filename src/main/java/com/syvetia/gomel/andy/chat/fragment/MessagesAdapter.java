package com.syvetia.gomel.andy.chat.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetia.gomel.andy.chat.AndyApplication;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.Emoticon;
import com.syvetia.gomel.andy.chat.util.TimestampHelper;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class MessagesAdapter extends CursorAdapter {
    public static final int REQUEST_EXTERNAL_STORAGE = 10;
    private static final String TAG = MessagesAdapter.class.getSimpleName();

    /**
     * ANDing paint flags with this clears bit 0x8, which is Paint.UNDERLINE_TEXT_FLAG, so a
     * recycled view drops the underline a completed transfer added. It also clears the highest
     * bit.
     */
    static final int NO_UNDERLINE_MASK = 0x7FFFFFF7;

    private final FragmentActivity mActivity;
    private Callback callback;
    private Boolean multichat;

    /**
     * The context must be a FragmentActivity or the cast throws ClassCastException. The adapter
     * starts with no cursor and does not requery on its own.
     */
    public MessagesAdapter(Context context, Callback callback) {
        super(context, null, false);
        this.mActivity = (FragmentActivity) context;
        this.callback = callback;
    }

    /**
     * Column indexes are looked up once per inflated view and cached in the holder. The cursor
     * must have these columns, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    @NonNull
    public static ViewHolder getViewHolder(Cursor cursor, View view) {
        ViewHolder holder = new ViewHolder();

        holder.container = view.findViewById(R.id.container);
        holder.base = view.findViewById(R.id.base_layout);
        holder.author = (TextView) view.findViewById(R.id.author);
        holder.text = (TextView) view.findViewById(R.id.text);
        holder.fileTransferStatus = (TextView) view.findViewById(R.id.file_transfer_status);
        holder.fileName = (TextView) view.findViewById(R.id.file_name);
        holder.time = (TextView) view.findViewById(R.id.time);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.dateBlock = view.findViewById(R.id.date_block);
        holder.buttonBar = view.findViewById(R.id.buttons_bar);
        holder.acceptFile = (Button) view.findViewById(R.id.acceptFileBtn);
        holder.declineFile = (Button) view.findViewById(R.id.declineFileBtn);

        holder.authorIndex = cursor.getColumnIndexOrThrow("author_user_name");
        holder.timeIndex = cursor.getColumnIndexOrThrow("time");
        holder.actionIndex = cursor.getColumnIndexOrThrow("text");
        holder.textIndex = cursor.getColumnIndexOrThrow("text");
        holder.messageIdIndex = cursor.getColumnIndexOrThrow("_id");
        return holder;
    }

    /**
     * Views are recycled, so the incoming state is reset first: buttons hidden, underline and
     * click handler removed. Later steps re-enable only what the current transfer status allows.
     */
    public static void prepareFileTransferMessage(final Activity activity, final ViewHolder holder, int msgType) {
        Cursor ftCursor = ContentProviderHelper.getFileTransferCursorByMessageId(activity, holder.messageId);
        if (msgType == AndyContract.MessageType.INCOMING_FILE_TRANSFER_MESSAGE) {
            if (holder.buttonBar != null) {
                holder.buttonBar.setVisibility(View.GONE);
            }
            holder.fileName.setPaintFlags(holder.fileName.getPaintFlags() & NO_UNDERLINE_MASK);
            holder.fileName.setOnClickListener(null);
        }

        // retrieve required columns
        holder.ftStatusIndex = ftCursor.getColumnIndexOrThrow("status");
        holder.ftFileUriIndex = ftCursor.getColumnIndexOrThrow("file_uri");
        holder.ftFileNameIndex = ftCursor.getColumnIndexOrThrow("file_name");
        holder.ftProgressIndex = ftCursor.getColumnIndexOrThrow("progress");
        holder.ftSizeIndex = ftCursor.getColumnIndexOrThrow("size");

        int ftStatus = ftCursor.getInt(holder.ftStatusIndex);

        // show the transfer status
        holder.fileTransferStatus.setVisibility(View.VISIBLE);
        holder.fileTransferStatus.setText(
                ContentProviderHelper.getFileTransferStatusString(activity, ftStatus
                        , ftCursor.getLong(holder.ftProgressIndex), ftCursor.getLong(holder.ftSizeIndex)));

        // The transfer cursor is closed below, so the values the click handler needs are copied
        // into the holder first.
        holder.strFileName = ftCursor.getString(holder.ftFileNameIndex);
        holder.fileUri = Uri.parse(ftCursor.getString(holder.ftFileUriIndex));

        ftCursor.close();

        if (msgType == AndyContract.MessageType.INCOMING_FILE_TRANSFER_MESSAGE) {
            holder.fileName.setText(holder.strFileName);
            holder.fileName.setVisibility(View.VISIBLE);

            if (ftStatus == AndyContract.FileTransferStatus.INITIATED || ftStatus == AndyContract.FileTransferStatus.WAITING) {
                if (holder.buttonBar != null) {
                    holder.buttonBar.setVisibility(View.VISIBLE);
                }
                // The listeners read holder fields when clicked, so they act on whatever message
                // the view is bound to at that moment.
                holder.acceptFile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        holder.callback.accept(holder.messageId);
                    }
                });

                holder.declineFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.callback.decline(holder.messageId);
                    }
                });
            }

            if (ftStatus == AndyContract.FileTransferStatus.COMPLETED) {
                holder.fileName.setPaintFlags(holder.fileName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.fileName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String fileName = holder.strFileName;
                        Log.d("ClickListener", "File Name: " + holder.strFileName);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        String mimeType = "*/*";
                        // Only the text after the last dot counts as the extension. For example,
                        // "report.tar.gz" gives "gz".
                        int lastPointIdx = fileName.lastIndexOf('.');
                        if (lastPointIdx > -1) {
                            String fileExt = fileName.substring(lastPointIdx + 1);

                            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                            mimeType = mimeMap.getMimeTypeFromExtension(fileExt);
                        } else {
                            Log.d(TAG, "there is no extention for sure so use mimeType =*/*");
                        }

                        intent.setDataAndType(holder.fileUri, mimeType);
                        // The start is made through a plain Context-like call from a click
                        // handler, and this flag lets the viewer open in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {

                            intent.setDataAndType(holder.fileUri, "*/*");

                            Toast.makeText(activity, "No handler for this type of file. Please choose application to open this file", Toast.LENGTH_LONG).show();
                            activity.startActivity(Intent.createChooser(intent, null));
                        }
                    }
                });

            }
        }

        if (msgType == AndyContract.MessageType.OUTGOING_FILE_TRANSFER_MESSAGE) {
            holder.fileName.setText(holder.strFileName);
            holder.fileName.setVisibility(View.VISIBLE);
        }
    }

    public void setMultichat(Boolean multichat) {
        this.multichat = multichat;
    }

    private int getItemViewType(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("type"));
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }

    /**
     * ListView needs getItemViewType to return a value from 0 to 4, so every stored "type" value
     * must fall in that range.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        try {
            Date date = TimestampHelper.getDate(cursor.getString(holder.timeIndex));
            // date of the preceding message, used to decide whether to show the date header
            Date previousDate = null;
            // The cursor is stepped back to read the previous timestamp and then forward again.
            // The rest of this method reads the current row, so the position must be restored.
            if (!cursor.isFirst()) {
                cursor.moveToPrevious();
                previousDate = TimestampHelper.getDate(cursor.getString(holder.timeIndex));
                cursor.moveToNext();
            }
            holder.time.setText(TimestampHelper.getTimeString(date));
            boolean sameDay = false;
            if (previousDate != null) {
                Calendar previousCal = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                previousCal.setTime(previousDate);
                cal.setTime(date);
                // Days are compared by year and day of year, not elapsed time. For example, 23:59
                // and 00:01 the next day are 2 minutes apart but still get a new date header.
                sameDay = previousCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && previousCal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
            }
            if (cursor.isFirst() || !sameDay) {
                holder.dateBlock.setVisibility(View.VISIBLE);
                holder.date.setText(TimestampHelper.getDateString(date));
            } else {
                holder.dateBlock.setVisibility(View.GONE);
            }
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        holder.messageId = cursor.getString(holder.messageIdIndex);

        holder.text.setText(Emoticon.getSmiledText(mActivity, cursor.getString(holder.textIndex)));
        // setTextIsSelectable exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            holder.text.setTextIsSelectable(true);
        }
        int messageType = cursor.getInt(cursor.getColumnIndex("type"));
        if (messageType == AndyContract.MessageType.INCOMING_FILE_TRANSFER_MESSAGE || messageType == AndyContract.MessageType.OUTGOING_FILE_TRANSFER_MESSAGE) {
            prepareFileTransferMessage(mActivity, holder, messageType);
        }
        // Until setMultichat is called, author visibility and read-action handling are both
        // skipped.
        if (multichat != null) {
            if (multichat && messageType != AndyContract.MessageType.INFORMATIONAL_MESSAGE) {
                holder.author.setVisibility(View.VISIBLE);
                holder.author.setText(cursor.getString(holder.authorIndex));
            } else if (holder.author != null) {
                holder.author.setVisibility(View.GONE);
            }
            // A message marked READ is reset to none the first time it is bound, which is when it
            // scrolls into view. The chats list, notification and widgets are then refreshed to
            // match.
            if (cursor.getInt(cursor.getColumnIndex("action")) == AndyContract.MessageAction.READ) {
                ContentProviderHelper.updateMessageActionAsNone(mActivity, cursor.getString(cursor.getColumnIndex("_id")));
                mActivity.getContentResolver().notifyChange(AndyContract.Chats.CONTENT_URI, null);
                ((AndyApplication) mActivity.getApplication()).updateNotificationAndWidgets();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);

        int layout;
        int messageType = getItemViewType(cursor);
        // Types other than the four listed fall back to the info layout. These include
        // informational messages.
        switch (messageType) {
            case AndyContract.MessageType.INCOMING_MESSAGE:
                layout = R.layout.message_incoming;
                break;
            case AndyContract.MessageType.OUTGOING_MESSAGE:
                layout = R.layout.message_outgoing;
                break;
            case AndyContract.MessageType.INCOMING_FILE_TRANSFER_MESSAGE:
                layout = R.layout.message_file_incoming;
                break;
            case AndyContract.MessageType.OUTGOING_FILE_TRANSFER_MESSAGE:
                layout = R.layout.message_file_outgoing;
                break;
            default:
                layout = R.layout.message_info;
                break;
        }
        View view = inflater.inflate(layout, viewGroup, false);
        ViewHolder holder = getViewHolder(cursor, view);
        // The holder carries the callback so the static file-transfer code can reach it from
        // button clicks.
        holder.callback = callback;

        view.setTag(holder);

        return view;
    }

    /**
     * Both methods receive the message "_id" value as a string.
     */
    interface Callback {
        void accept(String messageId);

        void decline(String messageId);
    }

    static class ViewHolder {
        Callback callback;
        String messageId;
        View container;
        View base;
        View dateBlock;
        View buttonBar;
        TextView author;
        TextView text;
        TextView fileTransferStatus;
        TextView fileName;
        TextView time;
        TextView date;
        Button acceptFile;
        Button declineFile;
        Uri fileUri;
        String strFileName;

        int authorIndex;
        // time column
        int timeIndex;
        int actionIndex;
        // text column
        int textIndex;
        // id column
        int messageIdIndex;
        // col for file transfer
        int ftStatusIndex;
        int ftFileUriIndex;
        int ftFileNameIndex;
        int ftProgressIndex;
        int ftSizeIndex;
    }
}

/*
 * Exports a chat session's messages from a cursor into a standalone HTML page in the app's
 * external files directory. export opens the file and writes the page head and session title. It
 * then walks the cursor and hands each row to one of two row writers, chosen by the row's message
 * type, and all text taken from the session and the rows is escaped. Rows of other types are
 * skipped, and the cursor is closed when writing ends.
 */
package com.syvetia.gomel.andy.chat.service;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.util.TimestampHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExportHelper {

    private static final String TAG = "export";

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; read-only or missing storage makes getFile return
        // null.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns the file even when writing failed partway, so the caller may get a partial page.
     * Null comes back only when external storage is not mounted, and in that case the cursor is
     * not closed here.
     */
    public static File export(Cursor cursor, String session, Context context) {

        File file = getFile(context, session);
        if (file != null) {

            FileWriter writer = null;
            try {

                // FileWriter truncates an existing file of the same name, so exporting a session
                // again overwrites its earlier page.
                writer = new FileWriter(file);
                writer.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");
                writer.append("</head><body>");
                writer.append("<h1>").append(escapeHtml(session)).append("</h1><dl>");

                if (cursor != null) {
                    while (cursor.moveToNext()) {

                        int type = cursor.getInt(cursor.getColumnIndex("type"));

                        // Chat messages get an author line and a body. Informational and
                        // file-transfer rows get a single timestamped line, and any other type
                        // writes nothing.
                        switch (type) {
                            case AndyContract.MessageType.INCOMING_MESSAGE:
                            case AndyContract.MessageType.OUTGOING_MESSAGE:
                                prepareMessage(writer, cursor);

                                break;
                            case AndyContract.MessageType.INFORMATIONAL_MESSAGE:
                            case AndyContract.MessageType.INCOMING_FILE_TRANSFER_MESSAGE:
                            case AndyContract.MessageType.OUTGOING_FILE_TRANSFER_MESSAGE:
                                prepareInfoMessage(writer, cursor);
                                break;
                            default:
                                break;
                        }
                    }
                }

                writer.append("</dl></body></html>");

            } catch (IOException | ParseException e) {
                Log.e(TAG, "Error creating a file", e);
                Toast.makeText(context, "Unable to export file", Toast.LENGTH_LONG).show();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {

                    }
                }
                // The cursor is closed here, so callers must not reuse it after export.
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return file;
    }

    private static void prepareInfoMessage(FileWriter writer, Cursor cursor)
            throws IOException, ParseException {
        // The date and time use the default locale's format, and a row whose time yields no date
        // gets no timestamp.
        DateFormat d = SimpleDateFormat.getDateTimeInstance();
        writer.append("<dt><small style=\"padding-right: .5em;color:#C0C0C0\">");

        Date date = TimestampHelper.getDate(cursor.getString(
                cursor.getColumnIndex("time")));
        if (date != null) {
            writer.append(d.format(date));
        }
        writer.append("</small><small style=\"color:#FF8C00;\">");
        writer.append(escapeHtml(cursor.getString(cursor.getColumnIndex("text")))).append(
                "</small>");

        writer.append("</dt>");
    }

    private static void prepareMessage(FileWriter writer, Cursor cursor) throws IOException, ParseException {
        DateFormat d = SimpleDateFormat.getDateTimeInstance();
        d.setTimeZone(TimeZone.getDefault());

        Date date = TimestampHelper.getDate(cursor.getString(cursor.getColumnIndex(
                "time")));
        writer.append("<dt>").append(
                "<small style=\"padding-right: .5em;color:#C0C0C0\">").append(d.format(date)).append(
                "</small>");

        writer.append("<strong style=\"color:#");

        // Incoming messages and all other messages show the author in two different colors.
        if (cursor.getInt(cursor.getColumnIndex("type")) == AndyContract.MessageType.INCOMING_MESSAGE) {
            writer.append("669933");
        } else {
            writer.append("336699");
        }
        writer.append(";\">").append(
                escapeHtml(cursor.getString(cursor.getColumnIndex("author_user_name")))).append(
                "</strong>");
        // The author and message text are escaped, so markup inside a message appears as plain
        // text in the page.
        writer.append("</dt>").append("<dd>").append(escapeHtml(cursor.getString(cursor.getColumnIndex("text")))).append("</dd>");
    }

    /**
     * Null stays null instead of being encoded. TextUtils.htmlEncode escapes characters such as <,
     * >, & and quotes.
     */
    private static String escapeHtml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    private static File getFile(Context context, String session) {

        // Every run of characters other than ASCII letters and digits is dropped from the session
        // name, so "Chat with A.B" becomes ChatwithAB.html. Names that differ only in such
        // characters map to the same file.
        return isExternalStorageWritable()
                ? new File(context.getExternalFilesDir(null),
                session.replaceAll("[^a-zA-Z0-9]+", "") + ".html")
                : null;
    }

}

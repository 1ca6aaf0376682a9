package com.syvetia.gomel.andy.chat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.syvetia.gomel.andy.chat.activity.MainActivity;

import java.util.Arrays;

/**
 * This is Big widget. After click on it switches to MainActivity.
 * Shows the stored messages one at a time with next and previous buttons.
 */
public class ChatWidgetBig extends AppWidgetProvider {

    private static final String TAG = ChatWidgetBig.class.getSimpleName();
    /**
     * A new provider instance may handle each broadcast, so these instance fields do not carry
     * over between broadcasts. State that must persist is kept in the static fields.
     */
    private Cursor dataCursor;

    //Needed to remember cursor position while refreshing DB values
    private static int cursorPosition;
    //Requested navigation action handled in onUpdate
    private String action = "";
    //Needed to send fetched from intent message and chat name to onUpdate method
    private static String message;
    /**
     * Static fields written by onReceive and read by the next onUpdate.
     */
    private static String chatName = "";

    //Intent extra key for the appWidgetIds[] passed with the navigation intents
    private static final String WIDGET_ID = "WIDGET_ID";

    //Posts the widget update work
    private final Handler handler = new Handler();
    //DB connection
    private SQLiteDatabase db;
    //Set when a new message has to be written to the DB
    private static Boolean newMessageFlag = false;


    /**
     * Optionally stores the pending new message, then reloads all rows and redraws every given
     * widget at the stored position.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        WidgetDatabaseHelper database = new WidgetDatabaseHelper(context);
        db = database.getWritableDatabase();
        ContentValues cv = new ContentValues();

        // Inserts once per new-message broadcast. The flag is cleared in the finally block below.
        if (newMessageFlag)
        {
            cv.put(WidgetDatabaseHelper.USER_NAME, chatName);
            cv.put(WidgetDatabaseHelper.USER_MESSAGE, message);
            db.insert(WidgetDatabaseHelper.TABLE_NAME, null, cv);
        }

        // All rows, with no ORDER BY.
        dataCursor = db.query(WidgetDatabaseHelper.TABLE_NAME, null, null, null, null, null, null);

        //Moves the cursor according to the requested action and updates the widgets
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    for (int appWidgetsId : appWidgetIds) {

                        // Navigation stops at both ends. With 3 rows at position 2, NEXT stays at
                        // 2. At position 0, PREV stays at 0.
                        switch (action) {
                            case "NEXT":
                                if (cursorPosition < dataCursor.getCount() - 1) {
                                    cursorPosition++;
                                    action = "";
                                }
                                break;
                            case "PREV":
                                if (cursorPosition != 0) {
                                    cursorPosition--;
                                    action = "";
                                }
                                break;
                            default:
                                // Any other action, including the empty one after a new message or
                                // a system update, jumps to the first row.
                                cursorPosition = 0;
                        }
                        // With no rows, the move fails and the branch below shows "No data".
                        dataCursor.moveToPosition(cursorPosition);

                        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.chat_widget_big);

                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                new Intent(context, MainActivity.class), 0);
                        views.setOnClickPendingIntent(R.id.widget_big_layout, pendingIntent);

                        //Configuring PendingIntent for controlling button press
                        int[] widgetIds = new int[1];
                        widgetIds[0] = appWidgetsId;
                        Intent nextIntent = new Intent("com.syvetia.gomel.andy.chat.util.NEXT");
                        nextIntent.putExtra(WIDGET_ID, widgetIds);
                        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
                        views.setOnClickPendingIntent(R.id.widget_big_next_button, pendingNextIntent);

                        Intent prevIntent = new Intent("com.syvetia.gomel.andy.chat.util.PREV");
                        prevIntent.putExtra(WIDGET_ID, widgetIds);
                        PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(context, 0, prevIntent, 0);
                        views.setOnClickPendingIntent(R.id.widget_big_previous_button, pendingPrevIntent);

                        boolean allowSuper = false;
                        // A row is shown only if the table is non-empty and the position is in
                        // range. With 0 rows, both text fields read "No data".
                        allowSuper = (dataCursor.getCount() != 0);
                        allowSuper = allowSuper & (cursorPosition < dataCursor.getCount());

                        if (allowSuper)
                        {
                            //Calls to update Message header and message content
                            views.setTextViewText(R.id.widget_big_user, dataCursor.getString(dataCursor.getColumnIndex(WidgetDatabaseHelper.USER_NAME)));
                            views.setTextViewText(R.id.widget_big_message, dataCursor.getString(dataCursor.getColumnIndex(WidgetDatabaseHelper.USER_MESSAGE)));

                            //Calls to update count header and count value
                            views.setTextViewText(R.id.widget_big_header_count, Integer.toString(dataCursor.getCount()));
                            // Displayed as one-based. Position 0 shows "1", next to the total row
                            // count.
                            views.setTextViewText(R.id.widget_big_header_count_message, Integer.toString((cursorPosition + 1)));
                            //Update UI with current cursor values
                            widgetManager.updateAppWidget(appWidgetIds, views);
                        } else {
                            //Replace chat name
                            views.setTextViewText(R.id.widget_big_user, "No data");
                            //Replace message content
                            views.setTextViewText(R.id.widget_big_message, "No data");
                            //Update UI with current cursor values
                            widgetManager.updateAppWidget(appWidgetIds, views);
                        }
                    }
                }
                finally
                {
                    // Clearing the flag stops a later update from inserting the same message
                    // again.
                    dataCursor.close();
                    db.close();
                    newMessageFlag = false;
                }
            }
        });
    }

    /**
     * Listens for widget commands from different sources:
     * new message broadcasts from the app, and the next and previous
     * button presses from the big widget itself.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget actions, such as APPWIDGET_UPDATE, to
        // onUpdate.
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Either new-message action stores the text and chat name for onUpdate and refreshes every
        // instance of this widget.
        if ((intent.getAction().equals("com.syvetia.gomel.andy.chat.util.WIDGET_NEW_MESSAGE")) || (intent.getAction().equals("com.syvetia.gomel.andy.chat.util.WIDGET_NEW_MESSAGE_MULTI_CHAT")))
        {
            Log.d(TAG, "Big widget detected a new status update");
            //Getting the message sent with the broadcast
            message = intent.getStringExtra("text");
            //Getting the chat name sent with the broadcast
            chatName = intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_NAME");
            Log.d(TAG, "message is: " + message);
            //Set flag to force writing new data to DB
            newMessageFlag = true;
            //Activating widget update with new values
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, ChatWidgetBig.class)));

        }
        if (intent.getAction().equals("com.syvetia.gomel.andy.chat.util.NEXT"))
        {
            Log.d(TAG, "Constant.NEXT has been fired");
            action = "NEXT";
            newMessageFlag = false;
            // The ids come from the extra that onUpdate put on the button's intent.
            int[] widgetIds = intent.getIntArrayExtra(WIDGET_ID);
            Log.d(TAG, "WIDGET_ID: " + Arrays.toString(widgetIds));
            onUpdate(context, appWidgetManager, intent.getIntArrayExtra(WIDGET_ID));

        }
        if (intent.getAction().equals("com.syvetia.gomel.andy.chat.util.PREV"))
        {
            Log.d(TAG, "Constant.PREV has been fired");
            action = "PREV";
            newMessageFlag = false;
            int[] widgetIds = intent.getIntArrayExtra(WIDGET_ID);
            Log.d(TAG, "WIDGET_ID: " + Arrays.toString(widgetIds));
            onUpdate(context, appWidgetManager, intent.getIntArrayExtra(WIDGET_ID));
        }
    }

    /**
     * Helper for the database of messages shown by the widget
     */
    public class WidgetDatabaseHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = "messages";
        public static final String COLUMN_ID = "_id";
        public static final String USER_NAME = "user_name";
        public static final String USER_MESSAGE = "user_message";
        //Not used by the widget
        public static final String USER_UNREAD_MESSAGE_COUNT = "user_unread_message_count";

        /**
         * Raising DATABASE_VERSION triggers onUpgrade.
         */
        public static final String DATABASE_NAME = "unread_messages.db";
        public static final int DATABASE_VERSION = 1;

        /**
         * The _id autoincrements. user_unread_message_count is created but never written by this
         * class.
         */
        private static final String DATABASE_CREATE = "create table "
                + TABLE_NAME + "(" + COLUMN_ID
                + " integer primary key autoincrement, "
                + USER_NAME + " text, "
                + USER_MESSAGE + " text, "
                + USER_UNREAD_MESSAGE_COUNT + " integer);";

        public WidgetDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.w(TAG, "Creating database: \n" + DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all exsting data");
            // An upgrade drops the table, so all stored widget messages are lost before it is
            // recreated empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}

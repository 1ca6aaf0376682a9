/*
 * Loads every message row of the chat id the host activity supplies, in _id order, into a
 * MessagesAdapter, with the multichat flag also taken from the host. File-transfer accept and
 * decline taps write ACCEPTED or DECLINED into the provider, where STFileTransferService's
 * observers pick them up. The export menu item opens a date-range picker seeded with the days of
 * the first and last loaded message.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.component.DateRangePickerFragment;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.Interval;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.TimestampHelper;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Shows all stored messages of the chat that the hosting activity names, and exports a range of
 * them from the options menu.
 */
public class HistoryUserChatFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = HistoryUserChatFragment.class.getSimpleName();
    private static final int LOADER_ID = -702;
    private static final int MENU_EXPORT = 1;

    private static final String[] MESSAGES_PROJECTION = {
            "_id",
            "author_user_name",
            "text",
            "time",
            "type",
            "action"
    };

    private OnFragmentInteractionListener mListener;
    private MessagesAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must implement the listener; otherwise a ClassCastException is thrown here.
        mListener = (OnFragmentInteractionListener) getActivity();
        mAdapter = new MessagesAdapter(getActivity(), new MessagesAdapter.Callback() {
            @Override
            public void accept(String messageId) {
                // Only the status is written here; the offer itself is accepted by the file
                // transfer service once its observer sees the ACCEPTED row.
                ContentProviderHelper.updateFileTransferStatus(getActivity(), messageId, AndyContract.FileTransferStatus.ACCEPTED);
            }

            @Override
            public void decline(String messageId) {
                ContentProviderHelper.updateFileTransferStatus(getActivity(), messageId, AndyContract.FileTransferStatus.DECLINED);
            }
        });
        // The flag is read from the host before the loader starts, so the adapter has it by the
        // time the first rows arrive.
        mAdapter.setMultichat(mListener.isMultichat());
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, MENU_EXPORT, 0, R.string.history_menu_export);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EXPORT) {
            // A null interval is passed on as is when no message is shown or a time fails to
            // parse.
            DateRangePickerFragment.newInstance(getInterval(), mListener.getHistoryChatId())
                    .show(getFragmentManager(), "interval");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The days of the first and the last shown message, or null when none is shown.
     */
    private Interval getInterval() {
        Cursor cursor = mAdapter.getCursor();
        // moveToFirst returns false on an empty cursor, so a chat with no messages yields null.
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        try {
            Calendar from = Calendar.getInstance();
            // Rows are sorted by _id, so the first row is the earliest inserted message and the
            // last row the latest; the interval runs from the first row's day to the last row's
            // day.
            from.setTime(TimestampHelper.getDate(cursor.getString(cursor.getColumnIndex("time"))));
            cursor.moveToLast();
            Calendar till = Calendar.getInstance();
            till.setTime(TimestampHelper.getDate(cursor.getString(cursor.getColumnIndex("time"))));
            return new Interval(from, till);
        } catch (ParseException e) {
            // A malformed time stops the seeding, and the picker is then opened without a range.
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The chat id is passed as a bound argument rather than spliced into the selection text.
        return new CursorLoader(getActivity(), AndyContract.Messages.CONTENT_URI, MESSAGES_PROJECTION,
                "chat_id=?", new String[]{mListener.getHistoryChatId()}, "_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    public interface OnFragmentInteractionListener {
        String getHistoryChatId();

        boolean isMultichat();
    }
}

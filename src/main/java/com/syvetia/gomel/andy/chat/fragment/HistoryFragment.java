/*
 * Loads the chats table through a CursorLoader, sorted by chat name, into a one-line list showing
 * each chat's name. A tap reads that row's multichat flag and chat id and hands both to the host
 * activity, which must implement OnFragmentInteractionListener.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.syvetia.gomel.andy.chat.data.AndyContract;

/**
 * Lists every stored chat, open or closed; picking one shows its history through the hosting
 * activity.
 */
public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = -701;

    /**
     * The cursor adapter requires _id; the other columns are read back when a row is tapped.
     */
    private static final String[] PROJECTION = {
            "_id",
            "chat_id",
            "chat_name",
            "is_multichat"
    };

    private OnFragmentInteractionListener mListener;
    private SimpleCursorAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here with a ClassCastException, at
        // attach time rather than on the first tap.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps the loaded one
        // in.
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[]{"chat_name"}, new int[]{android.R.id.text1}, 0);
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // List positions map one to one onto cursor rows, so moving to the tapped position makes
        // the getters below read that chat.
        cursor.moveToPosition(position);
        // The flag is set first, because the chat's fragment reads it as it starts.
        mListener.setMultichat(cursor.getInt(cursor.getColumnIndex("is_multichat")) != 0);
        mListener.showHistoryUserChat(cursor.getString(cursor.getColumnIndex("chat_id")));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), AndyContract.Chats.CONTENT_URI, PROJECTION, null, null, "chat_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        mAdapter.swapCursor(null);
    }

    public interface OnFragmentInteractionListener {
        void showHistoryUserChat(String chatId);

        void setMultichat(boolean isMultichat);
    }
}

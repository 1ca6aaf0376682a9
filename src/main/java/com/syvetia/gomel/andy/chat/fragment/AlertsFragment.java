/*
 * Lists the alerts stored for one user id and lets the user open, add or delete them through the
 * hosting activity. A CursorLoader queries AndyContract.Alerts for rows whose user_id matches the
 * listener's id, or the id saved in the instance state when the listener gives null.
 * AlertsCursorAdapter shows each row and keeps its _id as the view tag. Tapping a row or the add
 * button builds an AlertProperties and hands it to editAlert, while a row's indicator opens a
 * confirm dialog that reports the alert's internal id to deleteAlert and then deletes the row. The
 * loader is started only after the adapter exists, because onLoadFinished swaps its cursor into
 * mAdapter.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.activity.AndyActivity;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.xml.AlertProperties;

/**
 * A fragment representing a list of alerts.
 * <p/>
 * Activities containing this fragment MUST implement the {@link AlertsFragment.OnFragmentInteractionListener}
 * interface.
 */
public class AlertsFragment extends ListFragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AlertsFragment.class.getSimpleName();

    private ListView listView;
    private AlertsCursorAdapter mAdapter;
    /**
     * Last alert handed to editAlert, either built from a clicked row or a fresh one from the add
     * button.
     */
    private AlertProperties currentlyEditableAlert;

    /**
     * The hosting activity, cast in onActivityCreated, so a ClassCastException is thrown there if
     * it does not implement the interface.
     */
    private OnFragmentInteractionListener mListener;

    private static final String ITEM_POSITION_KEY = "itemPosition";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String LIST_STATE_KEY = "listState";
    private static final String USER_ID_KEY = "userId";
    /**
     * USER_ID_KEY and ALERT_USER_ID_KEY both receive the listener's user id on save; only
     * ALERT_USER_ID_KEY is read back in onActivityCreated.
     */
    private static final String ALERT_USER_ID_KEY = "alertUserId";

    /**
     * Kept on the instance between onSaveInstanceState and onViewStateRestored: the list's own
     * state, the first visible position and that row's top offset in pixels.
     */
    private Parcelable mListState = null;
    private int mListPosition = 0;
    private int mItemPosition = 0;

    /**
     * User id restored from the saved state, used by onCreateLoader when the listener returns
     * null.
     */
    private String alertUserIdExtra;

    /**
     * Id shared by the initLoader, restartLoader and getLoader calls, so they all address the same
     * loader.
     */
    private static final int LOADER_ID = -402;

    public AlertsFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Before onActivityCreated has fetched the list view, nothing is written to outState.
        if (listView != null) {
            mListState = listView.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, mListState);
            mListPosition = listView.getFirstVisiblePosition();
            outState.putInt(LIST_POSITION_KEY, mListPosition);

            // The first visible child's top is its offset from the list's top, e.g. -40 when the
            // row is scrolled 40 pixels up, so setSelectionFromTop can restore the exact pixel
            // position and not just the row; an empty list yields 0.
            View item = listView.getChildAt(0);
            mItemPosition = item == null ? 0 : item.getTop();

            outState.putInt(ITEM_POSITION_KEY, mItemPosition);
            outState.putString(USER_ID_KEY, mListener.getAlertUserId());
            outState.putString(ALERT_USER_ID_KEY, mListener.getAlertUserId());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (mListState != null) {
            listView.onRestoreInstanceState(mListState);
        }
        // Only scrolls when the list has at least mListPosition + 1 rows; on first display both
        // fields are 0, so an empty list is left alone and a non-empty one goes to row 0 at offset
        // 0.
        if (listView.getCount() > mListPosition) {
            listView.setSelectionFromTop(mListPosition, mItemPosition);
        }
    }

    // callbacks for loading cursor with list of alerts

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader");

        String[] projection = {
                "_id",
                "user_id",
                "alert_when",
                "recurring",
                "display_notification",
                "play_sound_and_vibrate",
                "note",
        };

        // The user id is bound as a selection argument rather than concatenated into the SQL.
        String selection = "user_id=?";
        // Falls back to the id restored from saved state when the listener has none.
        String[] selectionArgs = {(mListener.getAlertUserId() == null) ? alertUserIdExtra : mListener.getAlertUserId()};

        return new CursorLoader(getActivity(), AndyContract.Alerts.CONTENT_URI,
                projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished");
        Log.v(TAG, "cursor.getCount()=" + cursor.getCount());
        // swapCursor leaves closing the old cursor to the loader, which owns it.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset()");
        // Dropping the cursor keeps the adapter from reading one the loader is about to close.
        mAdapter.swapCursor(null);
    }

    // Cursor Loader methods end

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView");
        return inflater.inflate(R.layout.alerts, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
        listView = getListView();
        mListener = (OnFragmentInteractionListener) getActivity();

        // The user id is restored before any loader is started, so onCreateLoader can fall back to
        // it.
        if (savedInstanceState != null) {
            Log.v(TAG, "savedInstanceState != null");
            if (savedInstanceState.containsKey(ALERT_USER_ID_KEY)) {
                Log.v(TAG, "savedInstanceState.containsKey(ALERT_USER_ID_KEY)");
                alertUserIdExtra = savedInstanceState.getString(ALERT_USER_ID_KEY);
            }
        }

        // alert_when is bound to eventType and note to note; bindView then overwrites both.
        String[] columns = new String[]
                {
                        "alert_when",
                        "note",
                };

        int[] to = new int[]
                {
                        R.id.eventType,
                        R.id.note,
                };

        Log.v(TAG, "creating adapter");
        // Created with no cursor; rows appear once onLoadFinished swaps one in.
        mAdapter = new AlertsCursorAdapter(getActivity(), R.layout.alert, null, columns, to, 0);

        Log.v(TAG, "adapter is created, initiating loader");
        ((AndyActivity) getActivity()).getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        Log.v(TAG, "loader is initiated");
        setListAdapter(mAdapter);
        Log.v(TAG, "adapter is set");

        // setting listview's items click listener
        getListView().setOnItemClickListener(this);
        Log.v(TAG, "on item click listener is set for list view, loader..");
        // If a loader with this id exists and is not reset, restarting it runs the query again
        // with the current user id; otherwise initLoader creates it.
        Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }

        Log.v(TAG, "loader is restarted, setting new alert click listener");
        // setting "plus" icon click listener
        View addAlertButton = getActivity().findViewById(R.id.add_alarm);
        // The add button belongs to the activity's layout; each click builds a new alert with id
        // -1, the current user id and the values 0, empty note, 0, 1, 0, in the argument order
        // that onItemClick fills from the cursor.
        addAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentlyEditableAlert = new AlertProperties(-1, mListener.getAlertUserId(), 0, "", 0, 1, 0);
                // editAlert gets -1 here, while onItemClick passes the row's _id.
                mListener.editAlert(-1, currentlyEditableAlert);
            }
        });
        Log.v(TAG, "new alert click listener is set");

        // Called directly so the kept scroll position is applied now that the adapter is set.
        onViewStateRestored(savedInstanceState);
    }

    /**
     * We should load new fragment with chosen alert data.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each field is read by column name from the projection built in onCreateLoader, after
        // moving the adapter's cursor to the clicked row.
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);
        Log.w(TAG, "" + cursor.getInt(cursor.getColumnIndex("_id")));
        currentlyEditableAlert = new AlertProperties(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("user_id")),
                cursor.getInt(cursor.getColumnIndex("alert_when")),
                cursor.getString(cursor.getColumnIndex("note")),
                cursor.getInt(cursor.getColumnIndex("recurring")),
                cursor.getInt(cursor.getColumnIndex("display_notification")),
                cursor.getInt(cursor.getColumnIndex("play_sound_and_vibrate"))
        );
        // The _id is passed separately as the alert id and also as the first constructor argument.
        mListener.editAlert(cursor.getInt(cursor.getColumnIndex("_id")), currentlyEditableAlert);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the row's alert_internal_id, not its _id.
         */
        public void deleteAlert(int alertInternalId);

        /**
         * alertId is the row's _id, or -1 for an alert from the add button.
         */
        public void editAlert(int alertId, AlertProperties alertProperties);

        /**
         * Used for the loader's selection and for new alerts; when it returns null the loader uses
         * the restored id.
         */
        public String getAlertUserId();
    }

    /**
     * SimpleCursorAdapter that turns the alert_when code into a label, hides empty notes and wires
     * a delete confirmation to each row's indicator.
     */
    public class AlertsCursorAdapter extends SimpleCursorAdapter {

        public AlertsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = super.getView(position, convertView, parent);
            Log.v(TAG, "getView():" + position);
            Log.v(TAG, "mCursor.getCount()=" + mCursor.getCount());

            // Stores the row id as the view tag each time a row is shown, recycled views too,
            // because the delete dialog reads it from the tag.
            if (rowView == null) {
                Log.v(TAG, "view is null!");
            } else {
                // The cursor is repositioned so the _id stored in the tag belongs to this row.
                mCursor.moveToPosition(position);
                rowView.setTag(mCursor.getInt(mCursor.getColumnIndex("_id")));
            }

            return rowView;
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            // super.bindView first writes the raw column values into eventType and note; the lines
            // below replace them.
            super.bindView(view, context, cursor);
            Log.v(TAG, "bindView()");
            String event;
            // Codes other than AVAILABLE, UNAVAILABLE and OFFLINE show the undefined label.
            switch (cursor.getInt(cursor.getColumnIndex("alert_when"))) {
                case AndyContract.Alerts.AlertWhen.AVAILABLE:
                    event = getString(R.string.alert_available);
                    break;
                case AndyContract.Alerts.AlertWhen.UNAVAILABLE:
                    event = getString(R.string.alert_unavailable);
                    break;
                case AndyContract.Alerts.AlertWhen.OFFLINE:
                    event = getString(R.string.alert_offline);
                    break;
                default:
                    event = getString(R.string.alert_undefined);
                    break;
            }
            ((TextView) view.findViewById(R.id.eventType)).setText(event);

            final String message = cursor.getString(cursor.getColumnIndex("note"));

            TextView tvMessage = (TextView) view.findViewById(R.id.note);
            // Visibility is set in both branches because a recycled row may have been hidden for
            // an earlier empty note.
            if (TextUtils.isEmpty(message)) {
                tvMessage.setVisibility(View.GONE);
            } else {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(message);
            }

            final View indicator = view.findViewById(R.id.indicator);
            // A new listener replaces the old one on each bind, so a recycled row does not keep a
            // handler for its earlier alert.
            indicator.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
                    builder.setTitle(getString(R.string.dialog_confirm_deletion))
                            .setMessage(getString(R.string.dialog_confirm_deletion_item))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                   public void onClick(DialogInterface dialog, int id) {
                                                       // the row view's tag holds the alert id
                                                       int alertId = (Integer) view.getTag();
                                                       Log.v(TAG, "delete alert:" + view.getTag());
                                                       // The tag is read when Yes is tapped, not at bind
                                                       // time, so the id is that of the alert the view
                                                       // shows now. The internal id is looked up before the
                                                       // delete below, since the row is gone afterwards.
                                                       Cursor c = getActivity().getContentResolver().query(
                                                               AndyContract.Alerts.CONTENT_URI,
                                                               new String[]{
                                                                       "alert_internal_id"
                                                               },
                                                               "_id=" + alertId,
                                                               null, null);

                                                       // When no row matches, deleteAlert is skipped but
                                                       // the row delete still runs.
                                                       if (c.moveToFirst()) {
                                                           mListener.deleteAlert(c.getInt(c.getColumnIndex("alert_internal_id")));
                                                       }
                                                       c.close();

                                                       // Deletes through the id-specific URI from
                                                       // buildAlertUri rather than a selection.
                                                       getActivity().getContentResolver().delete(AndyContract.Alerts.buildAlertUri("" + alertId), null, null);
                                                   }
                                               }
                            )
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling only closes the dialog; nothing is queried or
                                    // deleted.
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }
}

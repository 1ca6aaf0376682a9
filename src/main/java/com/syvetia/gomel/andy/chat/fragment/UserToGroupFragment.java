/*
 * Lets the user find users through a live search and add a checked one to a private group picked
 * in a spinner. Each change in the search view broadcasts a search request, and each results
 * broadcast replaces the list adapter. A cursor loader fills the spinner with groups of type
 * "private". save starts a contact-creation service for the checked user with the chosen group id,
 * then calls back the host activity.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.component.SearchListAdapter;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.service.ContactHelper;
import com.pelrara.sametime.core.types.STUser;

public class UserToGroupFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * mListState keeps the saved list position from onSaveInstanceState until onResume restores
     * it; the bundle copy is written here but not read back in this class.
     */
    private static final String LIST_STATE_KEY = "UserSearchActivity.results";
    private Parcelable mListState;
    private OnFragmentInteractionListener mListener;
    private SimpleCursorAdapter sAdapter;
    private Spinner spinner;

    /**
     * Each batch builds a new adapter, replacing every row shown before; the extra is read as an
     * Object[].
     */
    private final BroadcastReceiver searchResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object[] data = (Object[])intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY");
            setListAdapter(new SearchListAdapter(data, (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)));
            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_to_group, container, false);

        // The cursor starts null and is supplied by the loader; "name" fills text1, and the
        // projection includes "_id" as cursor adapters require.
        sAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item ,null,
                new String[] {"name", "_id"},
                new int[] {android.R.id.text1}, 0);
        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinner = (Spinner) view.findViewById(R.id.group);
        spinner.setAdapter(sAdapter);
        // The loader fills sAdapter through onLoadFinished, at once when it already holds data
        // from an earlier view; else the spinner stays empty until the load completes.
        getLoaderManager().initLoader(0, null, this);
        SearchView searchViewAction = (SearchView) view.findViewById(R.id.search_view);
        searchViewAction.setIconifiedByDefault(false);
        searchViewAction.setIconified(false);
        searchViewAction.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling, since
                // search already runs on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Fires on every keystroke, including an empty query when the field is cleared.
                Intent i = new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_REQUESTED");
                i.putExtra("query", query);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setListProgressBarVisibility(false);
        // Single choice means getCheckedItemPositions holds at most one true entry, so save adds
        // at most one user per call.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchResultsReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchResultsReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListState != null)
            getListView().onRestoreInstanceState(mListState);
        // Cleared after use so a later resume does not jump back to an old scroll position.
        mListState = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        mListState = (getListView()).onSaveInstanceState();
        state.putParcelable(LIST_STATE_KEY, mListState);
        super.onSaveInstanceState(state);
    }

    private void setListProgressBarVisibility(boolean visible) {
        getView().findViewById(R.id.progressContainer).setVisibility(visible ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.listContainer).setVisibility(!visible ? View.VISIBLE : View.GONE);
    }

    //adds the checked users to the group selected in the spinner
    public void save() {
        // Iterates over every list position and acts only on those marked checked.
        final SparseBooleanArray checked = getListView().getCheckedItemPositions();

        for(int i = 0; i < getListView().getCount(); i++) {
            if (checked.get(i)) {
                // With no group selected there is none to add the user to, and the screen stays.
                Cursor c = (Cursor) spinner.getSelectedItem();
                if (c == null) {
                    return;
                }
                // The group's row id from the "_id" column of the selected cursor row becomes the
                // target group for the new contact.
                long id = c.getLong(c.getColumnIndex("_id"));
                Intent intent = ContactHelper.createNewContactIntent(getActivity(),
                        (STUser) getListView().getAdapter().getItem(i),
                        id,
                        getActivity().getClass(),
                        "saveCompleted");
                //use LocalBroadcastManager to prevent information leakage to other applications
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                // The same intent is both broadcast locally and used to start the service.
                getActivity().startService(intent);
            }
        }
        // The listener is told even when nothing was checked, but not when no group was selected.
        if (mListener != null)
            mListener.onSave();
    }



    public interface OnFragmentInteractionListener {
        @SuppressWarnings("EmptyMethod")
        void onSave();
        void onReverted();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Loads only groups whose type column equals "private", as _id and name, in the provider's
        // default order.
        return new CursorLoader(getActivity(),
                AndyContract.Groups.CONTENT_URI,
                new String[] {"_id", "name"},
                "type=?",
                new String[] {"private"}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The loader owns and closes its cursors; swapCursor, unlike changeCursor, does not close
        // the old one.
        sAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's hold on the cursor before the loader closes it.
        sAdapter.swapCursor(null);
    }
}

/*
 * Shows user search results as a list sorted by display name, with a presence icon and description
 * per row, and opens a chat when a row is tapped. onStart broadcasts a search request for the
 * query from the arguments. Results come back by local broadcast and pass through updateListView,
 * which also broadcasts a status request whose replies fill the statuses map read by the rows.
 * With dbSearch off, broadcast results are ignored; callers feed users into addedData, which rows
 * can be removed from or cleared. The host activity must implement OnFragmentInteractionListener
 * and is told the list size after each rebuild.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.domain.NewStatus;
import com.syvetia.gomel.andy.chat.domain.Status;
import com.syvetia.gomel.andy.chat.domain.User;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.IconUtil;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SearchableFragment extends ListFragment{

    // Id of the context menu item that removes a user from the list
    private static final int CONTEXT_MENU_REMOVE = 1;

    private static final String TAG = SearchableFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    private String query;

    /**
     * Users gathered while dbSearch is false; being a set, adding an equal object twice keeps one
     * entry, and removal and clearing act on it too.
     */
    private final Set<Object> addedData = new HashSet<>();

    /**
     * True shows each broadcast result batch as it comes; false ignores those broadcasts and
     * merges updateListView input into addedData. It also decides whether onStart shows the
     * progress spinner.
     */
    private boolean dbSearch = true;
    public void setDbSearch(boolean dbSearch) {
        this.dbSearch = dbSearch;
    }

    /**
     * Registered only between onStart and onStop; the extra is cast to Object[] and its elements
     * later to STUser when sorting and drawing rows.
     */
    private final BroadcastReceiver searchResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dbSearch) {
                Object[] data = (Object[])intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY");
                updateListView(data);
            }
        }
    };

    /**
     * Picks the array to show, then does the rest on the list view's thread through post. Example:
     * with dbSearch false and addedData holding A, a call with (B, A) shows A and B; with dbSearch
     * true the list becomes exactly B and A, sorted. Every element must be an STUser for the
     * comparator and rows.
     */
    public void updateListView(Object... res) {
        Object[] data;
        if (!dbSearch) {
            addedData.addAll(Arrays.asList(res));
            data = addedData.toArray();
        } else data = res;
        final Object[] users = data;
        getListView().post(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown once the fragment is detached, as the post may run after that.
                if (null == mListener) {
                    return;
                }
                // Sorts in place with case-sensitive String.compareTo, so "Zoe" comes before
                // "adam"; in dbSearch mode this reorders the array that was passed in.
                Arrays.sort(users, new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return ((STUser) lhs).getDisplayName().compareTo(((STUser) rhs).getDisplayName());
                    }
                });
                // Asks for the presence of the shown users; replies arrive as BUDDY_STATUS_CHANGED
                // and land in statuses, so until then rows show the offline icon.
                Intent statusRequest = new Intent("com.syvetia.gomel.andy.chat.util.STATUS_REQUEST");
                statusRequest.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER", (Serializable) users);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(statusRequest);
                setListAdapter(new SearchResultsAdapter(getActivity(), 0, users));
                mListener.onChangeList(users.length);

                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();

                // Hides the spinner that onStart shows in dbSearch mode, revealing the list.
                setListProgressBarVisibility(false);
            }
        });
    }



    /**
     * Merges incoming statuses into the map by user id, a newer status replacing the older, then
     * redraws rows. The Handler is built with the fragment, so the work runs on that thread's
     * looper after onReceive returns.
     */
    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        private final Handler handler = new Handler();

        @Override
        public void onReceive(Context context, final Intent intent) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    ArrayList<NewStatus> statuses = (ArrayList<NewStatus>) intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ACTIVE_STATUSES");
                    for(NewStatus status : statuses) {
                        SearchableFragment.this.statuses.put(status.getUserId(), status);
                    }
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            });
        }
    };

    /**
     * Latest known status per user id, filled by statusChangedReceiver and read by rows, clicks
     * and checkForOffline; nothing here removes entries.
     */
    private final Map<String, NewStatus> statuses = new HashMap<>();

    /**
     * Keeps exactly one of the spinner and list containers visible; getView must be non-null, so
     * this works only while the fragment's view exists.
     */
    private void setListProgressBarVisibility(boolean visible) {
        getView().findViewById(R.id.progressContainer).setVisibility(visible ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.listContainer).setVisibility(!visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param query search query.
     * @return A new instance of fragment SearchableFragment.
     */
    public static SearchableFragment newInstance(String query) {
        SearchableFragment fragment = new SearchableFragment();
        Bundle args = new Bundle();
        // The "query" key is read back in onCreate.
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchableFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            query = getArguments().getString("query");
        }
        // Keeps this instance across configuration changes, so query, addedData, statuses and
        // dbSearch survive activity recreation.
        setRetainInstance(true);
    }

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container,
                false);
    }

    //register receivers for search results and status changes, then request the search
    @Override
    public void onStart() {
        super.onStart();
        // Only dbSearch mode waits on a results broadcast, so only then is the spinner shown.
        if (dbSearch) setListProgressBarVisibility(true);
        else setListProgressBarVisibility(false);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchResultsReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusChangedReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.BUDDY_STATUS_CHANGED"));
        Intent i = new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_REQUESTED");
        i.putExtra("query", query);
        // Sent after both receivers are registered so the results broadcast finds a receiver; the
        // request goes out in both modes.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Results or statuses broadcast while stopped are dropped, and the request in onStart
        // fetches them again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchResultsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusChangedReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, a still-pending post from updateListView returns without
        // drawing.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
            // Wraps the tapped STUser and gives it the known status type, or 0 when none is known,
            // which checkForOffline also counts as offline. The user and a chat are stored before
            // the listener gets the id, so the chat exists when it is opened.
            User user = new User((STUser) getListAdapter().getItem(position));
            user.setStatus(new STUserStatus(statuses.containsKey(user.getId().getId()) ?
                                                statuses.get(user.getId().getId()).getStatusType()
                                                : (short) 0, 0, null));
            ContentProviderHelper.addUser(user, getActivity());
            ContentProviderHelper.addChat(user.getId().getId(), user.getSimpleName(), getActivity());
            mListener.onItemClick(user.getId().getId());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Register context menu for listview
        registerForContextMenu(getListView());
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        boolean result = true;

        // Only the remove item is handled here. The list is rebuilt from addedData, sorted by
        // display name, not from the current adapter.
        if (item.getItemId() == CONTEXT_MENU_REMOVE) {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                            .getMenuInfo();
                    // Removal from the set goes by equals on the row's object.
                    Object user = getListAdapter().getItem(info.position);
                    addedData.remove(user);
                    Object[] data = addedData.toArray();
                    Arrays.sort(data, new Comparator<Object>() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return ((STUser) lhs).getDisplayName().compareTo(((STUser) rhs).getDisplayName());
                        }
                    });
                    setListAdapter(new SearchResultsAdapter(getActivity(), 0, data));
                    mListener.onChangeList(data.length);
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                }
            });
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Empties addedData and shows an empty list, reporting a length of 0 to the listener.
     */
    public void clearData() {
        getListView().post(new Runnable() {
            @Override
            public void run() {
                addedData.clear();
                Object[] data = addedData.toArray();
                setListAdapter(new SearchResultsAdapter(getActivity(), 0, data));
                mListener.onChangeList(data.length);
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            }
        });
    }

    @SuppressWarnings("EmptyMethod")
    public interface OnFragmentInteractionListener {

        void onItemClick(String chatId);

        void onChangeList(int length);
    }

    /**
     * The resource id passed is 0 and unused, as getView inflates its own row layout.
     */
    private class SearchResultsAdapter extends ArrayAdapter<Object> {

        public SearchResultsAdapter(Context context, int textViewResourceId,
                                    Object[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate our custom layout if needed
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.user_simple, parent, false);
            }

            // Find views
            STUser user = (STUser) getItem(position);
            TextView loginNameView = (TextView) convertView
                    .findViewById(R.id.user_name);
            TextView userStatusDesc = (TextView) convertView
                    .findViewById(R.id.status_message);

            loginNameView.setText(user.getDisplayName());

            // Without a known status the row shows the layout's offline icon, also when recycled.
            if (statuses.containsKey(user.getId().getId())) {
                Status userStatus = statuses.get(user.getId().getId());
                ((ImageView) convertView
                        .findViewById(R.id.status_icon)).setImageResource(IconUtil
                        .getStatusResourceId(userStatus.getStatusType()));
                // An empty or null description hides the second line so a recycled row shows no
                // stale text.
                if (TextUtils.isEmpty(userStatus.getStatusDescription())) {
                    userStatusDesc.setVisibility(View.GONE);
                } else {
                    userStatusDesc.setText(userStatus.getStatusDescription());
                    userStatusDesc.setVisibility(View.VISIBLE);
                }
            } else {
                ((ImageView) convertView.findViewById(R.id.status_icon)).setImageResource(R.drawable.stat_dsc);
                userStatusDesc.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Returns a fresh unsorted array; changing it leaves addedData as it is.
     */
    public Object[] getData() {
        return addedData.toArray();
    }

    /**
     * Returns true as soon as any user has no known status or status type 0, and false when all
     * have another type or the input is empty.
     */
    public boolean checkForOffline(Object... data) {
        for (Object user : data) {
            // users without a known status are treated as offline
            NewStatus status = statuses.get(((STUser) user).getId().getId());
            if (status == null || status.getStatusType() == 0) {
                return true;
            }
        }
        return false;
    }
}

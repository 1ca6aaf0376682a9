/*
 * Lets the user pick people to invite into the active chat. A submitted search comes back as
 * ACTION_SEARCH and is forwarded by local broadcast. The results arrive in searchResultsReceiver,
 * which stores and sorts them and requests their statuses. statusChangedReceiver then builds the
 * suggestion rows with status icons, and a tapped suggestion is added to the SearchableFragment
 * list. Meanwhile the chat loader finds the active chat, and for a chat that is not a multichat it
 * chains the user loader. inviteBtnClick broadcasts the picked users with the chat's id, name and
 * flag, then finishes.
 */
package com.syvetia.gomel.andy.chat.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.NewStatus;
import com.syvetia.gomel.andy.chat.fragment.InviteFragment;
import com.syvetia.gomel.andy.chat.fragment.SearchableFragment;
import com.syvetia.gomel.andy.chat.util.IconUtil;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class InviteActivity extends AndyActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SearchableFragment.OnFragmentInteractionListener {
    private static final String TAG = InviteActivity.class.getSimpleName();

    /**
     * Item id of the remove entry added to the list's context menu.
     */
    private static final int CONTEXT_MENU_REMOVE = 1;
    /**
     * Tell the loader callbacks apart. The user loader is started only after the chat loader has
     * delivered a chat that is not a multichat.
     */
    private static final int CHAT_LOADER_ID = -202;
    private static final int USER_LOADER_ID = -203;

    private String query;                               // user-defined search term

    private SearchView searchViewAction = null;


    /**
     * Suggestion row layout. TEXT_1 holds the display name, ICON_1 the status icon resource id,
     * and INTENT_DATA the user id, which onSuggestionClick reads back.
     */
    private static final String[] columns = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
    };

    /**
     * The latest search results as STUser objects, replaced on each result broadcast and read when
     * status rows are built. Null until the first result.
     */
    private Object[] data = null;

    /**
     * chatCursor sits on the first active chat row, or is null when none was loaded. userCursor
     * sits on the first user of a chat that is not a multichat.
     */
    private Cursor chatCursor;
    private Cursor userCursor;

    private static final String[] CHAT_PROJECTION = {
            "_id",
            "chat_name",
            "chat_id",
            "is_multichat"
    };

    private static final String[] USER_PROJECTION = {
            "user_id",
            "name"
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save the query in case of config change
        outState.putString(SearchManager.QUERY, query);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SearchManager.QUERY)) {
                query = savedInstanceState.getString(SearchManager.QUERY);
                Log.i(TAG, "query = savedInstanceState.getString(SearchManager.QUERY); query=" + query);
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_invite);

        SearchableFragment search = (SearchableFragment) getSupportFragmentManager().findFragmentByTag("searchable_fragment");
        search.setDbSearch(false); //deactivate clickable on db elements

        // If this activity is started via an intent with ACTION_SEARCH
        // handle the SEARCH_QUERY extra

        handleIntent(getIntent());
        // If the loader already exists and is not reset, restartLoader runs the query again.
        // Otherwise initLoader creates it.
        int loaderId = CHAT_LOADER_ID;
        Loader<Cursor> chatLoader = getSupportLoaderManager().getLoader(loaderId);

        if (chatLoader != null && !chatLoader.isReset()) {
            getSupportLoaderManager().restartLoader(loaderId, null, this);
        } else {
            getSupportLoaderManager().initLoader(loaderId, null, this);
        }

        // Registered for the activity's whole life and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(searchResultsReceiver,
                new IntentFilter("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this search rather than the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The search is not run here. The term goes out as SEARCH_REQUESTED, and results return
        // through searchResultsReceiver.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Log.d(TAG, "ACTION_SEARCH ");
            query = intent.getStringExtra(SearchManager.QUERY);
            Intent i = new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_REQUESTED");
            i.putExtra(SearchManager.QUERY, query);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Log.d(TAG, "ACTION_VIEW" + intent.getDataString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.search_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchViewAction = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        searchViewAction.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves selection to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                SearchableFragment search = (SearchableFragment) getSupportFragmentManager()
                        .findFragmentByTag("searchable_fragment");
                // The adapter returns its cursor moved to the tapped row. The user id and name are
                // read from it before anything else changes it.
                Cursor cursor = (Cursor) searchViewAction.getSuggestionsAdapter().getItem(position);
                STUser userItem = new STUser(new STId(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)), ""),
                        cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)), "");
                // The query is cleared only once the tapped row is read: clearing it may filter the
                // suggestions again at once, onto another cursor.
                searchViewAction.setQuery("", false);
                // The adapter closes the suggestion cursor as it lets it go.
                searchViewAction.getSuggestionsAdapter().changeCursor(null);
                // Status updates stop once a user has been picked, so the suggestion cursor that
                // is let go is not rebuilt.
                LocalBroadcastManager.getInstance(InviteActivity.this).unregisterReceiver(statusChangedReceiver);

                // The SearchableFragment appends the pick to its list, which reports size changes
                // back through onChangeList.
                search.updateListView(userItem);
                // Returning true stops the SearchView's default suggestion handling.
                return true;
            }
        });

        searchViewAction.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchViewAction.setQuery("", false);
                // Returning false leaves the submit to the SearchView's own handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Mirrors the typed text so onSaveInstanceState can save it.
                InviteActivity.this.query = query;
                return false;
            }
        });

        // The field opens expanded and focused. setQuery with false restores the saved text
        // without submitting it.
        searchViewAction.setIconifiedByDefault(false);
        searchViewAction.setIconified(false);
        searchViewAction.setQuery(query, false);

        // Links the view to this activity's searchable settings, so a submit arrives here as
        // ACTION_SEARCH.
        searchViewAction.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchViewAction.requestFocus();
        searchViewAction.performClick();

        return true;
    }

    @Override
    public void onItemClick(String query) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view gets the remove entry.
        if (v.getId() == android.R.id.list) {
            menu.add(0, CONTEXT_MENU_REMOVE, 0, R.string.remove);
        }
    }

    @Override
    public void onChangeList(int size) {
        InviteFragment invFrgm = (InviteFragment) getSupportFragmentManager().findFragmentByTag("invite_fragment");
        // Example: size 0 hides the button panel, and 1 or more shows it.
        invFrgm.showBtnPanel(size > 0);
    }

    public void inviteBtnClick(View v) {
        // Does nothing until the chat loader has delivered an active chat.
        if (chatCursor != null) {
            SearchableFragment search = (SearchableFragment) getSupportFragmentManager()
                    .findFragmentByTag("searchable_fragment");
            InviteFragment invFrgm = (InviteFragment) getSupportFragmentManager()
                    .findFragmentByTag("invite_fragment");

            // This local array is the picked list from the fragment, not the search results held
            // in the data field.
            Object[] data = search.getData();

            // If any picked user is offline, only a warning is shown and nothing is sent.
            if (search.checkForOffline(data)) {
                Toast.makeText(this, getText(R.string.warning_remove_offline), Toast.LENGTH_LONG).show();
            } else

            {
                Intent i = new Intent("com.syvetia.gomel.andy.chat.util.INVITE_TO_GROUP_CHAT");

                boolean isMultichat = chatCursor.getInt(chatCursor.getColumnIndex("is_multichat")) != 0;

                i.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USERS_OBJECT_ARRAY", data);

                // For a chat that is not a multichat, the user from the user loader goes along as
                // the auto-join user. That extra is skipped if the user loader has not yet
                // delivered.
                if (!isMultichat && userCursor != null) {
                    STUser user = new STUser(new STId(userCursor.getString(userCursor.getColumnIndex("user_id")), ""),
                            userCursor.getString(userCursor.getColumnIndex("name")), "");

                    i.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_AUTO_JOIN_USER", user);
                }
                i.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID", chatCursor.getString(chatCursor.getColumnIndex("chat_id")));
                i.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_NAME", invFrgm.getChatName());
                i.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_IS_MULTICHAT", isMultichat);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                finish();
            }
        }
    }

    public void removeBtnClick(View v) {
        SearchableFragment search = (SearchableFragment) getSupportFragmentManager()
                .findFragmentByTag("searchable_fragment");
        // Empties the picked list.
        search.clearData();
    }


    private final BroadcastReceiver searchResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            data = (Object[]) intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY");

            // Status updates are listened for again, since a suggestion pick unregisters this
            // receiver.
            LocalBroadcastManager.getInstance(InviteActivity.this).registerReceiver(statusChangedReceiver,
                    new IntentFilter("com.syvetia.gomel.andy.chat.util.BUDDY_STATUS_CHANGED"));

            Intent i = new Intent("com.syvetia.gomel.andy.chat.util.STATUS_REQUEST");
            i.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER", (Serializable) data);
            LocalBroadcastManager.getInstance(InviteActivity.this).sendBroadcast(i);

            // Sorted in place by display name, so suggestion rows come out in that order.
            // String.compareTo is case-sensitive: "Bob" sorts before "alice".
            Arrays.sort(data, new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    return ((STUser) a).getDisplayName().compareTo(((STUser) b).getDisplayName());
                }
            });
        }
    };

    /**
     * Last known status per user id. It builds up across broadcasts, and a newer status for the
     * same id overwrites the old one.
     */
    private final Map<String, NewStatus> statuses = new HashMap<String, NewStatus>();

    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<NewStatus> activeStatuses = (ArrayList<NewStatus>) intent.
                    getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ACTIVE_STATUSES");

            for (NewStatus item : activeStatuses) {
                statuses.put(item.getUserId(), item);
            }

            MatrixCursor cursor = new MatrixCursor(columns);

            // Gives each row a _id of 0, 1, 2 and so on, in sorted order.
            int i = 0;
            short statusId;

            for (Object obj : data) {
                STUser user = (STUser) obj;

                try {
                    // get returns null for an id with no status entry, so getStatusType throws and
                    // the catch below supplies the fallback.
                    statusId = statuses.get(user.getId().getId()).getStatusType();
                } catch (Exception e) {
                    //fall back to -32768 if the user has no known status
                    statusId = -32768;
                }

                // Values follow the columns order: _id, name, an empty second line, the icon
                // resource id as text, and the user id.
                cursor.addRow(new String[]{Integer.toString(i++), user.getDisplayName(), "",
                        String.valueOf(IconUtil.getStatusResourceId(statusId)), user.getId().getId()});
            }

            // changeCursor swaps in the new rows and closes the previous suggestion cursor.
            searchViewAction.getSuggestionsAdapter().changeCursor(cursor);
            searchViewAction.getSuggestionsAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if (id == CHAT_LOADER_ID) {

            loader = new CursorLoader(this, AndyContract.Chats.CONTENT_ACTIVE_CHAT_URI,
                    CHAT_PROJECTION, null, null, null);
        }
        else if (id == USER_LOADER_ID) {
            // The users URI needs the chat id, so with no chat row no loader is created.
            if (chatCursor == null || chatCursor.getCount() < 1) {
                Log.e(TAG, "Chat loading problem");
                return loader;
            }

            // Only the first chat row is used.
            if (chatCursor.getCount() > 1) {
                Log.e(TAG, "Load more then one chat");
            }

            loader = new CursorLoader(this, AndyContract.Chats
                    .buildUsersDirUri(chatCursor.getString(chatCursor.getColumnIndex("chat_id"))),
                    USER_PROJECTION, null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        if (id == CHAT_LOADER_ID) {
            chatCursor = cursor;
            // With no active chat there is nothing to invite to, and inviteBtnClick does nothing.
            if (!chatCursor.moveToFirst()) {
                chatCursor = null;
                return;
            }

            // A chat that is not a multichat chains the user loader and is labelled "Group chat".
            // A multichat shows its own name.
            boolean isMultiChat = chatCursor.getInt(chatCursor.
                    getColumnIndex("is_multichat")) != 0;
            String chatName = chatCursor
                    .getString(chatCursor.getColumnIndex("chat_name"));

            InviteFragment invFrgm = (InviteFragment) getSupportFragmentManager()
                    .findFragmentByTag("invite_fragment");

            if (!isMultiChat) {
                Loader<Cursor> userLoader = getSupportLoaderManager().getLoader(USER_LOADER_ID);

                // Same restart-or-init choice as for the chat loader.
                if (userLoader != null && !userLoader.isReset()) {
                    getSupportLoaderManager().restartLoader(USER_LOADER_ID, null, this);
                } else {
                    getSupportLoaderManager().initLoader(USER_LOADER_ID, null, this);
                }

                invFrgm.fillChatName("Group chat");
            } else {
                invFrgm.fillChatName(chatName);
            }
        } else if (id == USER_LOADER_ID) {
            userCursor = cursor;
            // Positions the cursor on the first user, which inviteBtnClick reads.
            userCursor.moveToFirst();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();

        // The loader is releasing its cursor, so the reference is dropped. inviteBtnClick does
        // nothing while chatCursor is null.
        if (id == CHAT_LOADER_ID) {
            chatCursor = null;
        } else if (id == USER_LOADER_ID) {
            userCursor = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LocalBroadcastManager ignores a receiver that is not registered, so this is fine even
        // after a pick has unregistered the status receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchResultsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusChangedReceiver);
    }
}

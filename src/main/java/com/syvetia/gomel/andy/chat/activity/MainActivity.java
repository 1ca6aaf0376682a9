/*
 * Runs in one of two modes, chosen in onCreate by whether the intent carries a chat id: a chat
 * screen holding a ChatFragment for the chat it marks active, or the tabbed lists fed by two
 * cursor loaders. Most menu and list actions turn into local broadcasts for the service, or into
 * fragments stacked over the tabs. The back stack decides whether the tabs and the group menu
 * items show. Fields keep the contact and alert being edited so the alert fragments can read them
 * back through the listener methods.
 */
package com.syvetia.gomel.andy.chat.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.component.SearchListAdapter;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.fragment.AlertEditorFragment;
import com.syvetia.gomel.andy.chat.fragment.AlertsFragment;
import com.syvetia.gomel.andy.chat.fragment.ChangeStatusFragment;
import com.syvetia.gomel.andy.chat.fragment.ChatFragment;
import com.syvetia.gomel.andy.chat.fragment.PersonInfoFragment;
import com.syvetia.gomel.andy.chat.fragment.SearchableFragment;
import com.syvetia.gomel.andy.chat.fragment.SettingsFragment;
import com.syvetia.gomel.andy.chat.fragment.UserToGroupFragment;
import com.syvetia.gomel.andy.chat.service.ContactHelper;
import com.syvetia.gomel.andy.chat.util.Constant;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.syvetia.gomel.andy.chat.util.UserIconHelper;
import com.syvetia.gomel.andy.chat.xml.Alert;
import com.syvetia.gomel.andy.chat.xml.AlertProperties;
import com.syvetia.gomel.andy.chat.xml.EventType;
import com.pelrara.sametime.core.types.STGroup;

import java.util.HashMap;

/**
 * The home screen: a contacts tab with the groups of the contact list and a chats tab with the
 * open chats, under the screens of the options and context menus (own status, directory search,
 * adding a contact or a group, a person's details, presence alerts, settings). Started with a chat
 * id it shows that chat alone, so closing the chat finishes only that screen. Every screen closes
 * when the session ends.
 */
public class MainActivity extends AndyActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        FragmentManager.OnBackStackChangedListener, SearchableFragment.OnFragmentInteractionListener,
        UserToGroupFragment.OnFragmentInteractionListener, AlertsFragment.OnFragmentInteractionListener,
        AlertEditorFragment.OnFragmentInteractionListener {

    private static final String EXTRA_TAB = "com.syvetia.gomel.andy.chat.util.tab";
    /**
     * Its presence switches the activity into chat-screen mode; startChat sets it together with
     * the enforce flag.
     */
    private static final String EXTRA_CHAT_ID = "com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID";
    private static final String EXTRA_ENFORCE_CHAT = "com.syvetia.gomel.andy.chat.util.EXTRA_ENFORCE_CHAT";
    /**
     * Bundle key under which alertUserId survives recreation while the alerts screen is shown.
     */
    private static final String ALERT_USER_ID_KEY = "alertUserId";

    /**
     * Values of the tab extra; a missing extra shows the contacts.
     */
    private static final int TAB_CONTACTS = 0;
    private static final int TAB_CHATS = 1;

    /**
     * Two loaders, one per list, told apart in the loader callbacks by these ids.
     */
    private static final int GROUPS_LOADER_ID = -601;
    private static final int CHATS_LOADER_ID = -602;

    /**
     * Group id of every context menu item added here, so onContextItemSelected can pass other
     * items to the superclass.
     */
    private static final int CONTACT_MENU_GROUP = 61;
    private static final int CONTACT_MENU_INFO = 1;
    private static final int CONTACT_MENU_ALERTS = 2;
    private static final int CONTACT_MENU_REMOVE = 3;
    /**
     * Compared with getItemId() in askName to tell a rename from the options menu items that share
     * that dialog.
     */
    private static final int GROUP_MENU_RENAME = 4;
    private static final int GROUP_MENU_DELETE = 5;

    /**
     * The "_id" column is required by the cursor adapters, and the group's _id becomes the group
     * id passed in click callbacks and broadcasts.
     */
    private static final String[] GROUPS_PROJECTION = {
            "_id",
            "name",
            "expanded",
            "type"
    };

    /**
     * Child rows read user_id and name directly from these columns when opening a chat or a
     * context menu action.
     */
    private static final String[] USERS_PROJECTION = {
            "_id",
            "user_id",
            "name",
            "status",
            "message",
            "photo",
            "has_alert"
    };

    /**
     * The unread count column is bound to the second text line and formatted by the view binder.
     */
    private static final String[] CHATS_PROJECTION = {
            "_id",
            "chat_id",
            "chat_name",
            "unread_meggages_count"
    };

    /**
     * Set once in onCreate; when true, the list views and adapters are never created, so every
     * code path that uses them either checks this flag or is reachable only from the tabs.
     */
    private boolean chatScreen;
    private ExpandableListView contacts;
    private ContactsAdapter contactsAdapter;
    private SimpleCursorAdapter chatsAdapter;

    /**
     * The contact whose alerts the AlertsFragment shows, read back by it through getAlertUserId.
     */
    private String alertUserId;
    /**
     * Row id and values of the alert opened in the editor, set by editAlert just before the editor
     * fragment is shown.
     */
    private int alertId;
    private AlertProperties currentlyEditableAlert;

    private final BroadcastReceiver loggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes every instance, including each chat screen, when the session ends.
            finish();
        }
    };

    /**
     * The public groups that the group search found, to pick one to add; the search runs while
     * the tabs are shown, where no user search waits for its results.
     */
    private final BroadcastReceiver groupSearchResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in askName just before each search request and removed on its first
            // result, so one request opens exactly one dialog.
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
            final Object[] groups = (Object[]) intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY");
            new AlertDialog.Builder(MainActivity.this, R.style.AppTheme_Dialog).setTitle(R.string.menu_add_public_group)
                    .setAdapter(new SearchListAdapter(groups, getLayoutInflater()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen result is handed back as a group to add, using its
                            // position in the same array the list shows.
                            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(
                                    ContactHelper.createNewGroupIntent(MainActivity.this, (STGroup) groups[which]));
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    };

    /**
     * Status changes update user rows only, so the groups are loaded again to show them.
     */
    private final ContentObserver usersObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Restarting reruns the groups query; onLoadFinished then swaps in the new cursor and
            // reapplies the expanded state.
            getSupportLoaderManager().restartLoader(GROUPS_LOADER_ID, null, MainActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LocalBroadcastManager.getInstance(this).registerReceiver(loggedOutReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.LOGGED_OUT"));
        getFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState != null) {
            // Restores the contact whose alerts were being shown, so that fragment can read it
            // again after recreation.
            alertUserId = savedInstanceState.getString(ALERT_USER_ID_KEY);
        }

        String chatId = getIntent().getStringExtra(EXTRA_CHAT_ID);
        chatScreen = chatId != null;
        if (chatScreen) {
            // Marks the chat active before the fragment shows it, and the enforce flag also
            // reopens a chat that was closed.
            activateChat(chatId, getIntent().getBooleanExtra(EXTRA_ENFORCE_CHAT, false));
            findViewById(R.id.home).setVisibility(View.GONE);
            // On recreation the fragment manager restores the ChatFragment itself, so adding it
            // again would stack a second copy.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction().add(R.id.fragment_container, new ChatFragment()).commit();
            }
            // The chat screen sets up no lists, loaders or observer.
            return;
        }

        contacts = (ExpandableListView) findViewById(R.id.contacts);
        contacts.setAdapter(contactsAdapter = new ContactsAdapter());
        contacts.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The service keeps the state in the contact list; the list view expands or
                // collapses the group itself.
                Intent intent = new Intent("com.syvetia.gomel.andy.chat.INTENT_GROUP_STATE_CHANGED");
                // The id is the group row's _id, and the flag is the state after this click: a
                // collapsed group sends true.
                intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_GROUP_ID", id);
                intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_GROUP_EXPANDED", !parent.isGroupExpanded(groupPosition));
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                // Returning false lets the list view expand or collapse the group as usual.
                return false;
            }
        });
        contacts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Cursor cursor = contactsAdapter.getChild(groupPosition, childPosition);
                String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                // Records the chat row before opening it, so the chat screen finds the chat by its
                // id, which here is the user id.
                ContentProviderHelper.addChat(userId, cursor.getString(cursor.getColumnIndex("name")), MainActivity.this);
                startChat(userId);
                return true;
            }
        });
        registerForContextMenu(contacts);

        ListView chats = (ListView) findViewById(R.id.chats);
        chatsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"chat_name", "unread_meggages_count"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        chatsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning false for text1 leaves the default binding to set the chat name.
                if (view.getId() != android.R.id.text2) {
                    return false;
                }
                int unread = cursor.getInt(columnIndex);
                ((TextView) view).setText(unread > 0 ? getString(R.string.unread_messages, unread) : "");
                return true;
            }
        });
        chats.setAdapter(chatsAdapter);
        chats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) chatsAdapter.getItem(position);
                startChat(cursor.getString(cursor.getColumnIndex("chat_id")));
            }
        });

        getSupportLoaderManager().initLoader(GROUPS_LOADER_ID, null, this);
        getSupportLoaderManager().initLoader(CHATS_LOADER_ID, null, this);
        // Passing true also reports changes on URIs below the users URI; onDestroy unregisters the
        // observer only in this mode, because only this mode registered it.
        getContentResolver().registerContentObserver(AndyContract.Users.CONTENT_URI, true, usersObserver);

        // Any value other than TAB_CHATS shows the contacts.
        showTab(getIntent().getIntExtra(EXTRA_TAB, TAB_CONTACTS));
        // Sets the first visibility of the tabs and the menu before any back stack change has
        // happened.
        onBackStackChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loggedOutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupSearchResultsReceiver);
        getFragmentManager().removeOnBackStackChangedListener(this);
        if (!chatScreen) {
            getContentResolver().unregisterContentObserver(usersObserver);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ALERT_USER_ID_KEY, alertUserId);
    }

    public void onClickTab(View v) {
        showTab(v.getId() == R.id.tab_chats ? TAB_CHATS : TAB_CONTACTS);
    }

    private void showTab(int tab) {
        contacts.setVisibility(tab == TAB_CHATS ? View.GONE : View.VISIBLE);
        findViewById(R.id.chats).setVisibility(tab == TAB_CHATS ? View.VISIBLE : View.GONE);
        // The button of the tab already shown is disabled, so only the other tab can be clicked.
        findViewById(R.id.tab_contacts).setEnabled(tab == TAB_CHATS);
        findViewById(R.id.tab_chats).setEnabled(tab != TAB_CHATS);
    }

    /**
     * Makes the chat the active one, which the chat screen shows; enforcing also opens it when it
     * was closed.
     */
    private void activateChat(String chatId, boolean enforce) {
        ContentValues values = new ContentValues();
        values.put("is_active", 0);
        // The first update clears the flag on every other chat and the second sets it on this one,
        // so this chat ends up as the only active one.
        getContentResolver().update(AndyContract.Chats.CONTENT_URI, values, "chat_id<>?", new String[]{chatId});
        values.put("is_active", 1);
        if (enforce) {
            // Chats with is_opened=1 are the ones the chats loader lists.
            values.put("is_opened", 1);
        }
        getContentResolver().update(AndyContract.Chats.buildChatUri(chatId), values, null, null);
    }

    private void startChat(String chatId) {
        // Opens a new chat-screen instance of this activity rather than changing the one showing
        // the tabs.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_CHAT_ID, chatId);
        intent.putExtra(EXTRA_ENFORCE_CHAT, true);
        startActivity(intent);
    }

    /**
     * Shows the screen over the tabs; Back returns to them.
     */
    private void showFragment(Fragment fragment, String tag) {
        // The tag names both the fragment and its back stack entry; onPrepareOptionsMenu and the
        // save item look the fragment up by it.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag).commit();
    }

    @Override
    public void onBackStackChanged() {
        if (!chatScreen) {
            // The tabs show only while no fragment is stacked over them.
            findViewById(R.id.home).setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
        }
        // Reruns onPrepareOptionsMenu so the save item and the group items follow the new stack.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (chatScreen) {
            // The chat screen gets no search or main menu.
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.search_menu, menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each submitted query stacks a new search screen over the current one.
                showFragment(SearchableFragment.newInstance(query), "searchable_fragment");
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false leaves the SearchView's default handling of typing in place.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem save = menu.findItem(R.id.menu_save);
        // The item is absent on the chat screen, where no menu was inflated.
        if (save != null) {
            // Save shows only while the add-contact screen is in the fragment manager, which is
            // what lets menu_save cast that fragment safely below.
            save.setVisible(getFragmentManager().findFragmentByTag("user_to_group") != null);
        }
        menu.setGroupVisible(R.id.menu_groups, getFragmentManager().getBackStackEntryCount() == 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_status:
                showFragment(new ChangeStatusFragment(), "change_status");
                return true;
            case R.id.menu_add_contact:
                showFragment(new UserToGroupFragment(), "user_to_group");
                return true;
            case R.id.menu_new_group:
            case R.id.menu_add_public_group:
                // Both items open the same name dialog with no group id and empty text; askName
                // tells them apart by the item id.
                askName(item, 0, null);
                return true;
            case R.id.menu_save:
                ((UserToGroupFragment) getFragmentManager().findFragmentByTag("user_to_group")).save();
                return true;
            case R.id.menu_settings:
                showFragment(new SettingsFragment(), "settings");
                return true;
            case R.id.menu_history:
                startActivity(new Intent(this, HistoryContainerActivity.class));
                return true;
            case R.id.menu_logout:
                // This screen closes only when the LOGGED_OUT broadcast reaches loggedOutReceiver.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syvetia.gomel.andy.chat.util.SERVER_STOP"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The context menu is registered only for the contacts list, so the info is always an
        // expandable list one.
        long position = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
        if (ExpandableListView.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            menu.add(CONTACT_MENU_GROUP, CONTACT_MENU_INFO, 0, R.string.contact_info);
            menu.add(CONTACT_MENU_GROUP, CONTACT_MENU_ALERTS, 0, R.string.contact_alerts);
            // Contacts can be removed only from a private group, and only a private group can be
            // renamed, while every group can be deleted.
            if (isPrivateGroup(position)) {
                menu.add(CONTACT_MENU_GROUP, CONTACT_MENU_REMOVE, 0, R.string.remove);
            }
        } else if (ExpandableListView.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            if (isPrivateGroup(position)) {
                menu.add(CONTACT_MENU_GROUP, GROUP_MENU_RENAME, 0, R.string.rename);
            }
            menu.add(CONTACT_MENU_GROUP, GROUP_MENU_DELETE, 0, R.string.delete);
        }
    }

    /**
     * Only a private group's members can be removed and its name changed; a public group's are the
     * server's.
     */
    private boolean isPrivateGroup(long position) {
        Cursor group = contactsAdapter.getGroup(ExpandableListView.getPackedPositionGroup(position));
        // Any other type value, null included, counts as not private.
        return "private".equals(group.getString(group.getColumnIndex("type")));
    }

    /**
     * Asks for a name under the item's title: a new private group's, a group's new name, or the
     * name to search the public groups for.
     */
    private void askName(final MenuItem item, final long groupId, String name) {
        // Starts filled with the current name when renaming, and empty otherwise.
        final EditText text = new EditText(this);
        text.setText(name);
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog).setTitle(item.getTitle()).setView(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = text.getText().toString();
                        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(MainActivity.this);
                        // A menu_add_public_group item, or any other item id, falls through to the
                        // public group search.
                        if (item.getItemId() == R.id.menu_new_group) {
                            broadcasts.sendBroadcast(ContactHelper.createNewPrivateGroupIntent(MainActivity.this, name));
                        } else if (item.getItemId() == GROUP_MENU_RENAME) {
                            broadcasts.sendBroadcast(ContactHelper.createRenameGroupIntent(MainActivity.this, groupId, name));
                        } else {
                            // The receiver is registered before the request goes out, so it is
                            // already listening when the results are broadcast.
                            broadcasts.registerReceiver(groupSearchResultsReceiver,
                                    new IntentFilter("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE"));
                            broadcasts.sendBroadcast(new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_GROUP_REQUESTED").putExtra("query", name));
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other context menus go to the superclass.
        if (item.getGroupId() != CONTACT_MENU_GROUP) {
            return super.onContextItemSelected(item);
        }
        long position = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition;
        int groupPosition = ExpandableListView.getPackedPositionGroup(position);
        if (item.getItemId() == GROUP_MENU_RENAME) {
            Cursor group = contactsAdapter.getGroup(groupPosition);
            // The dialog starts with the group's current name, and the rename goes out under the
            // group row's id.
            askName(item, contactsAdapter.getGroupId(groupPosition), group.getString(group.getColumnIndex("name")));
            return true;
        } else if (item.getItemId() == GROUP_MENU_DELETE) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(ContactHelper.createDeleteGroupIntent(this, contactsAdapter.getGroupId(groupPosition)));
            return true;
        }
        // Only child items reach this point, because both group items return above.
        Cursor cursor = contactsAdapter.getChild(groupPosition, ExpandableListView.getPackedPositionChild(position));
        String userId = cursor.getString(cursor.getColumnIndex("user_id"));
        switch (item.getItemId()) {
            case CONTACT_MENU_INFO:
                showFragment(PersonInfoFragment.newInstance(userId), "person_info");
                break;
            case CONTACT_MENU_ALERTS:
                // Kept so the alerts screen can read the contact back and so it survives
                // recreation.
                alertUserId = userId;
                showFragment(new AlertsFragment(), "alerts");
                break;
            case CONTACT_MENU_REMOVE:
                LocalBroadcastManager.getInstance(this).sendBroadcast(ContactHelper.createDeleteContactIntent(this, userId,
                        contactsAdapter.getGroupId(groupPosition)));
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(String chatId) {
        startChat(chatId);
    }

    @Override
    public void onChangeList(int length) {
    }

    @Override
    public void onSave() {
        // Both saving and reverting return to the screen that lay beneath.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onReverted() {
        getFragmentManager().popBackStack();
    }

    @Override
    public String getAlertUserId() {
        return alertUserId;
    }

    @Override
    public void editAlert(int alertId, AlertProperties alertProperties) {
        this.alertId = alertId;
        currentlyEditableAlert = alertProperties;
        showFragment(new AlertEditorFragment(), "alert_editor");
    }

    @Override
    public int getAlertId() {
        return alertId;
    }

    @Override
    public AlertProperties getCurrentlyEditableAlert() {
        return currentlyEditableAlert;
    }

    /**
     * The service stores the alert and the screen lists its row; both keep the alert's internal
     * id.
     */
    @Override
    public void insertAlert(AlertProperties alertProperties) {
        // The object built here travels in the broadcast; alertWhen must be a valid EventType
        // ordinal, since it indexes values() directly.
        Alert alert = new Alert(new HashMap<String, String>());
        alert.setTargetId(alertProperties.getUserId());
        alert.setEventType(EventType.values()[alertProperties.getAlertWhen()].getName());
        alert.setCustomMessage(alertProperties.getNote());
        // Only 1 counts as true for these flags: 1 gives true, and 0 or any other value gives
        // false.
        alert.setRecurring(alertProperties.getRecurring() == 1);
        alert.setDisplayPopup(alertProperties.getDisplayNotification() == 1);
        alert.setPlaySound(alertProperties.getPlaySoundVibrate() == 1);

        ContentValues values = getAlertValues(alertProperties);
        // Only an inserted row gets the internal id; updates rewrite the other columns and leave
        // it unchanged.
        values.put("alert_internal_id", alert.getInternalId());
        getContentResolver().insert(AndyContract.Alerts.CONTENT_URI, values);

        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_RECEIVED");
        intent.putExtra("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ACTION", Constant.ALERT_CHANGE_ACTION_INSERT);
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ALERT", alert);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The service reads the changed alert back from its row.
     */
    @Override
    public void updateAlert(int id, AlertProperties alertProperties) {
        getContentResolver().update(AndyContract.Alerts.buildAlertUri(String.valueOf(id)), getAlertValues(alertProperties), null, null);

        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_RECEIVED");
        intent.putExtra("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ACTION", Constant.ALERT_CHANGE_ACTION_UPDATE);
        // Only the row id is sent, not an Alert object.
        intent.putExtra("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ALERT_ID", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void deleteAlert(int alertInternalId) {
        // No row is removed here; the broadcast carries only the internal id.
        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_RECEIVED");
        intent.putExtra("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ACTION", Constant.ALERT_CHANGE_ACTION_DELETE);
        intent.putExtra("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ALERT_INTERNAL_ID", alertInternalId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * These are the columns shared by insert and update.
     */
    private static ContentValues getAlertValues(AlertProperties alertProperties) {
        ContentValues values = new ContentValues();
        values.put("user_id", alertProperties.getUserId());
        values.put("alert_when", alertProperties.getAlertWhen());
        values.put("note", alertProperties.getNote());
        values.put("recurring", alertProperties.getRecurring());
        values.put("display_notification", alertProperties.getDisplayNotification());
        values.put("play_sound_and_vibrate", alertProperties.getPlaySoundVibrate());
        return values;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == GROUPS_LOADER_ID) {
            // Every group is loaded, sorted by name, and its contacts come from getChildrenCursor.
            return new CursorLoader(this, AndyContract.Groups.CONTENT_URI, GROUPS_PROJECTION, null, null, "name");
        }
        // Any id other than the groups one loads the open chats, sorted by name.
        return new CursorLoader(this, AndyContract.Chats.CONTENT_URI, CHATS_PROJECTION, "is_opened=1", null, "chat_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == GROUPS_LOADER_ID) {
            // changeCursor closes the cursor it replaces, and the group positions now follow this
            // cursor's row order.
            contactsAdapter.changeCursor(cursor);
            // Groups open as they were left in the contact list.
            for (int i = 0; cursor.moveToPosition(i); i++) {
                if (cursor.getInt(cursor.getColumnIndex("expanded")) != 0) {
                    contacts.expandGroup(i);
                } else {
                    contacts.collapseGroup(i);
                }
            }
        } else {
            // swapCursor leaves the old cursor open, since the loader owns and closes it.
            chatsAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == GROUPS_LOADER_ID) {
            // Drops the cursors the loaders are about to release.
            contactsAdapter.changeCursor(null);
        } else {
            chatsAdapter.swapCursor(null);
        }
    }

    /**
     * Groups with the contacts of each; a contact row shows the photo, status, alert mark and
     * status message.
     */
    private class ContactsAdapter extends SimpleCursorTreeAdapter {

        /**
         * There is no cursor until the groups loader delivers one. A group row shows its name, and
         * a child row binds its name and status message into the contact layout.
         */
        ContactsAdapter() {
            super(MainActivity.this, null, android.R.layout.simple_expandable_list_item_1, new String[]{"name"},
                    new int[]{android.R.id.text1}, R.layout.contact, new String[]{"name", "message"},
                    new int[]{R.id.user_name, R.id.status_message});
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Contacts are queried per group by the group's _id and sorted by name. The
            // hide-offline setting is read on each query, and it filters out rows whose status is
            // 0.
            return getContentResolver().query(AndyContract.Groups.buildUsersDirUri(groupCursor.getLong(groupCursor.getColumnIndex("_id"))),
                    USERS_PROJECTION, PreferencesUtil.getHideOfflineContacts(MainActivity.this) ? "status<>0" : null, null, "name");
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            // The superclass fills the two text fields first, and the helper then updates the rest
            // of the row from the same cursor.
            super.bindChildView(view, context, cursor, isLastChild);
            UserIconHelper.setStatusIcon(view, context, cursor);
        }
    }
}

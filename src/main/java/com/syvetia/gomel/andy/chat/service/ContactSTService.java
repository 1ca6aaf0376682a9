/*
 * Keeps the app's content provider in step with a server-side buddy list, and sends local edits
 * back to the server. Buddy-list events run on the service's executor. A loaded list goes to
 * parseBuddyList, which wipes all group rows and rebuilds them by walking the group tree with
 * getGroupContents. Public groups get their members by a separate content query, whose results
 * land in groupContentQueried and are written through upsert and addUsers. State is static and
 * shared by all instances: the service reference, a map from a group's local row id to its
 * XmlGroup, and the holder of save callbacks. The public edit methods change the in-memory list,
 * then the database, then call save; events 7 and 8 later pass the save result to the callbacks
 * stored in holder.
 */
package com.syvetia.gomel.andy.chat.service;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.User;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListEvent;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListListener;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListImpl;
import com.pelrara.sametime.buddylist.xml.internal.XmlGroupUtil;
import com.pelrara.sametime.buddylist.xml.internal.XmlPublicGroupImpl;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.lookup.GroupContentEvent;
import com.pelrara.sametime.lookup.GroupContentListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactSTService implements XmlBuddyListListener, GroupContentListener, ServiceStoppedListener {

    /**
     * Static, so each new instance replaces it and every static helper uses the service passed in
     * last. Helpers such as getUserInfo and save dereference it directly, so they throw
     * NullPointerException if no instance has been constructed yet.
     */
    private static STService stService;

    /**
     * Shared store for save callbacks. save puts a success/failure pair in, and events 7 and 8 in
     * handleBuddyListEvent hand the saved list to onSuccess or onFailure. put and onFailure are
     * declared to throw InterruptedException.
     */
    private static final Holder holder = new Holder();

    /**
     * Maps a group's local _id row id to the in-memory XmlGroup. UI code that knows only the row
     * id reaches the object through this map. It is filled by addGroup and upsert, and emptied
     * only by onStop.
     */
    private static final LongSparseArray<XmlGroup> groups = new LongSparseArray<XmlGroup>();

    private final BroadcastReceiver groupStateReceiver;

    private static final String TAG = ContactSTService.class.getSimpleName();


    /**
     * Package-private constructor. It publishes the service to the static field before anything
     * else, registers this object as a listener of the service, and starts listening for
     * expand/collapse broadcasts.
     */
    ContactSTService(STService stService) {
        ContactSTService.stService = stService;
        stService.addListener(this);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(stService);
        groupStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives id 0 and a collapsed state.
                Long id = intent.getLongExtra("com.syvetia.gomel.andy.chat.util.EXTRA_GROUP_ID", 0);
                boolean isExpanded = intent.getBooleanExtra("com.syvetia.gomel.andy.chat.util.EXTRA_GROUP_EXPANDED", false);

                ContentValues values = new ContentValues();
                values.put("expanded", isExpanded);
                // The database row is always updated. The XmlGroup flag is changed only when a
                // list is loaded and the id is mapped, so the server copy gets the new state only
                // on the next save.
                stService.getContentResolver().update(AndyContract.Groups.buildGroupUri(id), values, null, null);
                if (stService.getBuddyList() != null) {
                    XmlGroup group = groups.get(id);
                    if (group != null) {
                        group.setExpanded(isExpanded);
                    }
                }
            }
        };
        // Registered with LocalBroadcastManager, so only in-process senders using the same action
        // string reach it; onStop unregisters it.
        localBroadcastManager.registerReceiver(groupStateReceiver,
                new IntentFilter("com.syvetia.gomel.andy.chat.INTENT_GROUP_STATE_CHANGED"));
    }

    /**
     * Inserts one group row under parentId and maps the new row id to the group. Private groups
     * are keyed by name in group_id and other groups by their server id, which is why renameGroup
     * rewrites group_id. last_modified holds the buddy-list timestamp stored in preferences. No
     * duplicate check is made here.
     */
    private static long addGroup(XmlGroup group, long parentId) {

        ContentValues values = new ContentValues();
        values.put("group_id", XmlGroupUtil.isPrivateGroup(group) ? group.getName() : group.getId());
        values.put("parent_id", parentId);
        values.put("name", group.getName());
        values.put("expanded", group.isExpanded());
        values.put("type", group.getType());
        values.put("last_modified", PreferencesUtil.getBuddyListLastUpdated(stService));
        Uri uri = stService.getContentResolver().insert(AndyContract.Groups.CONTENT_URI, values);
        // The local row id is taken from the URI the insert returns.
        long id = Long.parseLong(AndyContract.Groups.getGroupId(uri));
        groups.put(id, group);
        return id;
    }

    /**
     * Creates or refreshes one child row for each local row of the parent group, because a public
     * group can be stored under several parents. Parent ids come from
     * ContentProviderHelper.getIdsByPublicGroup, and a null parent means the root (id 0). Each row
     * is matched by (group_id, parent_id): an update that touches nothing turns into an insert,
     * otherwise the row id is read back. For example, parent rows 5 and 9 give two child rows,
     * with parent_id 5 and 9, both mapped to the same XmlGroup.
     */
    private static void upsert(XmlGroup group, String parentGroupId) {

        long[] parentIds;
        if (parentGroupId == null) {
            parentIds = new long[]{0l};
        } else {
            parentIds = ContentProviderHelper.getIdsByPublicGroup(parentGroupId, stService);
        }

        // An empty parent-id array writes nothing.
        for (Long id : parentIds) {
            long localId;
            ContentValues values = new ContentValues();
            values.put("group_id", XmlGroupUtil.isPrivateGroup(group) ? group.getName() : group.getId());
            values.put("parent_id", id);
            values.put("name", group.getName());
            values.put("expanded", group.isExpanded());
            values.put("type", group.getType());
            values.put("last_modified", PreferencesUtil.getBuddyListLastUpdated(stService));
            // The same two values serve as selection args for both the update and the follow-up
            // query.
            String[] args = new String[]{
                    values.getAsString("group_id"),
                    values.getAsString("parent_id")
            };
            if (stService.getContentResolver()
                    .update(AndyContract.Groups.CONTENT_URI, values, "group_id=? and parent_id=?",
                            args) == 0) {
                Uri uri = stService.getContentResolver().insert(AndyContract.Groups.CONTENT_URI, values);
                localId = Long.parseLong(AndyContract.Groups.getGroupId(uri));
            } else {
                Cursor cursor = stService.getContentResolver().query(AndyContract.Groups.CONTENT_URI,
                        new String[]{"_id"}, "group_id=? and parent_id=?",
                        args, null);

                // Falls back to 0 when the row matched by the update can't be found again.
                if (cursor.moveToFirst()) {

                    localId = cursor.getLong(cursor.getColumnIndex("_id"));
                } else {
                    localId = 0;
                }
                cursor.close();

            }
            groups.put(localId, group);
        }
    }

    /**
     * Inserts the user row, then that user's membership row in groupId, in one batch, and then
     * asks for missing profile data. status starts at 0, the same value parseBuddyList uses to
     * reset statuses. has_alert comes from the alert service. Batch failures are rethrown
     * unchecked.
     */
    private static void addUser(User user, String displayName, long groupId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(AndyContract.Users.CONTENT_URI)
                .withValue("user_id", user.getId().getId())
                .withValue("name", displayName)
                .withValue("status", (short) 0)
                .withValue("has_alert", stService != null && stService.getAlertService().hasAlerts(user))
                .build());
        operations.add(ContentProviderOperation.newInsert(AndyContract.Groups.buildUsersDirUri(groupId))
                .withValue("user_id", user.getId().getId())
                .withValue("group_id", groupId)
                .build());

        try {
            // Operations run in list order, so the user row is inserted before its membership row.
            stService.getContentResolver().applyBatch("com.syvetia.gomel.andy.chat", operations);
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
        getUserInfo(user);
    }

    /**
     * Queries mail address and photo from the server only when no photo path is stored for the
     * user, or the stored file no longer exists. Users whose photo is cached on disk cause no
     * request. Nothing happens if the user-info service is not available yet.
     */
    public static void getUserInfo(STUser user) {
        Cursor c = stService.getContentResolver().query(AndyContract.Users.buildUserUri(user.getId().getId()),
                new String[]{"photo"}, null, null, null);
        String path = null;
        if (c != null) {
            // On a fresh cursor moveToNext lands on the first row; only that row is read.
            if (c.moveToNext()) {
                path = c.getString(c.getColumnIndex("photo"));
            }
            c.close();
        }
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            if (stService.getUserInfoService() != null) {
                stService.getUserInfoService().queryUser(user, new String[]{"MailAddress", "Photo", "ImagePath"});
            }
        }
    }

    /**
     * Builds one batch holding, for each user, a user row plus one membership row per group id.
     * For example, 2 users and group ids {5, 9} give 2 + 4 = 6 inserts. With no group ids only
     * user rows are added. The Iterable is walked twice, once for the batch and once for profile
     * queries, so it must be re-iterable.
     */
    private static void addUsers(Iterable<User> users, long... groupIds) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (User user : users) {
            operations.add(ContentProviderOperation.newInsert(AndyContract.Users.CONTENT_URI)
                    .withValue("user_id", user.getId().getId())
                    .withValue("name", user.getSimpleName())
                    .withValue("status", (short) 0)
                    .withValue("has_alert", stService != null && stService.getAlertService().hasAlerts(user))
                    .build());
            for (Long id : groupIds) {
                operations.add(ContentProviderOperation.newInsert(AndyContract.Groups.buildUsersDirUri(id))
                        .withValue("user_id", user.getId().getId())
                        .withValue("group_id", id)
                        .build());
            }
        }
        try {
            stService.getContentResolver().applyBatch("com.syvetia.gomel.andy.chat", operations);
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
        for (User user : users) {
            getUserInfo(user);
        }
    }

    /**
     * Adds the users under every local row of the public group that has this server id.
     */
    private static void addUsers(Iterable<User> users, String publicGroupId) {
        addUsers(users, ContentProviderHelper.getIdsByPublicGroup(publicGroupId, stService));
    }

    /**
     * Stores the callbacks, stamps the list with the current time in milliseconds as a string, and
     * sends it to the server. The outcome comes back later as event 7 or 8. If put is interrupted,
     * the error is logged and the save still goes ahead. case 3 passes null for both callbacks.
     */
    public static void save(Holder.Callback success, Holder.Callback failure) {
        try {
            holder.put(success, failure);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The stamp must be set before the save; case 7 copies it into preferences, where later
        // addGroup calls read it for last_modified.
        stService.getBuddyList().setLastUpdated(Long.toString(System.currentTimeMillis()));
        stService.getBuddyListService().saveBuddyList(stService.getBuddyList());
    }

    @Override
    public void groupContentQueried(final GroupContentEvent event) {
        // Runs on the service executor, not on the listener's calling thread.
        stService.execute(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Group Content has been successfully retrieved for " +
                        event.getGroup());
                // Users are collected and added in one batch after the loop. Each embedded group
                // is upserted under every local copy of this group, and its own content is
                // requested, so nesting is walked one server round-trip per level.
                List<User> users = new ArrayList<User>();
                for (STObject object : event.getGroupContent()) {
                    if (object instanceof STUser) {
                        User user = new User((STUser) object);
                        users.add(user);
                    } else if (object instanceof STGroup) {
                        Log.i(TAG, "Embedded group " + object.getName() + " has been found in " + event.getGroup().getName());
                        // The embedded group is looked up in the loaded list by server id and cast
                        // to a public group.
                        XmlPublicGroup publicGroup = (XmlPublicGroup) stService.getBuddyList().getGroupById(object.getId().getId());
                        upsert(publicGroup, event.getGroup().getId().getId());
                        stService.getGroupContentGetter().queryGroupContent(publicGroup.getSTGroup());
                    }
                }
                addUsers(users, event.getGroup().getId().getId());
                // Users join the watch list only if one exists yet.
                if (stService != null && stService.getWatchList() != null) {
                    stService.getWatchList().addItems(users.toArray(new STUser[users.size()]));
                }
            }
        });
    }

    /**
     * The reason is logged in hex and nothing is retried.
     */
    @Override
    public void queryGroupContentFailed(GroupContentEvent event) {
        Log.w(TAG, "Unable to retrieve content for " + event.getGroup() + ". Error code " +
                Integer.toHexString(event.getReason()));
    }

    @Override
    public void handleBuddyListEvent(final XmlBuddyListEvent event) {

        // Every event is handled on the service executor, so handling never blocks the listener's
        // caller.
        stService.execute(new Runnable() {
            @Override
            public void run() {
                // Every case returns; only case 4 falls through into case 3, so a load that finds no
                // list is treated like a loaded one. Ids not listed here are ignored.
                switch (event.getId()) {
                    // Service is available: ask for the list; the result is handled by the loaded
                    // or failed cases below.
                    case 102:
                        Log.i(TAG, "Buddy list service is available");
                        stService.getBuddyListService().getBuddyList();
                        return;
                    case 7:
                        Log.i(TAG, "Buddy list has been successfully saved");
                        // Callbacks run before the timestamp is stored.
                        holder.onSuccess(event.getBuddyList());
                        // The saved list's timestamp becomes the last_modified value for groups
                        // inserted after this.
                        PreferencesUtil.setBuddyListLastUpdated(stService.getApplicationContext(),
                                ((XmlBuddyListImpl) event.getBuddyList()).getLastUpdated());
                        return;
                    case 8:
                        Log.w(TAG, "Unable to save buddy list");
                        try {
                            // Failure callbacks get the list the event carries.
                            holder.onFailure(event.getBuddyList());
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        return;
                    case 4:
                        Log.w(TAG, String.format("Unable to retrieve buddy list. Error code: %x", event.getReason()));
                        // Only a list never stored (code 17) is made anew; any other failure keeps
                        // the list on the server.
                        if (event.getReason() != 17) {
                            return;
                        }
                        // falls through: handled like a loaded buddy list
                    case 3:
                        // No list on the server: a new one is created, parsed into the database,
                        // and saved with no callbacks.
                        if (event.getBuddyList() == null) {
                            XmlBuddyList newBuddyList = stService.getBuddyListService().createNewBuddyList();
                            parseBuddyList(newBuddyList);
                            save(null, null);
                        } else {
                            parseBuddyList(event.getBuddyList());
                        }
                        return;
                    case 101:
                        Log.w(TAG, String.format("Buddy list service is unavailable. Error code: %x", event.getReason()));
                        return;
                    // A remote change reloads the whole list, which re-runs parseBuddyList and
                    // rebuilds every group row.
                    case 107:
                        Log.i(TAG, "Buddy list has been updated remotely");
                        stService.getBuddyListService().getBuddyList();
                        return;
                }
            }
        });
    }

    /**
     * Order matters here. The list becomes current first, because the helpers read it back through
     * stService. Next all user statuses and messages are reset and every group row is deleted.
     * Then the tree is rebuilt, public groups are re-queried, every stored user is watched, and a
     * broadcast announces the load.
     */
    private void parseBuddyList(XmlBuddyList item) {

        // The cast means the list must be an XmlBuddyListImpl.
        stService.setBuddyList((XmlBuddyListImpl) item);
        //First, clear all user statuses
        ContentValues values = new ContentValues();
        values.put("status", (short) 0);
        values.putNull("message");
        stService.getContentResolver().update(AndyContract.Users.CONTENT_URI, values, null, null);

        //Then, rebuild buddy list
        String updatedTs = stService.getBuddyList().getLastUpdated();
        PreferencesUtil.setBuddyListLastUpdated(stService.getApplicationContext(), updatedTs);
        Log.d(TAG, "Default community id: " + stService.getBuddyList().getDefaultUimCommunityId() +
                ", updated on " + updatedTs);
        // Only group rows are deleted here; user rows stay.
        stService.getContentResolver().delete(AndyContract.Groups.CONTENT_URI, null, null);
        Map<String, User> users = new HashMap<String, User>();
        // The map is keyed by user id, so a person in two private groups is watched once.
        getGroupContents(item.getRootGroups(), users, 0);

        stService.getWatchList().addItems(users.values().toArray(new STUser[users.size()]));
        Cursor cursor = stService.getContentResolver().query(AndyContract.Groups.CONTENT_URI,
                new String[]{"_id",
                        "group_id",
                        "name"
                },
                "type=?",
                new String[]{"public"},
                null);
        // Each public group row loses its membership rows, and its members are requested again
        // from the server.
        if (cursor != null) {
            // Public group members are re-queried from the server
            while (cursor.moveToNext()) {
                long localId = cursor.getLong(cursor.getColumnIndex("_id"));
                stService.getContentResolver().delete(AndyContract.Groups.buildUsersDirUri(localId), null, null);
                // The STGroup is rebuilt from the stored server id and name.
                STGroup stGroup = new STGroup(new STId(cursor.getString(cursor.getColumnIndex("group_id")), ""),
                        cursor.getString(cursor.getColumnIndex("name")),
                        "");
                stService.getGroupContentGetter().queryGroupContent(stGroup);
            }
            cursor.close();
        }

        // Every stored user row, including users from earlier loads, goes onto the watch list.
        cursor = stService.getContentResolver().query(AndyContract.Users.CONTENT_URI,
                new String[]{"user_id", "name"},
                null, null, null);
        if (cursor != null) {
            int i = 0;
            // The array is sized from the cursor count and filled in order through i.
            STUser[] stUsers = new STUser[cursor.getCount()];
            while (cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                String displayName = cursor.getString(cursor.getColumnIndex("name"));

                stUsers[i++] = new STUser(new STId(userId, ""), displayName, "", null);
            }
            cursor.close();
            stService.getWatchList().addItems(stUsers);
        }
        // Sent with Context.sendBroadcast, not LocalBroadcastManager, unlike the group-state
        // action this class listens for.
        stService.sendBroadcast(new Intent("com.syvetia.gomel.andy.chat.util.BUDDYLIST_LOADED"));
    }

    /**
     * Walks the group tree recursively. A private group row is inserted under nestedGroupId, its
     * members are added, and its sub-groups recurse with the new row id as their parent. For
     * example, root private group A stored as row 3 with sub-group B gives B the parent_id 3.
     * Other groups are stored only if they are public and belong to the default community, and
     * then their content is requested. All other groups are logged and skipped.
     */
    private void getGroupContents(XmlGroup[] groups, Map<String, User> userMap, long nestedGroupId) {
        for (XmlGroup item : groups) {
            if (item instanceof XmlPrivateGroup) {
                Log.d(TAG, "A private group has been found: " + item.getNestedPath());
                long groupId = addGroup(item, nestedGroupId);
                List<User> users = new ArrayList<User>();
                for (XmlPerson person : ((XmlPrivateGroup) item).getPersons()) {
                    User user = new User(person.getSTUser());
                    userMap.put(user.getId().getId(), user);
                    users.add(user);
                }
                addUsers(users, groupId);
                if (((XmlPrivateGroup) item).getSubGroups() != null) {
                    getGroupContents(((XmlPrivateGroup) item).getSubGroups(), userMap, groupId);
                }
            } else {
                Log.d(TAG, item.getType() + " group has been found: " + item.getNestedPath());
                if ("public".equalsIgnoreCase(item.getType())) {
                    Log.d(TAG, "Community " + ((XmlPublicGroup) item).getCommunityId());
                    // The cast requires the public group to be an XmlPublicGroupImpl.
                    if (((XmlPublicGroupImpl) item).belongsToDefaultCommunity()) {
                        addGroup(item, nestedGroupId);
                        stService.getGroupContentGetter().queryGroupContent(((XmlPublicGroup) item).getSTGroup());
                    }
                }
            }
        }
    }

    /**
     * Adds a private contact group
     *
     * @param name - group name
     */
    public void addPrivateGroup(final String name) {
        // Work runs on the executor; toasts are posted to the service handler to show on its
        // thread.
        stService.execute(new Runnable() {
            @Override
            public void run() {
                final XmlPrivateGroup group = stService.getBuddyListService().createPrivateGroup(name);
                // A group counts as a duplicate if the loaded list contains it or any group row,
                // at any level, already has this name.
                if (stService.getBuddyList().containsGroup(group) || exists(name)) {
                    stService.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(stService.getApplicationContext(),
                                    Html.fromHtml(stService.getString(R.string.group_exists, TextUtils.htmlEncode(group.getName()))),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // The group goes into the in-memory list and the database as a root (parent 0)
                    // before the server confirms. The failure callback only shows a message.
                    stService.getBuddyList().addRootGroup(group);
                    addGroup(group, 0l);
                    save(new Holder.Callback() {
                        @Override
                        public void execute() {
                            stService.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(stService.getApplicationContext(),
                                            stService.getString(R.string.buddylist_save_succeeded),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }, new Holder.Callback() {
                        @Override
                        public void execute() {
                            stService.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(stService.getApplicationContext(),
                                            stService.getText(R.string.buddylist_save_failed),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * True when any group row has exactly this name. The cursor is closed in finally even if the
     * query throws.
     */
    private boolean exists(final String name) {
        Cursor c = null;
        boolean exists;
        try {
            c = stService.getContentResolver()
                    .query(AndyContract.Groups.CONTENT_URI,
                            new String[]{"_id"},
                            "name=?",
                            new String[]{name},
                            null);
            exists = c != null && c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * Adds a public contact group
     *
     * @param stGroup - ST group
     */
    public void addPublicGroup(final STGroup stGroup) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                final XmlPublicGroup group = stService.getBuddyListService().createPublicGroup(stGroup);
                // The duplicate check uses the group's name, not its server id.
                if (stService.getBuddyList().containsGroup(group) || exists(group.getName())) {
                    stService.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(stService.getApplicationContext(),
                                    Html.fromHtml(stService.getString(R.string.group_exists, TextUtils.htmlEncode(group.getName()))),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    stService.getBuddyList().addRootGroup(group);
                    addGroup(group, 0l);
                    // Members are requested before the save, and arrive through
                    // groupContentQueried.
                    stService.getGroupContentGetter().queryGroupContent(group.getSTGroup());
                    save(new Holder.Callback() {
                        @Override
                        public void execute() {
                            stService.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(stService.getApplicationContext(),
                                            stService.getString(R.string.buddylist_save_succeeded),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }, new Holder.Callback() {
                        @Override
                        public void execute() {
                            stService.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(stService.getApplicationContext(),
                                            stService.getText(R.string.buddylist_save_failed),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            }
        });

    }

    /**
     * Removes a contact group
     *
     * @param id database internal group identifier
     */
    public void removeGroup(final long id) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                // The id must be in groups; an unknown id leaves group null and getParentGroup
                // then throws on the executor.
                final XmlGroup group = groups.get(id);
                // Root groups and sub-groups of private groups can be removed. A group inside a
                // public group gets a failure toast and nothing changes.
                if (group.getParentGroup() != null) {
                    if (group.getParentGroup() instanceof XmlPrivateGroup) {
                        ((XmlPrivateGroup) group.getParentGroup()).removeSubGroup(group);
                    } else {
                        stService.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(stService.getApplicationContext(),
                                        stService.getString(R.string.deletion_failed, group.getName()),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                } else {
                    stService.getBuddyList().removeRootGroup(group);
                }

                // Only the row with this local id is deleted directly.
                stService.getContentResolver().delete(AndyContract.Groups.buildGroupUri(id), null, null);

                save(new Holder.Callback() {
                    @Override
                    public void execute() {
                        stService.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(stService.getApplicationContext(),
                                        stService.getString(R.string.buddylist_save_succeeded),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }, new Holder.Callback() {
                    @Override
                    public void execute() {
                        stService.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(stService.getApplicationContext(),
                                        stService.getText(R.string.buddylist_save_failed),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Renames a private contact group
     *
     * @param newName new name for the group
     * @param groupId database internal group identifier
     */
    public void renameGroup(final String newName, final Long groupId) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                // A throwaway private group with the new name is built only for the duplicate
                // check.
                XmlPrivateGroup group = stService.getBuddyListService().createPrivateGroup(newName);
                if (stService.getBuddyList().containsGroup(group) || exists(newName)) {
                    stService.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(stService.getApplicationContext(),
                                    Html.fromHtml(stService.getString(R.string.group_exists, TextUtils.htmlEncode(newName))),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // groupId must map to a private group, or the cast fails.
                group = (XmlPrivateGroup) groups.get(groupId);
                group.setName(newName);
                ContentValues values = new ContentValues();
                // group_id is rewritten too, because private groups are keyed by name.
                values.put("group_id", group.getName());
                values.put("name", group.getName());
                stService.getContentResolver().update(AndyContract.Groups.buildGroupUri(groupId), values, null, null);

                save(new Holder.Callback() {
                    @Override
                    public void execute() {

                        stService.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(stService.getApplicationContext(),
                                        stService.getString(R.string.buddylist_save_succeeded),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }, new Holder.Callback() {
                    @Override
                    public void execute() {

                        stService.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(stService.getApplicationContext(),
                                        stService.getText(R.string.buddylist_save_failed),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Adds a buddy to a contact group
     *
     * @param stUser  - ST user object
     * @param groupId database internal group identifier
     */
    public void addUser(final STUser stUser, final long groupId) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                // If the person is already in the group nothing happens and no message is shown.
                // The group for groupId must be private.
                XmlPerson person = stService.getBuddyListService().createPerson(stUser);
                final XmlPrivateGroup group = (XmlPrivateGroup) groups.get(groupId);
                if (!group.containsPerson(person)) {
                    if (group.addPerson(person)) {
                        final User user = new User(person.getSTUser());
                        // Status is resolved before the rows are written.
                        stService.getStatusService().resolveStatus(user);
                        // The name stored is the display name, or the plain name when the display
                        // name is empty.
                        addUser(user, !TextUtils.isEmpty(user.getDisplayName()) ? user.getDisplayName() : user.getName(), groupId);
                        save(new Holder.Callback() {
                            @Override
                            public void execute() {
                                // Observers of the groups URI are told to refresh only after the
                                // server confirms the save.
                                stService.getContentResolver().notifyChange(AndyContract.Groups.CONTENT_URI, null);
                                stService.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(stService.getApplicationContext(),
                                                stService.getString(R.string.buddylist_save_succeeded), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }, new Holder.Callback() {
                            @Override
                            public void execute() {
                                stService.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(stService.getApplicationContext(),
                                                stService.getText(R.string.buddylist_save_failed),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    } else {
                        stService.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(stService.getApplicationContext(),
                                        stService.getString(R.string.add_user_failed, stUser.getName()),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Removes a buddy from a contact group
     *
     * @param userId  user ID
     * @param groupId database internal group identifier
     */
    public void removeUser(final String userId, final long groupId) {
        stService.execute(new Runnable() {
            @Override
            public void run() {
                XmlPrivateGroup group = (XmlPrivateGroup) groups.get(groupId);
                // The first person with a matching user id is removed, and only that person's
                // membership row in this group is deleted; the user row stays.
                for (final XmlPerson person : group.getPersons()) {
                    if (person.getSTUser().getId().getId().equals(userId)) {
                        if (group.removePerson(person)) {
                            stService.getContentResolver().delete(AndyContract.Users.buildGroupUserUri(groupId, userId),
                                    null,
                                    null);
                            save(new Holder.Callback() {
                                @Override
                                public void execute() {
                                    stService.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(stService.getApplicationContext(),
                                                    stService.getString(R.string.buddylist_save_succeeded), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }, new Holder.Callback() {
                                @Override
                                public void execute() {
                                    stService.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(stService.getApplicationContext(),
                                                    stService.getText(R.string.buddylist_save_failed),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                            return;
                        }
                    }
                }
                // Reached when no person matches or the removal fails.
                stService.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(stService.getApplicationContext(),
                                stService.getString(R.string.deletion_failed, userId),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    public void onStop() {
        if (groupStateReceiver != null) {
            LocalBroadcastManager.getInstance(stService).unregisterReceiver(groupStateReceiver);
        }
        groups.clear();
    }
}

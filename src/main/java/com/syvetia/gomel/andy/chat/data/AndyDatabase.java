/*
 * Defines and evolves the SQLite schema of the chat contact store through Android's
 * SQLiteOpenHelper, which calls onCreate when no database file exists and onUpgrade when the
 * stored version is below DATABASE_VERSION. onCreate builds the tables and the triggers that keep
 * flags and link tables in step with row changes. It then imports two older standalone databases,
 * favorites and history.db, if the app still has them. onUpgrade applies cumulative steps keyed on
 * the old version, and for anything older than 7 it drops everything and reruns onCreate. Trigger
 * names come from the Triggers constants, so create and drop statements always refer to the same
 * trigger.
 */
package com.syvetia.gomel.andy.chat.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * Holds the Context so that onCreate can list, locate and delete the legacy database files next to
 * this one.
 */
public class AndyDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contacts.db";
    /**
     * Raising this number makes the helper call onUpgrade with the stored version, so each schema
     * change needs a new bump and a matching oldVersion block in onUpgrade.
     */
    private static final int DATABASE_VERSION = 11;
    private final Context context;

    public AndyDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Removes the whole database file by name, so the next helper open starts with no file and
     * runs onCreate again.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Each table is dropped before it is created because onUpgrade reruns this method on a
        // database that may still hold older tables.
        db.execSQL("DROP TABLE IF EXISTS groups");
        // parent_id defaults to 0, and uniqueness covers the pair, so the same group_id may appear
        // once under each distinct parent; a repeated pair is silently skipped.
        db.execSQL("CREATE TABLE groups ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "group_id TEXT NOT NULL,"
                + "name TEXT NOT NULL,"
                + "type TEXT NOT NULL,"
                + "expanded BOOLEAN DEFAULT 0,"
                + "parent_id INTEGER NOT NULL DEFAULT 0,"
                + "last_modified TEXT NOT NULL,"
                + "UNIQUE (group_id,parent_id) ON CONFLICT IGNORE"
                + ")");

        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("CREATE TABLE users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "user_id TEXT NOT NULL,"
                + "name TEXT NOT NULL,"
                + "email TEXT,"
                + "photo TEXT,"
                + "status INTEGER NOT NULL,"
                + "phone_contact_id INTEGER DEFAULT 0,"
                + "message TEXT,"
                + "has_alert BOOLEAN DEFAULT 0,"
                + "favorite BOOLEAN DEFAULT 0,"
                + "UNIQUE (user_id) ON CONFLICT IGNORE"
                + ")");

        db.execSQL("DROP TABLE IF EXISTS user_group");
        // group_id here holds the integer groups._id row key, not the text groups.group_id, while
        // user_id holds the text users.user_id.
        db.execSQL("CREATE TABLE user_group ("
                + "group_id INTEGER NOT NULL"
                + " REFERENCES groups(_id),"
                + "user_id TEXT NOT NULL"
                + " REFERENCES users(user_id),"
                + "UNIQUE (user_id,group_id) ON CONFLICT IGNORE"
                + ")");

        db.execSQL("DROP TABLE IF EXISTS messages");
        // time defaults to the current UTC time with fractional seconds, and the unique key on
        // text, time and chat_id makes an exact repeat of a message in the same chat a silent
        // no-op.
        db.execSQL("CREATE TABLE messages ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "chat_id TEXT NOT NULL, "
                + "text TEXT NOT NULL, "
                + "author_user_name TEXT NOT NULL, "
                + "type INTEGER NOT NULL, "
                + "time TIMESTAMP NOT NULL DEFAULT (STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')),"
                + "action INTEGER NOT NULL DEFAULT 0, "
                + "UNIQUE (text,time,chat_id) ON CONFLICT IGNORE"
                + ")");

        db.execSQL("DROP TABLE IF EXISTS file_transfer_info");
        db.execSQL("CREATE TABLE file_transfer_info( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "message_id INTEGER NOT NULL REFERENCES messages(_id),"
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "file_uri TEXT, "
                + "file_name TEXT, "
                + "progress INTEGER NOT NULL DEFAULT 0, "
                + "size INTEGER NOT NULL DEFAULT 0, "
                + "UNIQUE (message_id) ON CONFLICT IGNORE"
                + ")");

        db.execSQL("DROP TABLE IF EXISTS chats");
        db.execSQL("CREATE TABLE chats ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "chat_id TEXT NOT NULL,"
                + "chat_name TEXT NOT NULL,"
                + "unsent_message TEXT, "
                + "is_active INTEGER NOT NULL DEFAULT 0,"
                + "is_multichat INTEGER NOT NULL DEFAULT 0,"
                + "is_opened INTEGER NOT NULL DEFAULT 1,"
                + "UNIQUE (chat_id) ON CONFLICT IGNORE"
                + ")");

        db.execSQL("DROP TABLE IF EXISTS user_chat");
        db.execSQL("CREATE TABLE user_chat ("
                + "chat_id TEXT NOT NULL"
                + " REFERENCES chats(chat_id),"
                + "user_id TEXT NOT NULL"
                + " REFERENCES users(user_id),"
                + "UNIQUE (user_id,chat_id) ON CONFLICT IGNORE"
                + ")");

        db.execSQL("DROP TABLE IF EXISTS typint_user_chat");
        db.execSQL("CREATE TABLE typint_user_chat ("
                + "chat_id TEXT NOT NULL"
                + " REFERENCES chats(chat_id),"
                + "user_id TEXT NOT NULL"
                + " REFERENCES users(user_id),"
                + "UNIQUE (user_id,chat_id) ON CONFLICT IGNORE"
                + ")");

        // Removing a group clears its memberships and deletes the groups whose parent_id is its
        // row id.
        db.execSQL("CREATE TRIGGER " + Triggers.GROUP_DELETE + " AFTER DELETE ON groups"
                + " BEGIN "
                + "DELETE FROM user_group"
                + " WHERE user_group.group_id=old._id;"
                + " DELETE FROM groups WHERE parent_id=old._id;"
                + " END;");

        // Removing a user clears that user's rows from all three link tables, which are keyed by
        // the text user_id.
        db.execSQL("CREATE TRIGGER " + Triggers.USER_DELETE + " AFTER DELETE ON users"
                + " BEGIN "
                + " DELETE FROM user_group "
                + " WHERE user_group.user_id=old.user_id;"
                + " DELETE FROM user_chat "
                + " WHERE user_chat.user_id=old.user_id;"
                + " DELETE FROM typint_user_chat "
                + " WHERE typint_user_chat.user_id=old.user_id;"
                + " END;");

        // Removing a chat clears its user_chat rows; the chat-name trigger at the end of this
        // method relies on this to drop links of the chat it replaces.
        db.execSQL("CREATE TRIGGER " + Triggers.CHAT_DELETE + " AFTER DELETE ON chats"
                + " BEGIN "
                + "DELETE FROM user_chat "
                + " WHERE user_chat.chat_id=old.chat_id;"
                + " END;");

        // Incoming messages (types 1 and 3) reopen their chat
        db.execSQL("CREATE TRIGGER " + Triggers.IMCOMING_MESSAGE_ADD + " AFTER INSERT ON messages"
                + " WHEN NEW.type=1 or NEW.type=3"
                + " BEGIN "
                + "UPDATE chats"
                + " SET is_opened=1"
                + " WHERE chats.chat_id=new.chat_id;"
                + " END;");

        db.execSQL("DROP TABLE IF EXISTS alerts");
        db.execSQL("CREATE TABLE alerts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "alert_internal_id INTEGER NOT NULL DEFAULT -1,"
                + "user_id TEXT NOT NULL,"
                + "user_name TEXT,"
                + "alert_when INTEGER DEFAULT 0,"
                + "note TEXT DEFAULT '',"
                + "recurring BOOLEAN DEFAULT 0,"
                + "display_notification BOOLEAN DEFAULT 0,"
                + "play_sound_and_vibrate BOOLEAN DEFAULT 0"
                + ")");

        // Any new alert marks its user as having an alert, whether or not the flag was already
        // set.
        db.execSQL("CREATE TRIGGER " + Triggers.ALERT_ADD + " AFTER INSERT ON alerts"
                + " BEGIN "
                + "UPDATE users"
                + " SET has_alert=1"
                + " WHERE user_id=new.user_id;"
                + " END;");

        db.execSQL("DROP TABLE IF EXISTS history");
        db.execSQL("CREATE TABLE history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "chat_id TEXT NOT NULL,"
                + "user_id TEXT NOT NULL,"
                + "send_date INTEGER,"
                + "direction INTEGER DEFAULT 0,"
                + "message TEXT"
                + ")");

        // The NOT IN subquery still sees the user's remaining alerts after this delete, so
        // has_alert is reset to 0 only when the last alert for that user is removed.
        db.execSQL("CREATE TRIGGER " + Triggers.ALERT_DELETE + " AFTER DELETE ON alerts"
                + " BEGIN "
                + "UPDATE users"
                + " SET has_alert=0 "
                + " WHERE user_id=old.user_id"
                + " AND user_id NOT IN ("
                + " SELECT user_id"
                + " FROM alerts"
                + " WHERE user_id=old.user_id);"
                + " END;");

//---------------------------------Migrating favorite database---------------------------------------------------------------------//
        for (String db_name : this.context.databaseList()) {
            // A legacy favorites database is copied into favorites_old and then deleted, so this
            // branch runs at most once per device.
            if (db_name.compareTo("favorites") == 0) {
                // SQLiteOpenHelper runs onCreate inside a transaction, and SQLite refuses ATTACH
                // inside one, so the tables built so far are committed first and a new transaction
                // is opened after the attach for the helper to close.
                db.setTransactionSuccessful();
                db.endTransaction();
                File file = this.context.getDatabasePath("favorites");
                db.execSQL("ATTACH DATABASE '" + file + "' As favDB;");
                db.beginTransaction();
                // Keeps a snapshot of the old favorite contact ids, because the source file is
                // deleted on the next line.
                db.execSQL("CREATE TABLE favorites_old AS SELECT contact_id from favDB.favorites");
                this.context.deleteDatabase("favorites");

                // Each insert into users re-marks every user whose id is in favorites_old, so
                // contacts become favorites as they arrive later; the trigger performs an UPDATE,
                // not an INSERT, so it does not refire itself.
                db.execSQL("CREATE TRIGGER " + Triggers.USER_ADD_CHECK_OLD_FAVORITES + " AFTER INSERT ON users"
                        + " BEGIN "
                        + "UPDATE users"
                        + " SET favorite=1 "
                        + " WHERE user_id IN (SELECT contact_id from favorites_old);"
                        + " END;");
            }
//---------------------------------Migrating history database----------------------------------------------------------------------//
            if (db_name.compareTo("history.db") == 0) {
                // Same commit, attach and reopen sequence as the favorites import, for the same
                // reason.
                db.setTransactionSuccessful();
                db.endTransaction();
                File file = this.context.getDatabasePath("history.db");
                db.execSQL("ATTACH DATABASE '" + file + "' As histDB;");
                db.beginTransaction();
                // One chat is created per distinct session name, with that name as both chat_id
                // and chat_name, and is_opened set to 0.
                db.execSQL("INSERT INTO chats (chat_id,chat_name,is_opened"
                        + ") SELECT DISTINCT st.session_name, st.session_name, 0 FROM histDB.history ht INNER JOIN histDB.session st on ht.session_uid=st.session_uid");
                // The legacy date text is read by position, with characters 1-2 as day, 4-5 as
                // month, 7-10 as year, 12-13 as hour, 15-16 as minute and 18-19 as second, and
                // rebuilt as an ISO timestamp that the utc modifier converts from local time to
                // UTC. is_my_message 0 maps to type 1, and any other value maps to type 2.
                db.execSQL("INSERT INTO messages (chat_id,text,author_user_name,type,time"
                        + ") SELECT DISTINCT st.session_name, ht.message_text, ut.user_name, case when ht.is_my_message=0 then 1 else 2 end, DATETIME(SUBSTR(ht.message_date,7,4) || '-' || SUBSTR(ht.message_date,4,2) || '-' || SUBSTR(ht.message_date,1,2) || ' ' || SUBSTR(ht.message_date,12,2) || ':' || SUBSTR(ht.message_date,15,2) || ':' || SUBSTR(ht.message_date,18,2), 'utc')"
                        + " FROM histDB.history ht INNER JOIN histDB.session st on ht.session_uid=st.session_uid INNER JOIN histDB.user ut on ht.user_uid=ut.user_uid");
                this.context.deleteDatabase("history.db");
                // Inserting type 1 messages above fired the incoming-message trigger and set
                // is_opened back to 1, so all chats are reset to closed here.
                db.execSQL("UPDATE chats SET is_opened=0;");
            }
            // Logs the name of every database file the app holds, including ones that are not
            // migrated.
            Log.v("SPECIAL", db_name);
        }

        // Created after the migration loop so the imported chats do not fire it. When a chat is
        // inserted whose name equals another, existing chat_id, messages are moved to the new
        // chat_id and the old chat row is removed, which also clears its user_chat rows through the
        // chat delete trigger.
        db.execSQL("CREATE TRIGGER " + Triggers.CHAT_INSERT_UPDATE_OLD_CHAT_ID + " AFTER INSERT ON chats"
                + " WHEN NEW.chat_name<>NEW.chat_id"
                + " BEGIN "
                + "UPDATE messages"
                + " SET chat_id=NEW.chat_id"
                + " WHERE chat_id=NEW.chat_name;"
                + " DELETE FROM chats"
                + " WHERE chat_id=NEW.chat_name;"
                + " END;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate already builds the current schema, so after it runs this branch returns and the
        // later version steps must not run again.
        if (oldVersion < 7) {
            db.execSQL("DROP TRIGGER IF EXISTS '" + Triggers.USER_DELETE + "'");
            db.execSQL("DROP TRIGGER IF EXISTS '" + Triggers.GROUP_DELETE + "'");
            db.execSQL("DROP TRIGGER IF EXISTS '" + Triggers.CHAT_DELETE + "'");
            db.execSQL("DROP TRIGGER IF EXISTS '" + Triggers.ALERT_ADD + "'");
            db.execSQL("DROP TRIGGER IF EXISTS '" + Triggers.ALERT_DELETE + "'");
            db.execSQL("DROP TRIGGER IF EXISTS '" + Triggers.USER_ADD_CHECK_OLD_FAVORITES + "'");

            db.execSQL("DROP TABLE IF EXISTS 'user_group'");
            db.execSQL("DROP TABLE IF EXISTS 'user_chat'");
            db.execSQL("DROP TABLE IF EXISTS 'typint_user_chat'");

            db.execSQL("DROP TABLE IF EXISTS 'messages'");
            db.execSQL("DROP TABLE IF EXISTS 'groups'");
            db.execSQL("DROP TABLE IF EXISTS 'users'");
            db.execSQL("DROP TABLE IF EXISTS 'chats'");

            db.execSQL("DROP TABLE IF EXISTS 'alerts'");
            db.execSQL("DROP TABLE IF EXISTS 'history'");
            db.execSQL("DROP TABLE IF EXISTS 'history_chat_id_list'");
            db.execSQL("DROP TABLE IF EXISTS 'favorites_old'");
            // Tables still left, such as file_transfer_info, are dropped inside onCreate, and it
            // also runs the legacy imports if those files are still present.
            onCreate(db);
            return;
        }
        // The version steps are cumulative, so a database at version 8 runs the blocks for below
        // 9, below 10 and below 11 in that order.
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE 'users' ADD COLUMN email TEXT");
            db.execSQL("ALTER TABLE 'users' ADD COLUMN photo TEXT");
        }
        // The groups and user_group tables are rebuilt empty, so every existing group and
        // membership row is discarded by this step.
        if (oldVersion < 9) {
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.GROUP_UPDATE);
            db.execSQL("DROP TABLE IF EXISTS groups");
            db.execSQL("CREATE TABLE groups ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "group_id TEXT NOT NULL,"
                    + "name TEXT NOT NULL,"
                    + "type TEXT NOT NULL,"
                    + "expanded BOOLEAN DEFAULT 0,"
                    + "parent_id INTEGER NOT NULL DEFAULT 0,"
                    + "last_modified TEXT NOT NULL,"
                    + "UNIQUE (group_id,parent_id) ON CONFLICT IGNORE"
                    + ")");

            db.execSQL("DROP TABLE IF EXISTS user_group");
            db.execSQL("CREATE TABLE user_group ("
                    + "group_id INTEGER NOT NULL"
                    + " REFERENCES groups(_id),"
                    + "user_id TEXT NOT NULL"
                    + " REFERENCES users(user_id),"
                    + "UNIQUE (user_id,group_id) ON CONFLICT IGNORE"
                    + ")");

            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.GROUP_DELETE);
            db.execSQL("CREATE TRIGGER " + Triggers.GROUP_DELETE + " AFTER DELETE ON groups"
                    + " BEGIN "
                    + "DELETE FROM user_group"
                    + " WHERE user_group.group_id=old._id;"
                    + " DELETE FROM groups WHERE parent_id=old._id;"
                    + " END;");
        }
        // Replaces the incoming-message trigger with the form that reopens a chat only for message
        // types 1 and 3.
        if (oldVersion < 10) {
            db.execSQL("DROP TRIGGER " + Triggers.IMCOMING_MESSAGE_ADD);
            db.execSQL("CREATE TRIGGER " + Triggers.IMCOMING_MESSAGE_ADD + " AFTER INSERT ON messages"
                    + " WHEN NEW.type=1 or NEW.type=3"
                    + " BEGIN "
                    + "UPDATE chats"
                    + " SET is_opened=1"
                    + " WHERE chats.chat_id=new.chat_id;"
                    + " END;");
        }
        // Databases created with this version already have this trigger from onCreate, so this
        // block only runs for databases below version 11.
        if (oldVersion < 11) {
            // A chat whose name is its own chat_id no longer removes itself.
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CHAT_INSERT_UPDATE_OLD_CHAT_ID);
            db.execSQL("CREATE TRIGGER " + Triggers.CHAT_INSERT_UPDATE_OLD_CHAT_ID + " AFTER INSERT ON chats"
                    + " WHEN NEW.chat_name<>NEW.chat_id"
                    + " BEGIN "
                    + "UPDATE messages"
                    + " SET chat_id=NEW.chat_id"
                    + " WHERE chat_id=NEW.chat_name;"
                    + " DELETE FROM chats"
                    + " WHERE chat_id=NEW.chat_name;"
                    + " END;");
        }
    }

    /**
     * Shared names for create and drop statements; renaming a constant would leave the trigger
     * under its old name in existing databases. GROUP_UPDATE is only ever dropped, never created.
     */
    private interface Triggers {
        String USER_DELETE = "user_delete";
        String GROUP_DELETE = "group_delete";
        String GROUP_UPDATE = "group_update";
        String CHAT_DELETE = "chat_delete";
        String ALERT_ADD = "alert_add";
        String ALERT_DELETE = "alert_delete";
        String USER_ADD_CHECK_OLD_FAVORITES = "user_add_check_old_favorites";
        String IMCOMING_MESSAGE_ADD = "incoming_message_add";
        String CHAT_INSERT_UPDATE_OLD_CHAT_ID = "chat_insert_update_old_chat_id";
    }
}

/*
 * Keeps the app's local SQLite cache of networks, users, groups, group types, apps, messages,
 * timelines, a platform announcement and per-network menus. Messages also get side rows in the
 * event, news and task tables. Each domain object is stored whole as Gson JSON in json_object,
 * next to a few plain columns used only for filtering, joining and sorting; reads select those
 * rows and parse the JSON back. Every method goes through getDatabase(), which lazily opens one
 * writable connection on which onOpen turns foreign keys on. Batch inserts and replacements run in
 * a transaction, and most writers then call the injected update trigger with an index naming the
 * data that changed.
 */
package com.vallelix.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallelix.VallelixApplication;
import com.vallelix.dagger.components.AppComponent;
import com.vallelix.model.Application;
import com.vallelix.model.Group;
import com.vallelix.model.GroupType;
import com.vallelix.model.Message;
import com.vallelix.model.Network;
import com.vallelix.model.User;
import com.vallelix.model.domain.HasStatusModel;
import com.vallelix.model.domain.PlatformAnnouncementModel;
import com.vallelix.model.entities.MenuEntity;
import com.vallelix.storage.repository.DBUpdateTrigger;
import com.vallelix.storage.repository.DBUpdateTriggerIndex;
import com.vallelix.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.vallelix.vallelix.BuildConfig;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

/**
 * This class handles everything that is database.
 *
 */

public class DBHandler extends SQLiteOpenHelper implements IDBHandler {
    private static final String TAG = DBHandler.class.getName();
    private static final String DB_NAME = "VallelixDatabase.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops and
     * recreates every table, so all cached rows are lost rather than migrated.
     */
    private static final int DB_VERSION = BuildConfig.DATABASE_VERSION;

    private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";

    private static final String NETWORKS_TABLE = "networks_table";
    private static final String USERS_TABLE = "users_table";
    private static final String GROUP_TABLE = "group_table";
    private static final String APPS_TABLE = "apps_table";
    private static final String GROUP_TYPES_TABLE = "group_types_table";

    private static final String MESSAGES_TABLE = "messages_table";
    private static final String TIMELINES_TABLE = "timelines_table";
    private static final String TIMELINES_MESSAGES_TABLE = "timelines_messages_table";
    private static final String EVENTS_TABLE = "events_table";
    private static final String NEWS_TABLE = "news_table";
    private static final String TASKS_TABLE = "tasks_table";
    private static final String PLATFORM_ANNOUNCEMENTS_TABLE = "platform_announcements_table";
    private static final String MENU_TABLE = "menu_table";

    /**
     * Column names shared by several tables; id is the primary key of most tables, and in the
     * events, news and tasks tables it is also a foreign key to messages_table.id, giving at most
     * one side row per message.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_CONTAINER_ID = "container_id";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_PARENT_EID = "parent_eid";
    private static final String KEY_AUTHOR_EID = "creator_eid";
    private static final String KEY_TYPE = "type";
    private static final String KEY_IS_ACTIVE_PROFILE = "is_active_profile";
    private static final String KEY_UPDATED_ON = "updated_on";
    private static final String KEY_JSON_OBJECT = "json_object";
    private static final String KEY_SORT_PINNED = "sort_key_pinned";
    private static final String KEY_SORT = "sort_key";
    private static final String KEY_NETWORK_ID = "network_id";
    private static final String KEY_APP_ORDER = "app_order";
    private static final String KEY_RSVP_STATUS = "rsvp_status";
    private static final String KEY_START_DATE = "start_date";
    private static final String KEY_END_DATE = "end_date";
    private static final String KEY_STATUS = "status";
    private static final String KEY_PUBLISH_AT = "publish_at";
    private static final String KEY_IS_COMPLETED = "is_completed";
    private static final String KEY_POSITION = "position";
    private static final String KEY_IS_MEMBER = "is_member";

    /**
     * One row per network. updated_on is written by addNetwork in Unix seconds; the column default
     * only applies to an insert that leaves the column out.
     */
    private static final String NETWORKS_TABLE_CREATE =
            "CREATE TABLE " + NETWORKS_TABLE + "("
                    + KEY_ID + " TEXT PRIMARY KEY NOT NULL,"
                    + KEY_TYPE + " TEXT,"
                    + KEY_JSON_OBJECT + " TEXT,"
                    + KEY_UPDATED_ON + " TIMESTAMP NOT NULL DEFAULT current_timestamp"
                    + ")";

    /**
     * Has no primary key, so the same group type may be stored twice; replaceGroupTypes clears a
     * network's rows before inserting. Deleting the network row cascades to these rows.
     */
    private static final String GROUP_TYPES_TABLE_CREATE =
            "CREATE TABLE " + GROUP_TYPES_TABLE + "("
                    + KEY_JSON_OBJECT + " TEXT,"
                    + KEY_NETWORK_ID + " TEXT NOT NULL,"
                    + "FOREIGN KEY (" + KEY_NETWORK_ID + ") REFERENCES " + NETWORKS_TABLE + "(" + KEY_ID + ")"
                    + "ON DELETE CASCADE"
                    + ")";

    /**
     * is_member holds 1 or 0 so getMyGroups can filter without parsing JSON. There is no foreign
     * key to networks, so groups are not removed when a network row is deleted.
     */
    private static final String GROUP_TABLE_CREATE =
            "CREATE TABLE " + GROUP_TABLE + "("
                    + KEY_ID + " TEXT PRIMARY KEY NOT NULL,"
                    + KEY_TYPE + " TEXT,"
                    + KEY_IS_MEMBER + " INT,"
                    + KEY_JSON_OBJECT + " TEXT"
                    + ")";

    /**
     * The key is (id, network_id), so one app may appear in several networks but only once per
     * network; app_order keeps the position it had in the list given to replaceApps.
     */
    private static final String APPS_TABLE_CREATE =
            "CREATE TABLE " + APPS_TABLE + "("
                    + KEY_ID + " TEXT NOT NULL,"
                    + KEY_JSON_OBJECT + " TEXT,"
                    + KEY_APP_ORDER + " INTEGER,"
                    + KEY_NETWORK_ID + " TEXT NOT NULL,"
                    + "PRIMARY KEY (" + KEY_ID + ", " + KEY_NETWORK_ID + "),"
                    + "FOREIGN KEY (" + KEY_NETWORK_ID + ") REFERENCES " + NETWORKS_TABLE + "(" + KEY_ID + ")"
                    + "ON DELETE CASCADE"
                    + ")";

    /**
     * Holds only timeline names, so that timelines_messages_table has something to reference;
     * addTimeline inserts a name the first time a message is linked to it.
     */
    private static final String TIMELINES_TABLE_CREATE =
            "CREATE TABLE " + TIMELINES_TABLE + "("
                    + KEY_ID + " TEXT PRIMARY KEY NOT NULL"
                    + ")";

    /**
     * sort_key and sort_key_pinned are filled by generateMessageContentValues and drive every
     * message ordering; parent_eid ties a comment to the message it belongs to.
     */
    private static final String MESSAGES_TABLE_CREATE =
            "CREATE TABLE " + MESSAGES_TABLE + "("
                    + KEY_ID + " TEXT PRIMARY KEY NOT NULL,"
                    + KEY_PARENT_EID + " TEXT,"
                    + KEY_TYPE + " TEXT NOT NULL,"
                    + KEY_JSON_OBJECT + " TEXT,"
                    + KEY_SORT + " INTEGER,"
                    + KEY_SORT_PINNED + " INTEGER"
                    + ")";

    /**
     * One extra row per event message with its RSVP status, author and start and end in Unix
     * seconds, used by the event queries; it is removed with its message row through the cascade.
     */
    private static final String EVENTS_TABLE_CREATE =
            "CREATE TABLE " + EVENTS_TABLE + "("
                    + KEY_ID + " TEXT PRIMARY KEY NOT NULL,"
                    + KEY_RSVP_STATUS + " TEXT,"
                    + KEY_START_DATE + " INTEGER,"
                    + KEY_END_DATE + " INTEGER,"
                    + KEY_AUTHOR_EID + " TEXT,"
                    + "FOREIGN KEY (" + KEY_ID + ") REFERENCES " + MESSAGES_TABLE + "(" + KEY_ID + ")"
                    + "ON DELETE CASCADE"
                    + ")";

    /**
     * One extra row per news message with its status and publish time in Unix seconds; it is
     * removed with its message row through the cascade.
     */
    private static final String NEWS_TABLE_CREATE =
            "CREATE TABLE " + NEWS_TABLE + "("
                    + KEY_ID + " TEXT PRIMARY KEY NOT NULL,"
                    + KEY_STATUS + " TEXT,"
                    + KEY_PUBLISH_AT + " INTEGER,"
                    + "FOREIGN KEY (" + KEY_ID + ") REFERENCES " + MESSAGES_TABLE + "(" + KEY_ID + ")"
                    + "ON DELETE CASCADE"
                    + ")";

    /**
     * Many-to-many link between timelines and messages. Deleting a timeline cascades to its links,
     * but the message_id key has no cascade, so a message that is still linked cannot be deleted
     * while foreign keys are on; the deleting methods remove links first.
     */
    private static final String TIMELINES_MESSAGES_TABLE_CREATE =
            "CREATE TABLE " + TIMELINES_MESSAGES_TABLE + "("
                    + KEY_CONTAINER_ID + " TEXT,"
                    + KEY_MESSAGE_ID + " TEXT,"
                    + "PRIMARY KEY (" + KEY_CONTAINER_ID + ", " + KEY_MESSAGE_ID + "),"
                    + "FOREIGN KEY (" + KEY_CONTAINER_ID + ") REFERENCES " + TIMELINES_TABLE + "(" + KEY_ID + ")"
                    + "ON DELETE CASCADE,"
                    + "FOREIGN KEY (" + KEY_MESSAGE_ID + ") REFERENCES " + MESSAGES_TABLE + "(" + KEY_ID + ")"
                    + ")";
    /**
     * Serves the lookups and deletes by parent_eid in getComments, saveComments and
     * removeMessageWithChildren.
     */
    private static final String MESSAGES_INDEX_CREATE =
            "CREATE INDEX index_message_parent ON " + MESSAGES_TABLE + "(" + KEY_PARENT_EID + ");";

    /**
     * is_active_profile is 1 or 0 as set by replaceUser and is what getActiveProfileUser filters
     * on.
     */
    private static final String USERS_TABLE_CREATE =
            "CREATE TABLE " + USERS_TABLE + "("
                    + KEY_ID + " TEXT PRIMARY KEY NOT NULL,"
                    + KEY_IS_ACTIVE_PROFILE + " INTEGER,"
                    + KEY_JSON_OBJECT + " TEXT"
                    + ")";

    private static final String PLATFORM_ANNOUNCEMENTS_TABLE_CREATE =
            "CREATE TABLE " + PLATFORM_ANNOUNCEMENTS_TABLE + "("
                    + KEY_ID + " TEXT PRIMARY KEY NOT NULL,"
                    + KEY_JSON_OBJECT + " TEXT"
                    + ")";

    /**
     * One row per network, keyed by network_id; the whole menu list is kept as one JSON array.
     */
    private static final String MENU_TABLE_CREATE =
            "CREATE TABLE " + MENU_TABLE + "("
                    + KEY_NETWORK_ID + " TEXT PRIMARY KEY NOT NULL,"
                    + KEY_JSON_OBJECT + " TEXT"
                    + ")";

    /**
     * One extra row per task message with its completion flag and list position; network_id lets
     * saveTasks and getTasks work per network.
     */
    private static final String TASKS_TABLE_CREATE =
            "CREATE TABLE " + TASKS_TABLE + "("
                    + KEY_ID + " TEXT PRIMARY KEY NOT NULL,"
                    + KEY_IS_COMPLETED + " INTEGER,"
                    + KEY_POSITION + " INTEGER,"
                    + KEY_NETWORK_ID + " TEXT NOT NULL,"
                    + "FOREIGN KEY (" + KEY_ID + ") REFERENCES " + MESSAGES_TABLE + "(" + KEY_ID + ")"
                    + "ON DELETE CASCADE"
                    + ")";

    private static final String NETWORKS_TABLE_DROP = DROP_TABLE + NETWORKS_TABLE;
    private static final String USERS_TABLE_DROP = DROP_TABLE + USERS_TABLE;
    private static final String GROUP_TABLE_DROP = DROP_TABLE + GROUP_TABLE;
    private static final String APPS_TABLE_DROP = DROP_TABLE + APPS_TABLE;
    private static final String GROUP_TYPES_TABLE_DROP = DROP_TABLE + GROUP_TYPES_TABLE;

    private static final String MESSAGES_TABLE_DROP = DROP_TABLE + MESSAGES_TABLE;
    private static final String TIMELINES_TABLE_DROP = DROP_TABLE + TIMELINES_TABLE;
    private static final String TIMELINES_MESSAGES_TABLE_DROP = DROP_TABLE + TIMELINES_MESSAGES_TABLE;
    private static final String EVENTS_TABLE_DROP = DROP_TABLE + EVENTS_TABLE;
    private static final String NEWS_TABLE_DROP = DROP_TABLE + NEWS_TABLE;
    private static final String PLATFORM_ANNOUNCEMENTS_TABLE_DROP = DROP_TABLE + PLATFORM_ANNOUNCEMENTS_TABLE;
    private static final String MENU_TABLE_DROP = DROP_TABLE + MENU_TABLE;
    private static final String TASKS_TABLE_DROP = DROP_TABLE + TASKS_TABLE;

    /**
     * Cached writable connection, opened on first use by getDatabase and reused by every later
     * call.
     */
    private SQLiteDatabase database;
    private DBUpdateTrigger updateTrigger;
    private Gson gson;

    /**
     * Takes the update trigger and Gson from the application's component, so that component must
     * exist before this helper is built. Write-ahead logging lets readers proceed while a write is
     * in progress.
     */
    public DBHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        // Dependency Injection
        AppComponent appComponent = VallelixApplication.getAppComponent();
        this.updateTrigger = appComponent.getDBUpdateTrigger();
        this.gson = appComponent.getGson();
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * getWritableDatabase is what creates or opens the file, so the first call here runs onCreate
     * or onUpgrade and then onOpen; later calls return the cached handle.
     */
    private SQLiteDatabase getDatabase() {
        if (database == null) {
            database = getWritableDatabase();
        }

        return database;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite leaves foreign keys off unless enabled on each connection; the cascades and the
        // link rule in the schema only hold on this writable connection, which is the only one
        // getDatabase hands out.
        if (!db.isReadOnly()) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once on a new database file. Referenced tables (networks, timelines, messages) are
        // created before the tables whose keys point at them.
        db.execSQL(NETWORKS_TABLE_CREATE);
        db.execSQL(GROUP_TYPES_TABLE_CREATE);
        db.execSQL(GROUP_TABLE_CREATE);
        db.execSQL(APPS_TABLE_CREATE);
        db.execSQL(TIMELINES_TABLE_CREATE);
        db.execSQL(MESSAGES_TABLE_CREATE);
        db.execSQL(USERS_TABLE_CREATE);
        db.execSQL(EVENTS_TABLE_CREATE);
        db.execSQL(NEWS_TABLE_CREATE);
        db.execSQL(TIMELINES_MESSAGES_TABLE_CREATE);
        db.execSQL(MESSAGES_INDEX_CREATE);
        db.execSQL(PLATFORM_ANNOUNCEMENTS_TABLE_CREATE);
        db.execSQL(MENU_TABLE_CREATE);
        db.execSQL(TASKS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change wipes the cache: all tables are dropped, children first, then rebuilt
        // empty; nothing is migrated.
        dropAllTables(db);

        onCreate(db);
    }

    /**
     * Adds given network to database and notifies any listeners of database update
     *
     * @param network the object that will be added
     * @return the new row ID
     */
    @Override
    public long addNetwork(Network network) {
        SQLiteDatabase db = getDatabase();

        ContentValues values = new ContentValues();
        // replaceOrThrow overwrites an existing row with the same eid and throws SQLException on
        // failure instead of returning -1, so the trigger below only fires after a successful
        // write.
        values.put(KEY_ID, network.getEid());
        values.put(KEY_TYPE, network.getType());
        values.put(KEY_JSON_OBJECT, gson.toJson(network));
        // Unix seconds by integer division; for example 12345678 ms is stored as 12345.
        values.put(KEY_UPDATED_ON, System.currentTimeMillis() / 1000L);

        long result = db.replaceOrThrow(NETWORKS_TABLE, null, values);
        updateTrigger.trigger(DBUpdateTriggerIndex.Network.INSTANCE);
        return result;
    }

    /**
     * Gets the network of specified id
     *
     * @param eid the network id
     * @return the network object
     */
    @Override
    public Network getNetwork(String eid) {
        SQLiteDatabase db = getDatabase();
        Network network = null;

        String query = "SELECT * FROM " + NETWORKS_TABLE + " WHERE " + KEY_ID + " = ?";
        Logger.debug(TAG, query);
        // The eid is bound as a parameter. A missing row and a row whose json_object is NULL both
        // yield null.
        try (Cursor cursor = db.rawQuery(query, new String[]{ eid })) {
            if (cursor.moveToFirst()) {
                String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));

                if (jsonObject != null) {
                    network = gson.fromJson(jsonObject, Network.class);
                }
            }
        }

        return network;
    }

    /**
     * Deletes all network specific data such as users, group types, groups, apps, messages, events, news and
     * timelines; keeps the networks
     */
    @Override
    public void clearNetworkData() {
        // Each clear commits on its own, with no surrounding transaction, and several fire their
        // own trigger. clearAllMessages also empties the timeline links, which lets
        // clearAllTimelines delete timelines afterwards; deleting messages cascades to their
        // event, news and task rows. Networks, the platform announcement and menus are not
        // touched.
        clearAllUsers();
        clearAllGroupTypes();
        clearGroups();
        clearAllApps();
        clearAllMessages();
        clearAllEvents();
        clearAllNews();
        clearAllTimelines();
    }

    /**
     * returns the corresponding group types
     *
     * @param networkId network id
     * @return the corresponding list of group types
     */
    @Override
    public List<GroupType> getGroupTypes(String networkId) {
        // There is no ORDER BY, so types come back in SQLite's row order; a network with none
        // gives an empty list.
        List<GroupType> groupTypes = new ArrayList<>();

        String query = "SELECT * FROM " + GROUP_TYPES_TABLE + " WHERE " + KEY_NETWORK_ID + " = ?";
        try (Cursor cursor = getDatabase().rawQuery(query, new String[]{ networkId })) {
            if (cursor.moveToFirst()) {
                do {
                    String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                    groupTypes.add(gson.fromJson(jsonObject, GroupType.class));
                } while (cursor.moveToNext());
            }
        }

        return groupTypes;
    }

    /**
     * Replace group type in database (remove no longer valid group types)
     *
     * @param groupTypes group types
     * @param networkId network id
     * @return true if successful
     */
    @Override
    public boolean replaceGroupTypes(List<GroupType> groupTypes, String networkId) {
        // The delete and the inserts share one transaction, so a failed insert restores the
        // previous set of types. That exception propagates, so the method either returns true or
        // throws. No update trigger is fired here.
        boolean result = false;

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + GROUP_TYPES_TABLE + " WHERE " + KEY_NETWORK_ID + " = ?",
                    new Object[]{ networkId });

            // A null list only clears this network's types.
            if (groupTypes != null) {
                for (int i = 0; i < groupTypes.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_JSON_OBJECT, gson.toJson(groupTypes.get(i)));
                    values.put(KEY_NETWORK_ID, networkId);
                    db.insertOrThrow(GROUP_TYPES_TABLE, null, values);
                }
            }

            db.setTransactionSuccessful();
            result = true;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Deletes all group types
     */
    @Override
    public void clearAllGroupTypes() {
        // Unlike clearGroups, this notifies no listener.
        getDatabase().execSQL("DELETE FROM " + GROUP_TYPES_TABLE);
    }

    /**
     * Clear the list of groups
     */
    @Override
    public void clearGroups() {
        getDatabase().execSQL("DELETE FROM " + GROUP_TABLE);
        updateTrigger.trigger(DBUpdateTriggerIndex.Groups.INSTANCE);
    }

    /**
     * Adds a list of groups to the database
     */
    @Override
    public void addGroups(List<Group> groups) {
        // A null list is logged and ignored; an empty list still opens a transaction and fires the
        // Groups trigger.
        if (groups == null) {
            Logger.reportWarning(TAG, "dbhandler.addGroups() called with null group list");
            return;
        }

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (Group group : groups) {
                addGroup(db, group);
            }
            db.setTransactionSuccessful();
        } finally {
            // The trigger sits in finally, so it fires once per batch, even when an insert throws
            // and the whole batch is rolled back.
            db.endTransaction();
            updateTrigger.trigger(DBUpdateTriggerIndex.Groups.INSTANCE);
        }
    }

    /**
     * add a group to the database
     */
    @Override
    public void addGroup(Group group) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            addGroup(db, group);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTrigger.trigger(DBUpdateTriggerIndex.Groups.INSTANCE);
        }
    }

    /**
     * Shared by both public adders and expects their open transaction. getEndUserMetadata() must
     * be non-null, because is_member is set to 1 or 0 from it. The replace overwrites a row with
     * the same eid, so adding a group again updates it.
     */
    private void addGroup(SQLiteDatabase db, Group group) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, group.getEid());
        values.put(KEY_TYPE, group.getGroupType());
        values.put(KEY_IS_MEMBER, group.getEndUserMetadata().isMember() ? 1 : 0);
        values.put(KEY_JSON_OBJECT, gson.toJson(group));

        db.replaceOrThrow(GROUP_TABLE, null, values);
    }

    /**
     * get the list of all groups that the current user is member of
     */
    @Override
    public List<Group> getMyGroups(String filterType) {
        List<Group> groups = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(GROUP_TABLE);
        // Example: filterType x gives WHERE is_member=1 AND type='x'; appendWhereEscapeString
        // quotes the value and doubles any single quote inside it. With a null filter every member
        // group is returned.
        queryBuilder.appendWhere(KEY_IS_MEMBER + "=1");

        if (filterType != null) {
            queryBuilder.appendWhere(" AND " + KEY_TYPE + "=");
            queryBuilder.appendWhereEscapeString(filterType);
        }

        try (Cursor cursor = queryBuilder.query(db, new String[]{ KEY_JSON_OBJECT }, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                    groups.add(gson.fromJson(jsonObject, Group.class));
                } while (cursor.moveToNext());
            }
        }

        return groups;
    }

    /**
     * Returns a group by ID
     *
     * @param groupId group ID
     * @return group object matching given ID or null if it doesn't exist
     */
    @Override
    public Group getGroup(String groupId) {
        SQLiteDatabase db = getDatabase();

        Group group;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(GROUP_TABLE);
        queryBuilder.appendWhere(KEY_ID + "=");
        // String.valueOf turns a null id into the text null, which is then matched like any other
        // id. With no matching row the method returns null.
        queryBuilder.appendWhereEscapeString(String.valueOf(groupId));

        try (Cursor cursor = queryBuilder.query(db, new String[]{ KEY_JSON_OBJECT }, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                String json = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                group = gson.fromJson(json, Group.class);
            } else {
                return null;
            }
        }

        return group;
    }

    /**
     * Returns a list of all apps for given network
     *
     * @param networkId network id
     * @return list of apps for the network
     */
    @Override
    public List<Application> getNetworkApps(String networkId) {
        List<Application> apps = new ArrayList<>();

        // Sorting by app_order returns the apps in the order their list had when replaceApps
        // stored them.
        String query = "SELECT * FROM " + APPS_TABLE + " WHERE " + KEY_NETWORK_ID + " = ? ORDER BY " + KEY_APP_ORDER + " ASC";
        try (Cursor cursor = getDatabase().rawQuery(query, new String[]{ networkId })) {
            if (cursor.moveToFirst()) {
                do {
                    String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                    apps.add(gson.fromJson(jsonObject, Application.class));
                } while (cursor.moveToNext());
            }
        }

        return apps;
    }

    /**
     * Returns an app by id for given network
     *
     * @param networkId network id
     * @param appId     app id
     * @return app for given network and id
     */
    @Override
    public Application getNetworkAppById(String networkId, String appId) {
        Application app = null;

        // Both key columns are bound, so at most one row matches; null when absent.
        String query = "SELECT * FROM " + APPS_TABLE + " WHERE " + KEY_NETWORK_ID + " = ? AND " + KEY_ID + " = ?";
        try (Cursor cursor = getDatabase().rawQuery(query, new String[]{ networkId, appId })) {
            if (cursor.moveToFirst()) {
                String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                app = gson.fromJson(jsonObject, Application.class);
            }
        }

        return app;
    }

    /**
     * Replace apps in database for one specific network (remove no longer valid apps)
     *
     * @param apps      list of apps
     * @param networkId network id
     * @return true if successful
     */
    @Override
    public boolean replaceApps(List<Application> apps, String networkId) {
        // Apps of other networks are kept. Each app's list index becomes app_order, so [a, b, c]
        // get 0, 1 and 2. insertOrThrow is used rather than replace: a duplicate eid in the list
        // breaks the (id, network_id) key, throws, and rolls back the whole replacement, leaving
        // the previous apps. The method therefore returns true or throws, and it fires no trigger.
        boolean result = false;

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + APPS_TABLE + " WHERE " + KEY_NETWORK_ID + " = ?", new Object[]{ networkId });

            if (apps != null) {
                for (int i = 0; i < apps.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_ID, apps.get(i).getEid());
                    values.put(KEY_APP_ORDER, i);
                    values.put(KEY_JSON_OBJECT, gson.toJson(apps.get(i)));
                    values.put(KEY_NETWORK_ID, networkId);
                    db.insertOrThrow(APPS_TABLE, null, values);
                }
            }

            db.setTransactionSuccessful();
            result = true;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Deletes all apps from the database
     */
    @Override
    public void clearAllApps() {
        getDatabase().execSQL("DELETE FROM " + APPS_TABLE);
    }

    /**
     * Adds a list of message objects as serialized JSON strings and the required data into local SQLite database
     *
     * @param messages list if message objects to insert into database
     * @return true
     */
    @Override
    public boolean addMessages(List<Message> messages, String container) {
        // With a container each message is also linked to that timeline; with null it is stored
        // unlinked. Types outside the whitelist in the private addMessage are skipped without
        // error, so true is returned whenever nothing throws. One Global trigger fires for the
        // whole batch, also after a rollback.
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (Message message : messages) {
                if (container != null) {
                    addMessage(db, message, container);
                } else {
                    addMessage(db, message);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTrigger.trigger(DBUpdateTriggerIndex.Global.INSTANCE);
        }
        return true;
    }

    /**
     * Adds a list of message objects and the timeline to the database
     *
     * @param messages system (or network specific) timeline update
     * @param timeline timeline where to save the messages
     * @return true if successful
     */
    @Override
    public boolean saveMessages(List<Message> messages, String timeline) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Remove all existing relations between messages and defined timeline
            db.execSQL("DELETE FROM " + TIMELINES_MESSAGES_TABLE + " WHERE " + KEY_CONTAINER_ID + " = ?",
                    new Object[]{ timeline });

            // Only this timeline's links were removed above; message rows stay, so a message
            // absent from the new list leaves this timeline but remains in messages_table and in
            // any other timeline.
            for (Message message : messages) {
                addMessage(db, message, timeline);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTrigger.trigger(DBUpdateTriggerIndex.Global.INSTANCE);
        }

        return true;
    }

    /**
     * Adds a list of comments and remove previously saved comments that do not exist anymore
     *
     * @param messages list of message objects to insert into database
     */
    @Override
    public void saveComments(List<Message> messages, String parentEid) {
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();

            // Each eid is quoted by sqlEscapeString and joined into an IN list; for ids a and O'k
            // the clause is message_id in ('a','O''k'). The links of these comments to every
            // timeline are removed, and since addMessage below gets no timelines, the comments end
            // up linked to none.
            List<String> escapedEids = new ArrayList<>();
            for (Message message : messages) {
                escapedEids.add(DatabaseUtils.sqlEscapeString(String.valueOf(message.getEid())));
            }
            db.delete(TIMELINES_MESSAGES_TABLE,
                    KEY_MESSAGE_ID + " in (" + TextUtils.join(",", escapedEids) + ")", null);

            // Remove all existing comments for the defined parent message
            db.delete(MESSAGES_TABLE, KEY_PARENT_EID + " = ?", new String[]{ parentEid });

            // The parent's stored comments were all deleted above, not only those in this list, so
            // comments missing from the list are dropped and the given ones are written again.
            for (Message message : messages) {
                addMessage(db, message);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTrigger.trigger(DBUpdateTriggerIndex.Global.INSTANCE);
        }
    }

    /**
     * Adds a list of tasks and remove previously saved tasks that do not exist anymore
     *
     * @param networkId network id
     * @param messages  list of tasks
     */
    @Override
    public void saveTasks(String networkId, List<Message> messages) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Remove all existing tasks from the specified network
            db.execSQL("DELETE FROM " + TASKS_TABLE + " WHERE " + KEY_NETWORK_ID + " = ?", new Object[]{ networkId });

            // Only this network's task rows were cleared. Positions follow list order from 0, so
            // three tasks get 0, 1 and 2 and getTasks returns them as listed; addTask also
            // replaces each message row.
            int position = 0;
            for (Message message : messages) {
                addTask(db, message, networkId, position);
                position++;
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTrigger.trigger(DBUpdateTriggerIndex.Tasks.INSTANCE);
        }
    }

    /**
     * Adds a single message to the database in the specified timeline
     */
    @Override
    public long addMessage(Message message, final String... timelines) {
        // Wraps the private version in its own transaction and fires a trigger for this one
        // message. The result is the row id from replaceOrThrow, or -1 when the type is not
        // stored.
        SQLiteDatabase db = getDatabase();
        long result;
        db.beginTransaction();

        try {
            result = addMessage(db, message, timelines);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTrigger.trigger(new DBUpdateTriggerIndex.Message(message.getEid()));
        }

        return result;
    }

    private long addMessage(SQLiteDatabase db, Message message, final String... timelines) throws IllegalArgumentException {
        long result;
        // Only the seven listed types are stored; any other type writes nothing, links nothing and
        // returns -1. getMessageType() must be non-null. Event and news messages also get their
        // side rows here; task rows are written only by addTask.
        if (message.getMessageType().equals("update") ||
                message.getMessageType().equals("news") ||
                message.getMessageType().equals("task") ||
                message.getMessageType().equals("app_update") ||
                message.getMessageType().equals("event") ||
                message.getMessageType().equals("comment") ||
                message.getMessageType().equals("poll")) {

            // The message row is written before links and side rows, since those reference
            // messages_table.id and the foreign key needs the row to exist.
            result = db.replaceOrThrow(MESSAGES_TABLE, null, generateMessageContentValues(message));

            if (timelines.length != 0) {
                addMessageToTimeline(db, message.getEid(), timelines);
            }
            if (message.getMessageType().equals("event")) {
                addEvent(db, message);
            }
            if (message.getMessageType().equals("news")) {
                addNews(db, message);
            }
        } else {
            result = -1;
        }

        return result;
    }

    @Override
    public void addMessages(List<Message> messages) {
        // Stores the batch without linking it to any timeline.
        addMessages(messages, null);
    }

    @Override
    public void addMessage(Message message) {
        // An empty array means no timeline links are written.
        addMessage(message, new String[0]);
    }

    private ContentValues generateMessageContentValues(Message message) {
        // The sort key is the bubble time when the message has a bubble, else its creation time,
        // so a bubbled message moves up in newest-first lists; created 100 and bubbled 500 gives
        // sort_key 500. getBubbled() must be non-null whenever getBubble() is.
        long sortAt = message.getBubble() != null
                ? message.getBubble().getBubbled().getTime()
                : message.getCreated().getTime();
        // Any non-null pinned value counts as pinned and gives 1, otherwise 0.
        int sortAtPinned = message.getPinned() != null ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put(KEY_ID, message.getEid());
        values.put(KEY_PARENT_EID, message.getParentEid());
        values.put(KEY_TYPE, message.getMessageType());
        values.put(KEY_JSON_OBJECT, gson.toJson(message));
        values.put(KEY_SORT, sortAt);
        values.put(KEY_SORT_PINNED, sortAtPinned);

        return values;
    }

    private void addMessageToTimeline(SQLiteDatabase db, String messageId, String... timelines) {
        for (String timeline : timelines) {
            // The timeline row is ensured first because container_id references timelines_table;
            // replaceOrThrow makes a repeated link rewrite the same pair instead of failing.
            addTimeline(db, timeline);

            ContentValues values = new ContentValues();
            values.put(KEY_CONTAINER_ID, timeline);
            values.put(KEY_MESSAGE_ID, messageId);

            db.replaceOrThrow(TIMELINES_MESSAGES_TABLE, null, values);
        }
    }

    private void addTimeline(SQLiteDatabase db, String timeline) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, timeline);

        // CONFLICT_IGNORE leaves an existing timeline row as it is, so this can run for every
        // link.
        db.insertWithOnConflict(TIMELINES_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Removes a message with the given messageEid and all of its child comments
     */
    @Override
    public long removeMessage(String messageEid) {
        // A null or empty eid is reported and gives -1 without touching the database. Otherwise
        // the result is the number of rows deleted for the message itself, 0 or 1; removed
        // children are not counted.
        if (TextUtils.isEmpty(messageEid)) {
            Logger.reportWarning(TAG, "removeMessage(): messageEid is empty.");
            return -1;
        }

        SQLiteDatabase db = getDatabase();

        long result = removeMessageWithChildren(db, messageEid);
        updateTrigger.trigger(new DBUpdateTriggerIndex.Message(messageEid));

        return result;
    }

    /**
     * Links are removed before the message because timelines_messages_table.message_id has no
     * cascade and would block deleting a linked row.
     */
    private long removeMessageWithChildren(SQLiteDatabase db, String messageEid) {
        long result;
        try {
            db.beginTransaction();

            // Delete all existing timeline -> message relations
            db.delete(TIMELINES_MESSAGES_TABLE, KEY_MESSAGE_ID + " = ?", new String[]{ messageEid });
            // Delete the direct child messages
            db.delete(MESSAGES_TABLE, KEY_PARENT_EID + " = ?", new String[]{ messageEid });
            // Only direct children, rows whose parent_eid is this eid, were removed; their own
            // children stay. Event, news and task rows of the deleted message go with it through
            // the cascade.
            result = db.delete(MESSAGES_TABLE, KEY_ID + " = ?", new String[]{ messageEid });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * get a specific message
     */
    @Override
    public Message getMessage(String messageEid) {
        // Reads a message of any stored type; null if the eid is unknown.
        SQLiteDatabase db = getDatabase();
        Message message = null;
        String query = "SELECT * FROM " + MESSAGES_TABLE + " WHERE " + KEY_ID + " = ?";
        try (Cursor cursor = db.rawQuery(query, new String[]{ messageEid })) {
            if (cursor.moveToFirst()) {
                String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                message = gson.fromJson(jsonObject, Message.class);
            }
        }

        return message;
    }

    @Override
    public Message getPinnedMessage() {
        // Takes the first row with sort_key_pinned=1 in no set order, so with several pinned
        // messages any one of them may come back; null if none is pinned.
        SQLiteDatabase db = getDatabase();
        Message message = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(MESSAGES_TABLE);
        queryBuilder.appendWhere(KEY_SORT_PINNED + "=1");
        try (Cursor cursor = queryBuilder.query(db, new String[]{ KEY_JSON_OBJECT }, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                message = gson.fromJson(jsonObject, Message.class);
            }
        }
        return message;
    }

    @Override
    public Message getOldestMessage() {
        SQLiteDatabase db = getDatabase();
        Message message = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(MESSAGES_TABLE);
        // Ascending sort_key with limit 1 gives the message with the smallest bubble-or-created
        // time; null on an empty table.
        try (Cursor cursor = queryBuilder.query(db, new String[]{ KEY_JSON_OBJECT }, null, null, null, null, KEY_SORT + " ASC", "1")) {
            if (cursor.moveToFirst()) {
                String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                message = gson.fromJson(jsonObject, Message.class);
            }
        }
        return message;
    }

    /**
     * get the single platform announcement entry
     */
    @Override
    public PlatformAnnouncementModel getPlatformAnnouncement() {
        // Reads the first row; savePlatformAnnouncement empties the table before writing, so
        // through these methods it holds at most one row.
        SQLiteDatabase db = getDatabase();
        PlatformAnnouncementModel message = null;
        String query = "SELECT * FROM " + PLATFORM_ANNOUNCEMENTS_TABLE;
        try (Cursor cursor = db.rawQuery(query, null)) {
            if (cursor.moveToFirst()) {
                String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                message = gson.fromJson(jsonObject, PlatformAnnouncementModel.class);
            }
        }

        return message;
    }

    /**
     * delete the platform announcement entry
     */
    @Override
    public void clearPlatformAnnouncement() {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();

        try {
            deletePlatformAnnouncement(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTrigger.trigger(DBUpdateTriggerIndex.PlatformAnnouncement.INSTANCE);
        }
    }

    /**
     * replace the single platform announcement entry with the given one
     */
    @Override
    public void savePlatformAnnouncement(PlatformAnnouncementModel model) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();

        try {
            // Emptying the table first keeps a single entry even when the new id differs from the
            // stored one; replace alone only overwrites a row with the same id.
            deletePlatformAnnouncement(db);

            ContentValues values = new ContentValues();
            values.put(KEY_ID, model.getId());
            values.put(KEY_JSON_OBJECT, gson.toJson(model));

            db.replaceOrThrow(PLATFORM_ANNOUNCEMENTS_TABLE, null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTrigger.trigger(DBUpdateTriggerIndex.PlatformAnnouncement.INSTANCE);
        }
    }

    private void deletePlatformAnnouncement(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + PLATFORM_ANNOUNCEMENTS_TABLE);
    }

    /**
     * Returns all comments for the parent message
     *
     * @param messageEid the parent message
     * @return all comments for the parent message
     */
    @Override
    public List<Message> getComments(String messageEid) {
        // Filters by parent_eid only, newest first.
        return getAllMessages(null, null, messageEid, false);
    }

    /**
     * Returns all the messages based on the given timeline
     */
    @Override
    public ArrayList<Message> getAllMessagesByContainer(String timeline, boolean showPinMessage) {
        // With showPinMessage true, pinned messages are listed ahead of the rest.
        return getAllMessages(null, timeline, null, showPinMessage);
    }

    /**
     * Returns all the messages based on the given message type
     */
    @Override
    public ArrayList<Message> getAllMessagesByType(String type) {
        return getAllMessages(type, null, null, false);
    }

    /**
     * Callers set at most one of type, timeline and parentEid. appendWhere joins fragments
     * without adding AND, so two filters would give invalid SQL. Rows come newest first by sort
     * key. With showPinMessage, pinned rows come ahead of all others.
     */
    private ArrayList<Message> getAllMessages(String type, String timeline, String parentEid,
                                              boolean showPinMessage) {
        ArrayList<Message> messages = new ArrayList<>();
        Message message = null;
        SQLiteDatabase db = getDatabase();
        String orderBy;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // A non-null timeline joins the link table; the unqualified id and message_id are
        // unambiguous because the link table has no id column. An empty timeline string still
        // joins but adds no filter, so each message then appears once per timeline it is linked
        // to.
        if (timeline != null) {
            queryBuilder.setTables(MESSAGES_TABLE + " JOIN " + TIMELINES_MESSAGES_TABLE + " ON "
                    + KEY_ID + "=" + KEY_MESSAGE_ID);
        } else {
            queryBuilder.setTables(MESSAGES_TABLE);
        }
        if (!TextUtils.isEmpty(timeline)) {
            queryBuilder.appendWhere(KEY_CONTAINER_ID + "=");
            queryBuilder.appendWhereEscapeString(timeline);
        }
        if (!TextUtils.isEmpty(type)) {
            queryBuilder.appendWhere(KEY_TYPE + "=");
            queryBuilder.appendWhereEscapeString(type);
        }
        if (!TextUtils.isEmpty(parentEid)) {
            queryBuilder.appendWhere(KEY_PARENT_EID + "=");
            queryBuilder.appendWhereEscapeString(parentEid);
        }

        // Example: A(pinned 0, sort 300), B(1, 100), C(0, 200) come back as B, A, C with
        // showPinMessage and as A, C, B without.
        orderBy = showPinMessage ? KEY_SORT_PINNED + " DESC, " + KEY_SORT + " DESC" : KEY_SORT + " DESC";


        try (Cursor cursor = queryBuilder.query(db, new String[]{ KEY_JSON_OBJECT }, null, null, null, null, orderBy)) {
            if (cursor.moveToFirst()) {
                do {
                    String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                    message = gson.fromJson(jsonObject, Message.class);
                    messages.add(message);
                } while (cursor.moveToNext());
            }
        }
        return messages;
    }

    @Override
    public List<Message> getFutureEvents(String authorEid, Message.RsvpStatus status) {
        List<Message> events = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The inner join keeps only events whose message row exists; json_object comes from
        // messages_table since the events table has no such column.
        queryBuilder.setTables(EVENTS_TABLE + " INNER JOIN " + MESSAGES_TABLE + " ON "
                + EVENTS_TABLE + "." + KEY_ID + "=" + MESSAGES_TABLE + "." + KEY_ID);
        // if author eid is set, use it for where clause, otherwise use rsvp status
        if (authorEid != null) {
            queryBuilder.appendWhere(KEY_AUTHOR_EID + "=");
            queryBuilder.appendWhereEscapeString(authorEid);
        } else if (status != null) {
            queryBuilder.appendWhere(KEY_RSVP_STATUS + "=");
            queryBuilder.appendWhereEscapeString(String.valueOf(status.getName()));
        }

        // strftime('%s','now') is the current Unix time in seconds, the unit of end_date, and the
        // column's INTEGER affinity makes the comparison numeric. An event counts as future up to
        // and including its end second; getPastEvents uses the strict opposite, so each event
        // lands in exactly one of the two lists. Sorted by start, soonest first.
        try (Cursor cursor = queryBuilder.query(db, new String[]{ KEY_JSON_OBJECT },
                KEY_END_DATE + " >= strftime('%s','now')", null, null, null, KEY_START_DATE + " ASC")) {
            if (cursor.moveToFirst()) {
                do {
                    String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                    Message message = gson.fromJson(jsonObject, Message.class);
                    events.add(message);
                } while (cursor.moveToNext());
            }
        }

        return events;
    }

    @Override
    public List<Message> getPastEvents(String authorEid, Message.RsvpStatus status) {
        List<Message> events = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(EVENTS_TABLE + " INNER JOIN " + MESSAGES_TABLE + " ON "
                + EVENTS_TABLE + "." + KEY_ID + "=" + MESSAGES_TABLE + "." + KEY_ID);

        // if author eid is set, use it for where clause, otherwise use rsvp status
        if (authorEid != null) {
            queryBuilder.appendWhere(KEY_AUTHOR_EID + "=");
            queryBuilder.appendWhereEscapeString(authorEid);
        } else if (status != null) {
            queryBuilder.appendWhere(KEY_RSVP_STATUS + "=");
            queryBuilder.appendWhereEscapeString(String.valueOf(status.getName()));
        }

        // Events that have ended, most recent start first; the same author-or-status filter
        // applies as in getFutureEvents.
        try (Cursor cursor = queryBuilder.query(db, new String[]{ KEY_JSON_OBJECT },
                KEY_END_DATE + " < strftime('%s','now')", null, null, null, KEY_START_DATE + " DESC")) {

            if (cursor.moveToFirst()) {
                do {
                    String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                    Message message = gson.fromJson(jsonObject, Message.class);
                    events.add(message);
                } while (cursor.moveToNext());
            }
        }
        return events;
    }

    @Override
    public List<Message> getNewsByStatus(HasStatusModel.Status status) {
        List<Message> messages = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(NEWS_TABLE + " INNER JOIN " + MESSAGES_TABLE + " ON "
                + NEWS_TABLE + "." + KEY_ID + "=" + MESSAGES_TABLE + "." + KEY_ID);
        queryBuilder.appendWhere(KEY_STATUS + "=");
        queryBuilder.appendWhereEscapeString(String.valueOf(status));

        // Scheduled news is ordered by publish time, earliest first, with NULL publish times first
        // under SQLite's ascending order; every other status is ordered by sort key, newest first.
        String orderBy = status == HasStatusModel.Status.SCHEDULED ? KEY_PUBLISH_AT + " ASC" : KEY_SORT + " DESC";

        try (Cursor cursor = queryBuilder.query(db, new String[]{ KEY_JSON_OBJECT }, null, null, null, null, orderBy)) {
            if (cursor.moveToFirst()) {
                do {
                    String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                    Message message = gson.fromJson(jsonObject, Message.class);
                    messages.add(message);
                } while (cursor.moveToNext());
            }
        }
        return messages;
    }

    /**
     * get a specific event
     */
    @Override
    public Message getEvent(String messageEid) {
        SQLiteDatabase db = getDatabase();
        Message message = null;
        // Inner join, so a message without an events row gives null even though the message itself
        // is stored.
        String query = "SELECT * FROM " + EVENTS_TABLE + " event INNER JOIN " + MESSAGES_TABLE
                + " message ON event." + KEY_ID + "=message." + KEY_ID
                + " WHERE event." + KEY_ID + " = ?";
        try (Cursor cursor = db.rawQuery(query, new String[]{ messageEid })) {
            if (cursor.moveToFirst()) {
                String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                message = gson.fromJson(jsonObject, Message.class);
            }
        }

        return message;
    }

    /**
     * Returns the date of the chronologically oldest event
     *
     * @return the date of the oldest event
     */
    @Override
    public ZonedDateTime getOldestEventDate() {
        ZonedDateTime firstEventDate = null;
        SQLiteDatabase db = getDatabase();
        // MIN over start_date in Unix seconds, converted to a date in the device's default zone.
        String selectQuery = "SELECT MIN(" + KEY_START_DATE + ") FROM " + EVENTS_TABLE;
        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            if (cursor.moveToFirst()) {
                firstEventDate = ZonedDateTime.ofInstant(Instant.ofEpochSecond(cursor.getInt(0)), ZoneId.systemDefault());
            }
        }
        return firstEventDate;
    }

    /**
     * Returns the date of the chronologically most recent event in the database
     *
     * @return the date of the newest event
     */
    @Override
    public ZonedDateTime getNewestEventDate() {
        ZonedDateTime newestEventDate = null;
        SQLiteDatabase db = getDatabase();
        // MAX over start_date in Unix seconds, converted the same way as the oldest date.
        String selectQuery = "SELECT MAX(" + KEY_START_DATE + ") FROM " + EVENTS_TABLE;
        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            if (cursor.moveToFirst()) {
                newestEventDate = ZonedDateTime.ofInstant(Instant.ofEpochSecond(cursor.getInt(0)), ZoneId.systemDefault());
            }
        }
        return newestEventDate;
    }

    /**
     * Returns a list of all tasks based on the network id
     */
    @Override
    public List<Message> getTasks(String networkId) {
        List<Message> messages = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Only messages with a task row for this network are returned, ordered by the position
        // saveTasks assigned.
        queryBuilder.setTables(TASKS_TABLE + " INNER JOIN " + MESSAGES_TABLE + " ON "
                + TASKS_TABLE + "." + KEY_ID + "=" + MESSAGES_TABLE + "." + KEY_ID);
        queryBuilder.appendWhere(KEY_NETWORK_ID + "=");
        queryBuilder.appendWhereEscapeString(String.valueOf(networkId));

        try (Cursor cursor = queryBuilder.query(db, new String[]{ KEY_JSON_OBJECT }, null, null, null, null, KEY_POSITION + " ASC")) {
            if (cursor.moveToFirst()) {
                do {
                    String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                    Message message = gson.fromJson(jsonObject, Message.class);
                    messages.add(message);
                } while (cursor.moveToNext());
            }
        }
        return messages;
    }

    /**
     * Updates the status of a task in the database
     */
    @Override
    public void updateTaskStatus(String networkId, String messageEid, boolean isCompleted, User completedBy) {

        SQLiteDatabase db = getDatabase();
        // The JSON is patched in memory: the completed flag, and completedBy on the embedded
        // block, which is created if missing. No transaction is opened, so the message and task
        // rows are written by separate statements.
        Message message = getMessage(messageEid);

        if (message != null) {
            message.setCompleted(isCompleted);
            Message.Embedded embedded = message.getEmbedded();
            if (embedded == null) {
                embedded = new Message.Embedded();
            }
            embedded.setCompletedBy(completedBy);
            message.setEmbedded(embedded);

            String query = "SELECT * FROM " + TASKS_TABLE + " WHERE " + KEY_ID + " = ?";
            try (Cursor cursor = db.rawQuery(query, new String[]{ messageEid })) {
                if (cursor.moveToFirst()) {
                    // The stored position is reused so the task keeps its place in getTasks; the
                    // networkId passed in replaces the stored one. Without a task row nothing is
                    // written.
                    int position = cursor.getInt(cursor.getColumnIndex(KEY_POSITION));
                    addTask(db, message, networkId, position);
                }
            }
        }
        // Fires even when the message or task row is missing and nothing changed.
        updateTrigger.trigger(DBUpdateTriggerIndex.Tasks.INSTANCE);
    }

    private long addEvent(SQLiteDatabase db, Message message) {
        return db.replaceOrThrow(EVENTS_TABLE, null, generateEventContentValues(message));
    }

    private long addNews(SQLiteDatabase db, Message message) {
        return db.replaceOrThrow(NEWS_TABLE, null, generateNewsContentValues(message));
    }

    /**
     * The message row is written first because tasks_table.id references messages_table.id;
     * is_completed is read from the message itself.
     */
    private long addTask(SQLiteDatabase db, Message message, String networkId, int position) {
        addMessage(db, message);
        return db.replaceOrThrow(TASKS_TABLE, null, generateTaskContentValues(message, networkId, position));
    }

    /**
     * Updates an event RSVP status in the database
     */
    @Override
    public void updateRsvpStatus(String eventId, Message.RsvpStatus newStatus) {
        // One count moves from the old status to the new: with yes 3, no 1, old no and new yes,
        // they become yes 4 and no 0. If both statuses are equal the +1 and -1 cancel out. The map
        // must hold an entry for both statuses, or unboxing null throws.
        Message message = getMessage(eventId);
        if (message != null) {
            Message.RsvpStatus oldStatus = message.getEndUserMetadata().getRsvp();


            Map<Message.RsvpStatus, Integer> responderCounts = message.getEvent().getResponderCounts();
            responderCounts.put(newStatus, responderCounts.get(newStatus) + 1);
            responderCounts.put(oldStatus, responderCounts.get(oldStatus) - 1);

            message.getEndUserMetadata().setRsvp(newStatus);
            // Saving through addMessage rewrites the events row too, so the rsvp_status filters in
            // the event queries see the new status; it also fires the per-message trigger.
            addMessage(message);
        }
    }

    /**
     * Updates the read status of a message in the database
     */
    @Override
    public void updateMessageRead(String messageEid, boolean isRead) {
        Message message = getMessage(messageEid);
        if (message != null) {
            // The message is reloaded, its read flag changed and stored again with a per-message
            // trigger; unknown eids are ignored.
            message.getEndUserMetadata().setRead(isRead);
            addMessage(message);
        }
    }

    /**
     * Start and end are stored as epoch seconds from toEpochSecond(). The message needs an event
     * with start and end, end-user metadata with an RSVP and an embedded author; a missing one
     * throws NullPointerException and the enclosing transaction rolls back.
     */
    private ContentValues generateEventContentValues(Message message) {
        Message.Event event = message.getEvent();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, message.getEid());
        values.put(KEY_RSVP_STATUS, message.getEndUserMetadata().getRsvp().getName());
        values.put(KEY_START_DATE, event.getStart().getDateTime().toEpochSecond());
        values.put(KEY_END_DATE, event.getEnd().getDateTime().toEpochSecond());
        values.put(KEY_AUTHOR_EID, message.getEmbedded().getAuthor().getEid());

        return values;
    }

    private ContentValues generateNewsContentValues(Message message) {
        // A null status is stored as NULL. publish_at is left out when absent, and because the row
        // is written by replace it then ends up NULL.
        String status = message.getStatus() != null ? message.getStatus().getValue() : null;
        ContentValues values = new ContentValues();
        values.put(KEY_ID, message.getEid());
        values.put(KEY_STATUS, status);
        if (message.getPublishAt() != null) {
            values.put(KEY_PUBLISH_AT, message.getPublishAt().toEpochSecond());
        }
        return values;
    }

    private ContentValues generateTaskContentValues(Message message, String networkId, int position) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, message.getEid());
        // The boolean is stored by SQLite as 1 or 0.
        values.put(KEY_IS_COMPLETED, message.isCompleted());
        values.put(KEY_POSITION, position);
        values.put(KEY_NETWORK_ID, networkId);
        return values;
    }

    /**
     * Deletes all messages from the database
     */
    @Override
    public void clearAllMessages() {
        SQLiteDatabase db = getDatabase();
        // Links go first because their message_id key has no cascade; deleting messages then
        // cascades to event, news and task rows. The two deletes run without a transaction.
        db.execSQL("DELETE FROM " + TIMELINES_MESSAGES_TABLE);
        db.execSQL("DELETE FROM " + MESSAGES_TABLE);
        updateTrigger.trigger(DBUpdateTriggerIndex.Global.INSTANCE);
    }

    /**
     * Deletes all timelines from the database
     */
    private void clearAllTimelines() {
        // Deleting timeline rows cascades to any links still pointing at them; no trigger fires.
        getDatabase().execSQL("DELETE FROM " + TIMELINES_TABLE);
    }

    /**
     * Deletes all events from the database
     */
    @Override
    public void clearAllEvents() {
        getDatabase().execSQL("DELETE FROM " + EVENTS_TABLE);
        updateTrigger.trigger(DBUpdateTriggerIndex.Global.INSTANCE);
    }

    /**
     * Deletes all news from the database
     */
    @Override
    public void clearAllNews() {
        getDatabase().execSQL("DELETE FROM " + NEWS_TABLE);
        updateTrigger.trigger(DBUpdateTriggerIndex.Global.INSTANCE);
    }

    /**
     * Retrieves the active user profile saved in db
     *
     * @return the active user profile or null if there is none
     */
    @Override
    public User getActiveProfileUser() {
        SQLiteDatabase db = getDatabase();
        User profile = null;

        // The flag is bound as the text 1; the column's INTEGER affinity turns it into the number
        // 1 before comparing. If several users are flagged, the first row found is returned.
        String query = "SELECT * FROM " + USERS_TABLE + " WHERE " + KEY_IS_ACTIVE_PROFILE + " = ?";
        Logger.debug(TAG, query);
        try (Cursor cursor = db.rawQuery(query, new String[]{ "1" })) {
            if (cursor.moveToFirst()) {
                String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));

                if (jsonObject != null) {
                    profile = gson.fromJson(jsonObject, User.class);
                }
            }
        }

        return profile;
    }

    /**
     * Replaces a user profile from the list of user profiles in db
     *
     * @param user user profile that needs to be replaced
     */
    @Override
    public long replaceUser(User user, boolean activeProfile) {
        SQLiteDatabase db = getDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, user.getEid());
        // Only this user's row is written; flags on other user rows are left as they are.
        values.put(KEY_IS_ACTIVE_PROFILE, activeProfile ? 1 : 0);
        values.put(KEY_JSON_OBJECT, gson.toJson(user));

        long result = db.replaceOrThrow(USERS_TABLE, null, values);
        updateTrigger.trigger(DBUpdateTriggerIndex.User.INSTANCE);

        return result;
    }

    /**
     * Save the network specific menu in the database
     *
     * @param networkId network id
     * @param menu      network specific menu
     */
    @Override
    public void saveMenu(String networkId, List<MenuEntity> menu) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // The delete and the replace share one transaction and leave one row per network; the
            // list is serialised as a single JSON array.
            db.execSQL("DELETE FROM " + MENU_TABLE + " WHERE " + KEY_NETWORK_ID + " = ?", new Object[]{ networkId });

            ContentValues values = new ContentValues();
            values.put(KEY_NETWORK_ID, networkId);
            values.put(KEY_JSON_OBJECT, gson.toJson(menu));

            db.replaceOrThrow(MENU_TABLE, null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTrigger.trigger(DBUpdateTriggerIndex.Menu.INSTANCE);
        }
    }

    /**
     * Get the network specific menu
     *
     * @param networkId network id
     * @return network specific menu
     */
    @Override
    public List<MenuEntity> getMenu(String networkId) {
        SQLiteDatabase db = getDatabase();
        List<MenuEntity> menu = null;
        String query = "SELECT * FROM " + MENU_TABLE + " WHERE " + KEY_NETWORK_ID + " = ?";
        try (Cursor cursor = db.rawQuery(query, new String[]{ networkId })) {
            if (cursor.moveToFirst()) {
                String jsonObject = cursor.getString(cursor.getColumnIndex(KEY_JSON_OBJECT));
                if (jsonObject != null) {
                    // TypeToken keeps the element type that erasure removes from ArrayList, so
                    // Gson builds MenuEntity items. null is returned when no menu is stored, which
                    // differs from an empty stored list.
                    Type listType = new TypeToken<ArrayList<MenuEntity>>() {
                    }.getType();
                    menu = gson.fromJson(jsonObject, listType);
                }
            }
        }

        return menu;
    }

    /**
     * Deletes all users from the database
     */
    @Override
    public void clearAllUsers() {
        getDatabase().execSQL("DELETE FROM " + USERS_TABLE);
        updateTrigger.trigger(DBUpdateTriggerIndex.User.INSTANCE);
    }

    /**
     * clears entire database, drops tables and creates them back again
     */
    @Override
    public void clearEntireDatabase() {
        // Drop and recreate run in one transaction, so a failure leaves the old tables and data.
        // The four triggers run after setTransactionSuccessful, so they fire only when nothing
        // threw; no Menu, Tasks or PlatformAnnouncement trigger is fired.
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            dropAllTables(db);
            onCreate(db);
            db.setTransactionSuccessful();
            updateTrigger.trigger(DBUpdateTriggerIndex.Network.INSTANCE);
            updateTrigger.trigger(DBUpdateTriggerIndex.Global.INSTANCE);
            updateTrigger.trigger(DBUpdateTriggerIndex.User.INSTANCE);
            updateTrigger.trigger(DBUpdateTriggerIndex.Groups.INSTANCE);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Tables holding foreign keys go before the ones they reference: the link, events, news and
     * tasks tables before messages, the link table before timelines, and group types and apps
     * before networks.
     */
    private void dropAllTables(SQLiteDatabase db) throws SQLiteException {
        // drop tables in order so we don't have foreign key conflict
        db.execSQL(GROUP_TABLE_DROP);
        db.execSQL(APPS_TABLE_DROP);
        db.execSQL(USERS_TABLE_DROP);
        db.execSQL(EVENTS_TABLE_DROP);
        db.execSQL(NEWS_TABLE_DROP);
        db.execSQL(GROUP_TYPES_TABLE_DROP);
        db.execSQL(TIMELINES_MESSAGES_TABLE_DROP);
        db.execSQL(PLATFORM_ANNOUNCEMENTS_TABLE_DROP);
        db.execSQL(MENU_TABLE_DROP);
        db.execSQL(TASKS_TABLE_DROP);
        db.execSQL(TIMELINES_TABLE_DROP);
        db.execSQL(MESSAGES_TABLE_DROP);
        db.execSQL(NETWORKS_TABLE_DROP);
    }
}

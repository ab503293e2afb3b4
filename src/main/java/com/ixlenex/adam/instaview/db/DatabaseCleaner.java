/*
 * Gives the app static entry points for the follower data, each scheduling one unit of work
 * through DatabaseManager.instance. When the database is ready, each callback wraps the given
 * SQLiteDatabase in a FollowerTable or LostFollowerTable helper. The save methods replace a
 * table's whole content by deleting every row before inserting the new list, and the get methods
 * hand all rows to the caller's callback. clearAll empties both tables.
 */
package com.ixlenex.adam.instaview.db;

import android.database.sqlite.SQLiteDatabase;

import com.ixlenex.adam.instaview.db.base.DatabaseCallback;
import com.ixlenex.adam.instaview.db.base.DatabaseManager;
import com.ixlenex.adam.instaview.db.table.FollowerTable;
import com.ixlenex.adam.instaview.db.table.LostFollowerTable;
import com.ixlenex.adam.instaview.model.User;

import java.util.List;

public class DatabaseCleaner {
    public static void clearAll() {
        DatabaseManager.instance.execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase db) {
                FollowerTable followerTable = new FollowerTable(db);
                followerTable.deleteAll();

                LostFollowerTable lostFollowerTable = new LostFollowerTable(db);
                lostFollowerTable.deleteAll();
            }
        });
    }

    /**
     * With a null callback nothing is queried; the result is a new list, empty when the table has
     * no rows.
     */
    public static void getFollowers(final UserListCallback<List<User>> callback) {
        DatabaseManager.instance.execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase db) {
                if (callback != null) {
                    FollowerTable followerTable = new FollowerTable(db);
                    List<User> users = followerTable.queryAll();
                    callback.onResult(users);
                }
            }
        });
    }

    /**
     * deleteAll and insertAll run as separate statements, and insertAll ignores a null or empty
     * list, so saving an empty list leaves the table empty.
     */
    public static void saveFollowers(final List<User> users) {
        DatabaseManager.instance.execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase db) {
                FollowerTable followerTable = new FollowerTable(db);
                followerTable.deleteAll();
                followerTable.insertAll(users);
            }
        });
    }

    public static void getLostFollowers(final UserListCallback<List<User>> callback) {
        DatabaseManager.instance.execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase db) {
                if (callback != null) {
                    LostFollowerTable lostFollowerTable = new LostFollowerTable(db);
                    List<User> users = lostFollowerTable.queryAll();
                    callback.onResult(users);
                }
            }
        });
    }

    /**
     * Replaces the stored lost followers the same way saveFollowers replaces the followers.
     */
    public static void saveLostFollowers(final List<User> lostFollowers) {
        DatabaseManager.instance.execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase db) {
                LostFollowerTable lostFollowerTable = new LostFollowerTable(db);
                lostFollowerTable.deleteAll();
                lostFollowerTable.insertAll(lostFollowers);
            }
        });
    }

    /**
     * Receives the rows read by getFollowers or getLostFollowers.
     */
    public interface UserListCallback<T> {
        void onResult(T result);
    }
}

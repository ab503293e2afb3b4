/*
 * Wraps an open SQLiteDatabase for the followers table. The static createTable is run by
 * InstaDatabase when the database is made; deleteAll, insertAll and queryAll then act on the
 * wrapped database. Columns c_id, c_name, c_fullname and c_url map to the User fields pk,
 * username, fullName and profilePicUrl, and c_id, as the integer primary key, holds each pk at
 * most once.
 */
package com.ixlenex.adam.instaview.db.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.c.Logger;

import java.util.ArrayList;
import java.util.List;

public class FollowerTable {
    private final SQLiteDatabase db;

    public FollowerTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Columns are looked up by name, so the order "select *" returns them in does not matter.
     */
    private User readFollower(Cursor cursor) {
        User user = new User();
        user.pk = cursor.getLong(cursor.getColumnIndex("c_id"));
        user.username = cursor.getString(cursor.getColumnIndex("c_name"));
        user.fullName = cursor.getString(cursor.getColumnIndex("c_fullname"));
        user.profilePicUrl = cursor.getString(cursor.getColumnIndex("c_url"));
        return user;
    }

    public static void createTable(SQLiteDatabase db) {
        // A null database is logged and no table is created.
        if (db == null) {
            Logger.error("db is null, return");
            return;
        }
        // "if not exists" makes a repeated call leave an existing table and its rows unchanged.
        String sql = "create table if not exists " + "followers" + "("
                + "c_id" + " integer primary key,"
                + "c_name" + " text,"
                + "c_fullname" + " text,"
                + "c_url" + " text"
                + ");";
        Logger.debug(sql);
        db.execSQL(sql);
    }

    public void deleteAll() {
        // Removes every row but keeps the table.
        String sql = "delete from followers;";
        db.execSQL(sql);
    }

    public void insertAll(List<User> followers) {
        // A null or empty list is logged and leaves the table untouched.
        if (followers == null || followers.size() == 0) {
            Logger.error("list is null, return");
            return;
        }
        String sql = "insert into " + "followers" + "("
            + "c_id" + ","
            + "c_name" + ","
            + "c_fullname" + ","
            + "c_url" + ")"
            + " values (?,?,?,?);";
        try {
            db.beginTransaction();
            for (User follower : followers) {
                try {
                    // pk is bound as its decimal string; the integer primary key column stores it
                    // as an integer.
                    db.execSQL(sql, new String[]{
                        String.valueOf(follower.pk),
                        follower.username,
                        follower.fullName,
                        follower.profilePicUrl,
                    });
                } catch (SQLiteConstraintException e) {
                    // A repeated pk skips only its own row; the first one stays.
                    e.printStackTrace();
                }
            }
            // Reached only when no SQLiteException other than a constraint failure was thrown, so
            // the inserted rows are committed.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // Without setTransactionSuccessful, after any other failure, this rolls back every
            // row of the call.
            db.endTransaction();
        }
    }

    public List<User> queryAll() {
        // Stays empty when there are no rows or no cursor; if reading fails part way, the rows
        // read so far are returned.
        List<User> items = new ArrayList<>();
        String sql = "select * from followers;";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    items.add(this.readFollower(cursor));
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return items;
    }
}

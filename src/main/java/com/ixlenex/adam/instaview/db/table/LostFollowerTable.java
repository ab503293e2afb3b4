/*
 * Wraps an open SQLiteDatabase for the lost_followers table, which has the same four columns as
 * the followers table. InstaDatabase runs the static createTable when the database is made, after
 * which deleteAll, insertAll and queryAll act on the wrapped database. c_id, c_name, c_fullname
 * and c_url map to the User fields pk, username, fullName and profilePicUrl, and c_id is the
 * integer primary key, so each pk is held at most once. Inserts for one call share a single
 * transaction.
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

public class LostFollowerTable {
    private final SQLiteDatabase db;

    public LostFollowerTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Columns are read by name, so the order "select *" returns them in does not matter.
     */
    private User readLostFollower(Cursor cursor) {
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
        String sql = "create table if not exists " + "lost_followers" + "("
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
        String sql = "delete from lost_followers;";
        db.execSQL(sql);
    }

    public void insertAll(List<User> lostFollowers) {
        // A null or empty list is logged and leaves the table untouched.
        if (lostFollowers == null || lostFollowers.size() == 0) {
            Logger.error("list is null, return");
            return;
        }
        String sql = "insert into " + "lost_followers" + "("
                + "c_id" + ","
                + "c_name" + ","
                + "c_fullname" + ","
                + "c_url" + ")"
                + " values (?,?,?,?);";
        try {
            db.beginTransaction();
            for (User lostFollower : lostFollowers) {
                try {
                    // pk is bound as its decimal string; the integer primary key column stores it
                    // as an integer.
                    db.execSQL(sql, new String[]{
                        String.valueOf(lostFollower.pk),
                        lostFollower.username,
                        lostFollower.fullName,
                        lostFollower.profilePicUrl,
                    });
                } catch (SQLiteConstraintException e) {
                    // A repeated pk skips only its own row; the first, newest one stays.
                    e.printStackTrace();
                }
            }
            // Marks the batch to be committed when endTransaction runs.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // Any other failing insert ends up here before setTransactionSuccessful.
            e.printStackTrace();
        } finally {
            // Rolls back the whole batch after such a failure.
            db.endTransaction();
        }
    }

    public List<User> queryAll() {
        // Stays empty when there are no rows or no cursor; if reading fails part way, the rows
        // read so far are returned.
        List<User> items = new ArrayList<>();
        String sql = "select * from lost_followers;";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    items.add(this.readLostFollower(cursor));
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

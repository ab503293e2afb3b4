/*
 * Opens the app's SQLite database "instaview_pri" at version 1 through the application context,
 * creating the followers and lost_followers tables the first time it is created. onUpgrade only
 * logs, so raising the version number leaves the schema as it is.
 */
package com.ixlenex.adam.instaview.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlenex.adam.instaview.InstaApplication;
import com.ixlenex.adam.instaview.db.table.FollowerTable;
import com.ixlenex.adam.instaview.db.table.LostFollowerTable;
import com.ixlenex.adam.instaview.c.Logger;

public class InstaDatabase extends SQLiteOpenHelper {
    public InstaDatabase() {
        // A null factory gives the default cursor factory; the version 1 is what decides whether
        // onUpgrade runs.
        super(InstaApplication.getAppContext(), "instaview_pri", null, 1);
    }

    private void createTables(SQLiteDatabase db) {
        FollowerTable.createTable(db);
        LostFollowerTable.createTable(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("onCreate");
        createTables(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("onUpgrade");
    }
}

/*
 * Receives the open database that DatabaseManager.execute hands over on its worker thread.
 */
package com.ixlenex.adam.instaview.db.base;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseCallback {
    void onDatabaseReady(SQLiteDatabase database);
}

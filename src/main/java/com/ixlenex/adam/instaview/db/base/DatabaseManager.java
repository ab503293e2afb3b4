/*
 * Shares one SQLiteDatabase among callbacks by reference counting. Each execute call opens it on a
 * new thread, runs the callback and then closes it. Only the first open and the last close touch
 * the real database, so callbacks that overlap use the same connection.
 */
package com.ixlenex.adam.instaview.db.base;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlenex.adam.instaview.c.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public enum DatabaseManager {

    instance;
    /**
     * Counts the callbacks currently holding the database. openDatabase and closeDatabase change
     * it under the enum's lock.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    private synchronized SQLiteDatabase openDatabase() {
        // Example: two overlapping calls take the count from 0 to 1, which opens the database, and
        // from 1 to 2, which reuses it. Their closes go from 2 to 1, leaving it open, and then
        // from 1 to 0, which closes it.
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        Logger.debug("Database open counter: " + mOpenCounter.get());
        return mDatabase;
    }

    private synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();

        }
        Logger.debug("Database open counter: " + mOpenCounter.get());
    }

    /**
     * Must be set before the first execute, because the first open asks this helper for a writable
     * database.
     */
    public void setDatabaseHelper(SQLiteOpenHelper helper) {
        this.mDatabaseHelper = helper;
    }

    /**
     * Each call runs on its own new thread. The database is closed once onDatabaseReady returns or
     * throws, so the callback must finish all its work before returning.
     */
    public void execute(final DatabaseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = openDatabase();
                try {
                    callback.onDatabaseReady(database);
                } finally {
                    closeDatabase();
                }
            }
        }).start();
    }
}

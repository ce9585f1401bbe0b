/*
 * Keeps one process-wide SQLiteOpenHelper for the app database file, created lazily from the
 * common library's application context; on first open it creates the search history table from the
 * search history DAO's column schema.
 */
package com.welvodor.breader.commonlib.search;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.colossus.common.CommonLib;

/**
 * The app's database. Callers hold lock from opening to closing it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * getHelper synchronizes on the class, not on this object, so holding this lock does not guard
     * creation of the helper, and creating the helper does not take this lock.
     */
    public static final Object lock = new Object();
    private static DatabaseHelper helper;

    private DatabaseHelper() {
        // Schema version 1; SQLiteOpenHelper calls onUpgrade only when this number is higher than
        // the version stored in the file.
        super(CommonLib.appContext, "breader.db", null, 1);
    }

    public static synchronized DatabaseHelper getHelper() {
        if (helper == null) {
            helper = new DatabaseHelper();
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS search_history (" + SearchHistoryDao.tableSchema + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

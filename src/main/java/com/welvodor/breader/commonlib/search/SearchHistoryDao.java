/*
 * Stores search keywords in the search_history table of the database from DatabaseHelper and reads
 * back the ten newest. Saving a keyword first deletes earlier rows with the same text, then
 * inserts it again, so it moves to the front. Each public operation takes DatabaseHelper.lock,
 * opens the database, works inside a transaction and closes the database afterwards, so calls from
 * different threads run one at a time. Errors are printed and swallowed: writes then do nothing,
 * and loadRecentKeywords returns null.
 */
package com.welvodor.breader.commonlib.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SearchHistoryDao {
    /**
     * Column definitions for search_history. AUTOINCREMENT keeps _id growing, and that order is
     * what ranks keywords by recency.
     */
    public static String tableSchema = "_id integer primary key autoincrement,keyword varchar(200)";

    public void saveKeyword(String keyword) {
        synchronized (DatabaseHelper.lock) {
            SQLiteDatabase database = null;
            try {
                database = DatabaseHelper.getHelper().getReadableDatabase();
                database.beginTransaction();
                try {
                    Object[] bindArgs = {keyword};
                    // An existing keyword is removed first so it is re-inserted as the newest entry.
                    if (hasKeyword(database, keyword)) {
                        database.execSQL("DELETE FROM search_history WHERE keyword=?", bindArgs);
                    }
                    // Example: if java has _id 3 and the largest _id so far is 7, it is deleted
                    // and reinserted with _id 8, which puts it first in loadRecentKeywords.
                    database.execSQL("INSERT INTO search_history(keyword) VALUES (?)", bindArgs);
                    // If a statement above throws, this call is skipped and endTransaction rolls
                    // back, so the delete is not kept without its insert.
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                closeDatabase(database);
            }
        }
    }

    public String[] loadRecentKeywords() {
        String[] keywords;
        synchronized (DatabaseHelper.lock) {
            String[] result = null;
            SQLiteDatabase readableDatabase = null;
            try {
                readableDatabase = DatabaseHelper.getHelper().getReadableDatabase();
                readableDatabase.beginTransaction();
                Cursor cursor = null;
                try {
                    String[] selectionArgs = new String[0];
                    // Newest first by _id, at most 10 rows. The cursor is read after the
                    // transaction has ended.
                    cursor = readableDatabase.rawQuery("SELECT _id, keyword FROM search_history order by _id desc limit 10", selectionArgs);
                    readableDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    readableDatabase.endTransaction();
                }
                // cursor stays null if rawQuery threw, and the method then returns null rather
                // than an empty array.
                if (cursor != null) {
                    String[] rows = new String[cursor.getCount()];
                    int index = 0;
                    cursor.moveToFirst();
                    // Reads one keyword per row until the position reaches the row count. With no
                    // rows the loop ends at once and a zero-length array is returned.
                    while (cursor.getPosition() != cursor.getCount()) {
                        rows[index] = cursor.getString(1);
                        cursor.moveToNext();
                        index++;
                    }
                    cursor.close();
                    result = rows;
                }
                closeDatabase(readableDatabase);
                keywords = result;
            } catch (Exception e2) {
                e2.printStackTrace();
                keywords = null;
                closeDatabase(readableDatabase);
            } catch (Throwable th) {
                closeDatabase(readableDatabase);
                // Any other throwable is rethrown only after the database is closed.
                throw th;
            }
        }
        return keywords;
    }

    /**
     * Runs on the caller's open database inside its transaction and takes no lock itself. Any
     * query error counts as not found, and saveKeyword then inserts without deleting first.
     */
    private boolean hasKeyword(SQLiteDatabase db, String kw) {
        Cursor cursor = null;
        try {
            String[] selectionArgs = {kw};
            cursor = db.rawQuery("SELECT count(*) FROM search_history WHERE keyword=?", selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                long count = cursor.getLong(0);
                cursor.close();
                return count > 0;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void clearHistory() {
        synchronized (DatabaseHelper.lock) {
            SQLiteDatabase database = null;
            try {
                database = DatabaseHelper.getHelper().getReadableDatabase();
                database.beginTransaction();
                try {
                    // Removes every row. SQLite does not reset the AUTOINCREMENT counter for this,
                    // so later ids keep growing from the old maximum.
                    database.execSQL("DELETE FROM search_history");
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                closeDatabase(database);
            }
        }
    }

    /**
     * Accepts null. Close errors are printed and ignored, so they never replace the result of the
     * operation.
     */
    public void closeDatabase(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

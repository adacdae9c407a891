/*
 * Builds the cursor that TSLog reads when it uploads the log.
 */
package com.dorbefen.locationmanager.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A query over the log's records.
 */
public class SQLQuery {

    /**
     * The default query: all records, oldest first.
     */
    public static SQLQuery create() {
        return new SQLQuery();
    }

    /**
     * Returns every column of every row ordered by id; the caller must close the cursor, as
     * uploadLog does with try-with-resources.
     */
    public Cursor select(SQLiteDatabase db, String table) {
        return db.query(table, null, null, null, null, null, "id ASC");
    }
}

/*
 * Sends every message at or below the current level to logcat and, as a row holding a timestamp, a
 * level name and the text, to a table in a lazily created in-memory SQLite database. All database
 * access happens under the TSLog class lock, which the synchronized static methods share with the
 * explicit synchronized blocks. uploadLog reads the rows under that lock but makes the HTTP POST
 * only after releasing it, so logging is not blocked during the network call.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The library's log: each message goes to android.util.Log and to a log store (one SQLite table in an
 * in-memory database) when its level is on. The store can be uploaded to a URL and destroyed.
 */
public class TSLog {
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARN = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final String TAG = "LocationManager";
    private static final String TABLE = "log";
    /**
     * Both arrays are indexed by level; the Logger methods use levels 1 to 4, each mapped to its
     * name and to its android.util.Log priority.
     */
    private static final String[] LEVEL_NAMES = {"", "ERROR", "WARN", "INFO", "DEBUG"};
    private static final int[] PRIORITIES = {0, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG};
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String LINE = "+--------------------------------------------------------------\n";

    public static final Logger logger = new Logger();

    /**
     * Starts at the highest level, so every Logger call is kept until setLogLevel lowers it; e.g.
     * after setLogLevel(2), warn is kept and info is dropped.
     */
    private static int logLevel = LOG_LEVEL_VERBOSE;
    private static SQLiteDatabase db;

    public static class Logger {
        public void error(String message) { log(LOG_LEVEL_ERROR, message, null); }
        public void error(String message, Throwable error) { log(LOG_LEVEL_ERROR, message, error); }
        public void warn(String message) { log(LOG_LEVEL_WARN, message, null); }
        public void info(String message) { log(LOG_LEVEL_INFO, message, null); }
        public void debug(String message, Throwable error) { log(LOG_LEVEL_DEBUG, message, error); }
    }

    public static synchronized void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Drops the records older than the given number of days.
     */
    public static synchronized void setMaxHistory(int days) {
        // days is widened to long before the multiply, so 7 days gives 604800000 ms before now.
        // This is a one-time delete: rows logged later are not pruned until the next call.
        long oldest = System.currentTimeMillis() - days * DAY_MILLIS;
        database().delete(TABLE, "timestamp < ?", new String[] {String.valueOf(oldest)});
    }

    /**
     * error, warn, header and boxRow only build strings to pass to the logger; they write nothing.
     */
    public static String error(String message) {
        return "(!!) " + message;
    }

    public static String warn(String message) {
        return "(!) " + message;
    }

    public static String header(String title) {
        return "\n" + LINE + "| " + title + "\n" + LINE;
    }

    public static String boxRow(String row) {
        return "| " + row + "\n";
    }

    /**
     * POSTs the records that the query selects to the URL as text/plain, one line a record.
     */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        StringBuilder body = new StringBuilder();
        synchronized (TSLog.class) {
            try (Cursor cursor = query.select(database(), TABLE)) {
                while (cursor.moveToNext()) {
                    // Each row becomes date, time with milliseconds, level and message, with the
                    // epoch-millis timestamp shown in the default time zone.
                    body.append(String.format(Locale.US, "%tF %<tT.%<tL %s %s\n",
                            cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                            cursor.getString(cursor.getColumnIndexOrThrow("level")),
                            cursor.getString(cursor.getColumnIndexOrThrow("message"))));
                }
            }
        }
        HttpURLConnection connection = null;
        try {
            // The connection and the callback both run on the calling thread, so the call blocks
            // until the server answers.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only a 2xx status counts as success; other statuses give a failure naming the code,
            // and an IOException, including a malformed URL, gives a failure carrying its message.
            if (status >= 200 && status < 300) {
                callback.onSuccess();
            } else {
                callback.onFailure("Upload failed with HTTP status " + status);
            }
        } catch (IOException e) {
            callback.onFailure(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static synchronized void destroyLog() {
        // Deletes every row but keeps the table, so later log calls insert into it as before.
        database().delete(TABLE, null, null);
    }

    private static void log(int level, String message, Throwable error) {
        if (level > logLevel) {
            return;
        }
        // A null message without an error is stored as the text null; with an error, the stack
        // trace is appended after a newline.
        String text = (error == null) ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(error);
        Log.println(PRIORITIES[level], TAG, text);
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("level", LEVEL_NAMES[level]);
        values.put("message", text);
        synchronized (TSLog.class) {
            database().insert(TABLE, null, values);
        }
    }

    private static synchronized SQLiteDatabase database() {
        if (db == null) {
            // Passing null to create gives an in-memory database, so records never reach disk and
            // disappear with the process.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE " + TABLE
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
        }
        return db;
    }
}

/*
 * Sets up app-wide disk logging at launch and owns one shared writable SQLite handle. Callers get
 * the handle from getSilentDimissalDatabase and release it with closeDb. A counter tracks open
 * requests, and the handle is closed only when the last one is released. truncateDatabase empties
 * every user table through that same pairing.
 */
package com.oblavik.silentdismissal.app;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.db.DatabaseOpenHelper;
import com.oblavik.silentdismissal.util.Logger;

import java.io.File;

public class SilentDismissal extends Application {

    private final static String TAG = "SilentDismissal";
    public final static String ACTION_SESSION_EXPIRED = SilentDismissal.class.getName() + ".ACTION_SESSION_EXPIRED";

    protected SQLiteDatabase silentDismissalDb;
    private int dbRequestCounter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The log file sits at the root of external storage, and both console and disk logging are
        // enabled before the first entry is written.
        Logger.setDiskLogFile(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SilentDismissal.log.txt");
        Logger.setLogging(true);
        Logger.setDiskLogging(true);
        Logger.log("--Application Started " + getApplicationContext().getResources().getString(R.string.app_version) + " --");
    }

    /**
     * Every call bumps the counter and must be paired with one closeDb. A handle closed elsewhere
     * is replaced with a fresh one. Synchronized like closeDb, so the two never interleave.
     */
    public synchronized SQLiteDatabase getSilentDimissalDatabase() {
        if (silentDismissalDb == null) {
            silentDismissalDb = new DatabaseOpenHelper(getApplicationContext()).getWritableDatabase();
        } else if (!silentDismissalDb.isOpen()) {
            silentDismissalDb = null;
            Logger.log(TAG, "closed db request fetching new");
            silentDismissalDb = new DatabaseOpenHelper(getApplicationContext()).getWritableDatabase();
        }
        dbRequestCounter++;
        return silentDismissalDb;
    }

    /**
     * Returns true only when this call actually closed the handle. With no handle the counter is
     * left unchanged. For example, after two gets the counter is 2: the first closeDb drops it to
     * 1 and keeps the handle, and the second drops it to 0 and closes it.
     */
    public synchronized boolean closeDb() {
        boolean didClose = false;

        if (silentDismissalDb != null) {
            synchronized (silentDismissalDb) {
                dbRequestCounter--;
                if (silentDismissalDb != null && silentDismissalDb.isOpen() && dbRequestCounter <= 0) {
                    Logger.log(TAG, "Closing DB");
                    silentDismissalDb.close();
                    silentDismissalDb = null;
                    didClose = true;
                }
            }
        }
        return didClose;
    }

    public void truncateDatabase() {
        SQLiteDatabase db = getSilentDimissalDatabase();
        // Lists every table in sqlite_master except android_metadata and sqlite_sequence, and
        // deletes all of their rows. The schema stays in place, so the tables are emptied rather
        // than dropped.
        Cursor c = db.query("sqlite_master", new String[]{"name"}, "type = ? AND tbl_name != 'android_metadata' AND tbl_name!='sqlite_sequence' ", new String[]{"table"}, null, null, null);
        while (c.moveToNext()) {
            String table = c.getString(0);
            db.delete(table, null, null);
        }
        c.close();
        // Pairs the getSilentDimissalDatabase call above.
        closeDb();
    }
}

/*
 * Writes a version 9 database by hand and opens it with DatabaseOpenHelper. An upgrade must keep
 * the rows of shared columns, read new columns as null, drop tables the current schema lacks and
 * create its own. If the copy fails, the file must stay at version 9 with its data, so a later
 * open can upgrade it again.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.oblavik.silentdismissal.db.DatabaseOpenHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Android opens an older database file; the rows of the columns both schemas share are kept. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The old schema is built directly with SQLiteDatabase so the helper finds version 9 on open.
     * Retired is a table the current schema doesn't keep.
     */
    private void oldDatabase() {
        File file = context.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Students(_id TEXT PRIMARY KEY, first_name TEXT, nickname TEXT, grade TEXT)");
        old.execSQL("INSERT INTO Students VALUES ('25', 'Anna', 'Annie', 'First')");
        old.execSQL("CREATE TABLE DismissalLocations(_id INTEGER PRIMARY KEY, nlat FLOAT)");
        old.execSQL("INSERT INTO DismissalLocations VALUES (1, 33.011079)");
        old.execSQL("CREATE TABLE Retired(_id INTEGER PRIMARY KEY)");
        old.execSQL("INSERT INTO Retired VALUES (1)");
        // A version different from DATABASE_VERSION makes the helper run its version change on the
        // next open.
        old.setVersion(9);
        old.close();
    }

    @Test
    public void upgradeKeepsSharedColumns() throws Exception {
        oldDatabase();

        SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();

        assertEquals(DatabaseOpenHelper.DATABASE_VERSION, db.getVersion());
        // status is not in the old table, so it reads null, while _id, first_name and grade keep
        // their values, giving "25 Anna First null".
        Cursor row = db.rawQuery("SELECT _id, first_name, grade, status FROM Students", null);
        assertTrue(row.moveToFirst());
        assertEquals("25 Anna First null", row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " " + row.getString(3));
        assertEquals(1, row.getCount());
        row.close();
        Cursor location = db.rawQuery("SELECT nlat FROM DismissalLocations", null);
        assertTrue(location.moveToFirst());
        // A delta of 0: the stored value must come back exactly.
        assertEquals(33.011079, location.getDouble(0), 0);
        location.close();
        // Retired is gone and Parents was created by the new schema.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'Retired'"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'Parents'"));
        db.close();
    }

    @Test
    public void failedCopyLeavesTheOldVersionToTryAgain() {
        oldDatabase();
        DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
        // Removing CACHE_DIRECTORY makes the helper's copy step fail, so the open throws.
        new File(DatabaseOpenHelper.CACHE_DIRECTORY).delete();

        assertThrows(SQLiteException.class, helper::getWritableDatabase);

        // Opened read-only, the file still has version 9 and the Retired row, so the failed
        // upgrade changed nothing.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(9, db.getVersion());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Retired"));
        db.close();
    }
}

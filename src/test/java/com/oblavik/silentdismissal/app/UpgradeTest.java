package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.oblavik.silentdismissal.db.DatabaseOpenHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 17: Android opens an older database file; the rows of the columns both schemas share are
 * kept. onUpgrade copies the file from data/data/<package>/databases/, relative to the working
 * directory (the root on a device), so the file is laid out there too.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final File devicePath = new File("data/data/com.oblavik.silentdismissal/databases/" + DatabaseOpenHelper.DATABASE_NAME);

    @After
    public void removeDeviceFile() {
        devicePath.delete();
        devicePath.getParentFile().delete();
        devicePath.getParentFile().getParentFile().delete();
        devicePath.getParentFile().getParentFile().getParentFile().delete();
        new File("data").delete();
    }

    @Test
    public void upgradeKeepsSharedColumns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Students(_id TEXT PRIMARY KEY, first_name TEXT, nickname TEXT, grade TEXT)");
        old.execSQL("INSERT INTO Students VALUES ('25', 'Anna', 'Annie', 'First')");
        old.execSQL("CREATE TABLE Retired(_id INTEGER PRIMARY KEY)");
        old.execSQL("INSERT INTO Retired VALUES (1)");
        old.setVersion(9);
        old.close();
        devicePath.getParentFile().mkdirs();
        Files.copy(file.toPath(), devicePath.toPath());

        SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();

        assertEquals(DatabaseOpenHelper.DATABASE_VERSION, db.getVersion());
        Cursor row = db.rawQuery("SELECT _id, first_name, grade, status FROM Students", null);
        assertTrue(row.moveToFirst());
        assertEquals("25 Anna First null", row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " " + row.getString(3));
        assertEquals(1, row.getCount());
        row.close();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'Retired'"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'Parents'"));
        db.close();
    }
}

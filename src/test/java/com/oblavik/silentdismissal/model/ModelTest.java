/*
 * Writes Student and DismissalOption rows through their insert methods and reads them back with
 * the columns the screens use. It checks that inserting an existing id replaces the row instead of
 * adding one, that delete removes only that id, and that a student read back gives the same name,
 * details, status and option. Each test opens a database through DatabaseOpenHelper in
 * openDatabase.
 */
package com.oblavik.silentdismissal.model;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.oblavik.silentdismissal.db.DatabaseOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rows Student and DismissalOption write, as the screens read them back. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private SQLiteDatabase db;

    @Before
    public void openDatabase() {
        db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @Test
    public void studentInsertIsUpsertByIdAndDeleteRemovesIt() {
        // Two inserts with id 25: the second replaces the first, so three inserts leave 2 rows and
        // id 25 holds the later status and option 13.
        new Student(25, "Anna", "Testa", "First", "Onecl", "Not Dismissed", -1).insert(db);
        new Student(25, "Anna", "Testa", "First", "Onecl", "Dismissed at Pick Up", 13).insert(db);
        new Student(30, "Eva", "Stub", "Second", "Twocl", "Not Dismissed", -1).insert(db);

        assertEquals(2, DatabaseUtils.queryNumEntries(db, "Students"));
        Cursor c = db.query("Students", null, "_id = ?", new String[]{"25"}, null, null, null);
        c.moveToFirst();
        // Rebuilds a Student from the stored columns to check the row round-trips.
        Student read = new Student(c.getLong(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("first_name")),
                c.getString(c.getColumnIndex("last_name")), c.getString(c.getColumnIndex("grade")),
                c.getString(c.getColumnIndex("schoolClass")), c.getString(c.getColumnIndex("status")),
                c.getInt(c.getColumnIndex("currentOption")));
        c.close();
        assertEquals("Anna Testa", read.getFullName());
        // Grade and class are joined with a comma and a space.
        assertEquals("First, Onecl", read.getSchoolDetails());
        assertEquals("Dismissed at Pick Up", read.getStatus());
        assertEquals(13, read.getCurrentOption());

        read.delete(db);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Students", "_id = 25"));
        // Only row 25 went; row 30 remains.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Students"));
    }

    @Test
    public void optionArrivingForEachStudentIsStoredOnce() {
        // Option 13 arrives twice, so the later description wins; a negative id such as -3 is
        // stored like any other.
        new DismissalOption(-3, "Alternate Carpool").insert(db);
        new DismissalOption(13, "Bus: Hippo").insert(db);
        new DismissalOption(13, "Bus: Hippo (new)").insert(db);

        assertEquals(2, DatabaseUtils.queryNumEntries(db, "DismissalOptions"));
        assertEquals("Bus: Hippo (new)", DatabaseUtils.stringForQuery(db, "SELECT description FROM DismissalOptions WHERE _id = 13", null));
        assertEquals("Alternate Carpool", DatabaseUtils.stringForQuery(db, "SELECT description FROM DismissalOptions WHERE _id = -3", null));
    }
}

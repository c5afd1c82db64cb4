package com.oblavik.silentdismissal.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavik.silentdismissal.db.QueryHelper;

import java.io.Serializable;

/**
 * A student of the signed-in parent, persisted in the Students table. The checked flag is only
 * the screens' selection state and is never stored; a loaded student starts out checked, as the
 * dismissal screen lists them, and the other screens clear it.
 */
public class Student implements Serializable, QueryHelper {

    private long id;
    private String firstName;
    private String lastName;
    private String grade;
    private String schoolClass;
    private String status;
    private int currentOption;

    public boolean checked = true;

    public Student(long id, String firstName, String lastName, String grade, String schoolClass, String status, int currentOption) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.grade = grade;
        this.schoolClass = schoolClass;
        this.status = status;
        this.currentOption = currentOption;
    }

    public long getId() {
        return id;
    }

    /**
     * First and last name separated by a space, e.g. "Anna Testa".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Grade and class on one line, e.g. "First, Onecl".
     */
    public String getSchoolDetails() {
        return grade + ", " + schoolClass;
    }

    public int getCurrentOption() {
        return currentOption;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Students are the same when their ids are, so a copy restored from saved state is found
        // in the selection lists.
        return id == ((Student) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return getFullName();
    }

    @Override
    public long insert(SQLiteDatabase db) {
        // An upsert by id, as in DismissalLocation: an existing row with this _id is updated.
        Cursor cursor = db.query("Students", null, "_id=?",
                new String[]{String.valueOf(getId())}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0)
            update(db);
        else
            db.insert("Students", "first_name", setupContentValues(QUERY_INSERT));
        return id;
    }

    @Override
    public int delete(SQLiteDatabase db) {
        return db.delete("Students", "_id = ?",
                new String[]{String.valueOf(getId())});
    }

    @Override
    public int update(SQLiteDatabase db) {
        return db.update("Students", setupContentValues(QUERY_UPDATE), "_id = ?",
                new String[]{String.valueOf(getId())});
    }

    @Override
    public ContentValues setupContentValues(int queryFlag) {
        ContentValues cv = new ContentValues();
        // The insert case writes the id and falls into the update case.
        switch (queryFlag) {
            case QUERY_INSERT:
                cv.put("_id", getId());
            case QUERY_UPDATE:
                cv.put("first_name", firstName);
                cv.put("last_name", lastName);
                cv.put("grade", grade);
                cv.put("schoolClass", schoolClass);
                cv.put("status", status);
                cv.put("currentOption", currentOption);
                break;
            default:
                break;
        }
        return cv;
    }
}

/*
 * Holds a parent account (username, names, token, school code, domain) together with two
 * permission flags and an hour and minute limit, and persists it to the SQLite table Parents.
 * insert updates the row with a matching _id or inserts a new row and takes the database row id as
 * its own. getParentFromDatabase builds an object back from the first row of the table, using the
 * same column names that setupContentValues writes. equals and hashCode cover the five identity
 * strings but not id, domain, the flags or the limits.
 */
package com.oblavik.silentdismissal.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavik.silentdismissal.db.QueryHelper;

import java.io.Serializable;

public class Parent implements Serializable, QueryHelper {

    /**
     * A fixed serialVersionUID keeps serialized Parent objects readable across builds as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -5252675694643636173L;

    /**
     * The constructor does not set the flags and limits, so they start as false and 0 until a
     * setter or getParentFromDatabase fills them.
     */
    protected boolean allowedToSetDismissalReason = false;
    protected boolean allowedToEnterDismissal = false;
    protected int hourLimit = 0;
    protected int minuteLimit = 0;
    protected long id;

    /**
     * Sets only id and the six strings; the permission flags and time limits keep their defaults.
     */
    public Parent(long id, String username, String firstName, String lastName, String token, String schoolCode, String domain) {
        this.id = id;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.token = token;
        this.schoolCode = schoolCode;
        this.domain = domain;
    }

    protected String username;
    protected String firstName;
    protected String lastName;
    protected String token;
    protected String schoolCode;
    protected String domain;

    /**
     * firstName and lastName are compared null-safely, but username, token and schoolCode are
     * called directly, so they must be non-null on the receiver.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Parent parent = (Parent) o;

        if (firstName != null ? !firstName.equals(parent.firstName) : parent.firstName != null) return false;
        if (lastName != null ? !lastName.equals(parent.lastName) : parent.lastName != null) return false;
        if (!schoolCode.equals(parent.schoolCode)) return false;
        if (!token.equals(parent.token)) return false;
        if (!username.equals(parent.username)) return false;

        return true;
    }

    /**
     * Mixes the same five fields as equals with the factor 31; a null name adds 0, and username,
     * token and schoolCode must be non-null.
     */
    @Override
    public int hashCode() {
        int result = username.hashCode();
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + token.hashCode();
        result = 31 * result + schoolCode.hashCode();
        return result;
    }

    /**
     * Lists the five fields used by equals; id, domain, flags and limits are left out.
     */
    @Override
    public String toString() {
        return "Parent{" +
                "username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", token='" + token + '\'' +
                ", schoolCode='" + schoolCode + '\'' +
                '}';
    }

    public boolean isAllowedToSetDismissalReason() {
        return allowedToSetDismissalReason;
    }

    public void setAllowedToSetDismissalReason(boolean allowedToSetDismissalReason) {
        this.allowedToSetDismissalReason = allowedToSetDismissalReason;
    }

    public boolean isAllowedToEnterDismissal() {
        return allowedToEnterDismissal;
    }

    public void setAllowedToEnterDismissal(boolean allowedToEnterDismissal) {
        this.allowedToEnterDismissal = allowedToEnterDismissal;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public void setSchoolCode(String schoolCode) {
        this.schoolCode = schoolCode;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getHourLimit() {
        return hourLimit;
    }

    public void setHourLimit(int hourLimit) {
        this.hourLimit = hourLimit;
    }

    public int getMinuteLimit() {
        return minuteLimit;
    }

    public void setMinuteLimit(int minuteLimit) {
        this.minuteLimit = minuteLimit;
    }

    /**
     * If a row with this id exists it is updated and id is kept. Otherwise the values, which carry
     * no _id, are inserted and id becomes the row id the database assigns. SQLiteDatabase.insert
     * returns -1 on error, and that value would then be stored and returned.
     */
    @Override
    public long insert(SQLiteDatabase db) {
        Cursor cursor = db.query("Parents", null, "_id=?",
                new String[]{String.valueOf(getId())}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0)
            update(db);
        else
            id = db.insert("Parents", "first_name", setupContentValues(QUERY_INSERT));
        return id;
    }

    @Override
    public int delete(SQLiteDatabase db) {
        return db.delete("Parents", "_id = ?",
                new String[]{String.valueOf(getId())});
    }

    @Override
    public int update(SQLiteDatabase db) {
        return db.update("Parents", setupContentValues(QUERY_UPDATE), "_id = ?",
                new String[]{String.valueOf(getId())});
    }

    @Override
    public ContentValues setupContentValues(int queryFlag) {
        ContentValues cv = new ContentValues();
        switch (queryFlag) {
            // Insert and update share one column set: the update case falls through to the insert
            // case with no break.
            case QUERY_UPDATE:
            case QUERY_INSERT:
                cv.put("username", getUsername());
                cv.put("code", getSchoolCode());
                cv.put("domain", getDomain());
                cv.put("first_name", getFirstName());
                cv.put("last_name", getLastName());
                cv.put("token", getToken());
                // The boolean flags go in as SQLite integers, which getParentFromDatabase reads
                // back by checking for 1.
                cv.put("enterdismissal", isAllowedToEnterDismissal());
                cv.put("setreason", isAllowedToSetDismissalReason());
                cv.put("hourLimit", getHourLimit());
                cv.put("minuteLimit", getMinuteLimit());
                break;
            default:
                break;
        }
        return cv;
    }

    /**
     * Queries every row with no filter or order and reads only the first one the cursor yields. An
     * empty table returns null. Each column is looked up by the name that setupContentValues
     * writes.
     */
    public static Parent getParentFromDatabase(SQLiteDatabase database) {
        Cursor c = database.query("Parents", null, null, null, null, null, null);

        Parent parent = null;
        if (c.moveToNext()) {
            parent = new Parent(c.getLong(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("username")),
                    c.getString(c.getColumnIndex("first_name")), c.getString(c.getColumnIndex("last_name")),
                    c.getString(c.getColumnIndex("token")), c.getString(c.getColumnIndex("code")),
                    c.getString(c.getColumnIndex("domain")));
            // Only a stored 1 gives true; 0 or any other value gives false.
            parent.setAllowedToEnterDismissal((c.getInt(c.getColumnIndex("enterdismissal")) == 1));
            parent.setAllowedToSetDismissalReason((c.getInt(c.getColumnIndex("setreason")) == 1));
            parent.setHourLimit(c.getInt(c.getColumnIndex("hourLimit")));
            parent.setMinuteLimit(c.getInt(c.getColumnIndex("minuteLimit")));
        }
        c.close();
        return parent;
    }
}

/*
 * Holds a named latitude and longitude box and stores it as one row of the SQLite table
 * DismissalLocations, keyed by _id. getLatitude and getLongitude give the box's centre as the
 * midpoint of each pair of bounds. insert first counts rows with this id, then either calls update
 * or inserts a new row. setupContentValues builds the column map for both paths. equals and
 * hashCode look only at the four bounds, so id and name play no part in equality.
 */
package com.oblavik.silentdismissal.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavik.silentdismissal.db.QueryHelper;

import java.io.Serializable;

public class DismissalLocation implements Serializable, QueryHelper {

    private long id;
    private String name;
    private double northLatitude;
    private double southLatitude;
    private double westLongitude;
    private double eastLongitude;

    public DismissalLocation(long id, String name, double northLatitude, double southLatitude, double westLongitude, double eastLongitude) {
        this.id = id;
        this.name = name;
        this.northLatitude = northLatitude;
        this.southLatitude = southLatitude;
        this.westLongitude = westLongitude;
        this.eastLongitude = eastLongitude;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Midpoint of the two latitude bounds, for example north 40.2 and south 40.0 give 40.1.
     */
    public double getLatitude() {
        return (getNorthLatitude() + getSouthLatitude()) / 2;
    }

    /**
     * Midpoint of the two longitude bounds, for example east -73.9 and west -74.1 give -74.0.
     */
    public double getLongitude() {
        return (getEastLongitude() + getWestLongitude()) / 2;
    }


    public double getNorthLatitude() {
        return northLatitude;
    }

    public void setNorthLatitude(double northLatitude) {
        this.northLatitude = northLatitude;
    }

    public double getSouthLatitude() {
        return southLatitude;
    }

    public void setSouthLatitude(double southLatitude) {
        this.southLatitude = southLatitude;
    }

    public double getWestLongitude() {
        return westLongitude;
    }

    public void setWestLongitude(double westLongitude) {
        this.westLongitude = westLongitude;
    }

    public double getEastLongitude() {
        return eastLongitude;
    }

    public void setEastLongitude(double eastLongitude) {
        this.eastLongitude = eastLongitude;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Two locations with the same four bounds are equal even when their id or name differ.
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DismissalLocation that = (DismissalLocation) o;

        if (Double.compare(that.eastLongitude, eastLongitude) != 0) return false;
        if (Double.compare(that.northLatitude, northLatitude) != 0) return false;
        if (Double.compare(that.southLatitude, southLatitude) != 0) return false;
        if (Double.compare(that.westLongitude, westLongitude) != 0) return false;

        return true;
    }

    /**
     * Folds each bound's 64 bits into an int by XORing its halves, then mixes the four values with
     * the factor 31. It uses the same fields as equals, so equal locations hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(northLatitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(southLatitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(westLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(eastLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * An upsert keyed on id. The insert path writes the current id explicitly into _id. The method
     * returns the id field unchanged on both paths, and the row id that db.insert returns is not
     * read.
     */
    @Override
    public long insert(SQLiteDatabase db) {
        // All columns are selected, but only the row count is used, and the cursor is closed
        // before any write.
        Cursor cursor = db.query("DismissalLocations", null, "_id=?",
                new String[]{String.valueOf(getId())}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0)
            update(db);
        else
            db.insert("DismissalLocations", "name", setupContentValues(QUERY_INSERT));
        return id;
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has this id.
     */
    @Override
    public int delete(SQLiteDatabase db) {
        return db.delete("DismissalLocations", "_id = ?",
                new String[]{String.valueOf(getId())});
    }

    @Override
    public int update(SQLiteDatabase db) {
        return db.update("DismissalLocations", setupContentValues(QUERY_UPDATE), "_id = ?",
                new String[]{String.valueOf(getId())});
    }

    @Override
    public ContentValues setupContentValues(int queryFlag) {
        ContentValues cv = new ContentValues();
        switch (queryFlag) {
            // There is no break after this case, so insert falls through and gets _id plus the
            // five data columns. Update gets only the data columns, so it never rewrites _id, and
            // any other flag yields an empty map.
            case QUERY_INSERT:
                cv.put("_id", getId());
            case QUERY_UPDATE:
                cv.put("name", getName());
                cv.put("nlat", getNorthLatitude());
                cv.put("slat", getSouthLatitude());
                cv.put("elon", getEastLongitude());
                cv.put("wlon", getWestLongitude());
                break;
            default:
                break;
        }
        return cv;
    }

}

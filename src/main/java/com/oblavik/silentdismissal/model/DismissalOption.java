package com.oblavik.silentdismissal.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavik.silentdismissal.db.QueryHelper;

/**
 * A way home (normal dismissal, a bus, a carpool...), persisted in the DismissalOptions table.
 * Negative ids are the school-wide kinds, e.g. -3 for an alternate carpool.
 */
public class DismissalOption implements QueryHelper {

    private long id;
    private String description;

    public DismissalOption(long id, String description) {
        this.id = id;
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public long insert(SQLiteDatabase db) {
        // An upsert by id: the same option arrives once for every student that has it.
        Cursor cursor = db.query("DismissalOptions", null, "_id=?",
                new String[]{String.valueOf(getId())}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0)
            update(db);
        else
            db.insert("DismissalOptions", "description", setupContentValues(QUERY_INSERT));
        return id;
    }

    @Override
    public int delete(SQLiteDatabase db) {
        return db.delete("DismissalOptions", "_id = ?",
                new String[]{String.valueOf(getId())});
    }

    @Override
    public int update(SQLiteDatabase db) {
        return db.update("DismissalOptions", setupContentValues(QUERY_UPDATE), "_id = ?",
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
                cv.put("description", getDescription());
                break;
            default:
                break;
        }
        return cv;
    }
}

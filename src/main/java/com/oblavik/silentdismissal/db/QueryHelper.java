/*
 * Contract for objects that insert, update and delete themselves in a given database; the
 * constants tell setupContentValues which kind of query the values are for.
 */
package com.oblavik.silentdismissal.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public interface QueryHelper {
	int QUERY_CREATE = 0;
	int QUERY_SELECT = 1;
	int QUERY_INSERT = 2;
	int QUERY_UPDATE = 3;
	int QUERY_DELETE = 4;
	
	int update(SQLiteDatabase db);
	
	long insert(SQLiteDatabase db);
	
	int delete(SQLiteDatabase db);
	
	ContentValues setupContentValues(int selection);
}

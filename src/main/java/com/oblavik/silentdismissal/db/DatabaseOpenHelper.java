/*
 * Creates the app's SQLite schema and, when the version rises, rebuilds it while keeping as much
 * data as fits. onUpgrade copies the database file into the cache directory, drops every user
 * table, recreates the schema through onCreate, then opens the copy read-only and re-inserts each
 * old row into the new table of the same or mapped name. Only columns that both schemas share are
 * copied, and tables that are new, or that were empty before, are skipped. The cache path is set
 * in the constructor, before any upgrade can run, and the copy file is deleted once all tables are
 * read.
 */
package com.oblavik.silentdismissal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.oblavik.silentdismissal.db.DatabaseTableHelper.DismissalLocations;
import com.oblavik.silentdismissal.db.DatabaseTableHelper.DismissalOptions;
import com.oblavik.silentdismissal.db.DatabaseTableHelper.Parents;
import com.oblavik.silentdismissal.db.DatabaseTableHelper.StudentDismissalOptions;
import com.oblavik.silentdismissal.db.DatabaseTableHelper.Students;
import com.oblavik.silentdismissal.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	
	private final static String TAG = "DatabaseOpenHelper";
	
	public final static String DATABASE_NAME = "SilentDismissal.sqlite3";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database
	 * file is opened.
	 */
	public final static int DATABASE_VERSION = 10;

	public final static String CACHE_DEBUG_DIRECTORY = Environment
			.getExternalStorageDirectory().toString();

	/**
	 * Static and reset from the context on each construction; cacheOldDB and onUpgrade both build
	 * the ".old" copy path from it.
	 */
	public static String CACHE_DIRECTORY;

	public static String CACHE_DIRECTORY_SECURE;

	private Context context;

	private int version = 1;

	public DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.context = context;

		// Since version starts at 1, this leaves it at DATABASE_VERSION, 10.
		version = Math.max(DATABASE_VERSION, version);
		CACHE_DIRECTORY_SECURE = context.getCacheDir().toString();

		CACHE_DIRECTORY = CACHE_DIRECTORY_SECURE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Parents.DEFINITION);
		db.execSQL(Students.DEFINITION);
		db.execSQL(DismissalLocations.DEFINITION);
		db.execSQL(DismissalOptions.DEFINITION);
		db.execSQL(StudentDismissalOptions.DEFINITION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.log(TAG, "Database upgrading to : " + newVersion
				+ ", oldVersion : " + oldVersion);
		Logger.log(TAG, "Upgrade init on : " + new Date().toString());
		long starTimeMillis = System.currentTimeMillis();

		Logger.log(TAG, "Caching old database");

		// If the file copy fails, nothing is dropped and the upgrade fails, so the version is not
		// raised and the next open tries again.
		if (cacheOldDB()) {
			Logger.log("Caching old completed ");
			Logger.log("Dropping old tables before recreating schema");

			// Names are read before dropping; later they tell which new tables have an old
			// counterpart to copy from.
			ArrayList<String> oldTableNames = getTableNamesFromDB(db);

			for (String tableName : oldTableNames) {
				db.execSQL("DROP TABLE " + tableName);
				Logger.log("dropped : " + tableName);
			}

			Logger.log("Dropping tables completed");

			this.version = newVersion;

			Logger.log("Creating new schema, version : " + newVersion);
			onCreate(db);

			Logger.log("Schema creation completed");

			File oldDatabaseFile = new File(CACHE_DIRECTORY + File.separator
					+ DATABASE_NAME + ".old");

			SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(
					oldDatabaseFile.toString(), null,
					SQLiteDatabase.OPEN_READONLY);

			SQLiteDatabase newDb = db;

			ArrayList<String> newTableNames = getTableNamesFromDB(newDb);

			HashMap<String, String> renamedTableMappings = getRenamedTableMappings(
					oldVersion, newVersion);

			String newTableName, oldTableName;
			for (int i = 0; i < newTableNames.size(); i++) {
				newTableName = newTableNames.get(i);
				// The mapping is keyed by new name, and a missing entry means the table kept its
				// name.
				oldTableName = renamedTableMappings.get(newTableName);

				if (oldTableName == null) {
					oldTableName = newTableName;
				}

				// A table that did not exist before has no old data and is skipped.
				if (!oldTableNames.contains(oldTableName)) {
					continue;
				}
				Cursor oldTableDataCursor = oldDb.query(oldTableName, null,
						null, null, null, null, null);
				// moveToNext followed by moveToPrevious tests for a first row and puts the cursor
				// back before it, so the copy loop below starts at row one.
				if (oldTableDataCursor.moveToNext()) {
					// row has data
					oldTableDataCursor.moveToPrevious();
				} else {
					/*
					 * Nothing to do in a table that has no data.
					 */
					oldTableDataCursor.close();
					continue;
				}

				/*
				 * If execution is here, then there's data in the table to be
				 * copied.
				 */

				/*
				 * Check which columns are shared between old and new schemas
				 * (fetch schemas from the databases).
				 */
				/*
				 * 1. retrieve new table schema
				 */
				Cursor newTableColumnsCursor = newDb.rawQuery("PRAGMA table_info("
								+ newTableName + ");", null);
				if (newTableColumnsCursor.moveToNext()) {
					newTableColumnsCursor.moveToPrevious();
				} else {
					// ERROR : this shouldn't happen.
					newTableColumnsCursor.close();
					oldTableDataCursor.close();
					continue;
				}

				int columnNameIndex = newTableColumnsCursor
						.getColumnIndex("name");
				ArrayList<String> newColumnNames = new ArrayList<String>(
						newTableColumnsCursor.getCount());

				while (newTableColumnsCursor.moveToNext()) {
					newColumnNames.add(newTableColumnsCursor
							.getString(columnNameIndex));
				}
				newTableColumnsCursor.close();

				String[] oldTableCols = oldTableDataCursor.getColumnNames();
				String oldtableCol;
				ArrayList<Integer> validIndexes = new ArrayList<Integer>();
				// For example, old columns (_id, name, nickname) and new columns (_id, name,
				// grade) give indexes 0 and 1: nickname is not copied and grade takes its default.
				for (int c = 0; c < oldTableCols.length; c++) {
					oldtableCol = oldTableCols[c];
					if (newColumnNames.contains(oldtableCol)) {
						// valid col, valid index to map
						validIndexes.add(c);
					}
				}

				if (validIndexes.size() > 0) {
					while (oldTableDataCursor.moveToNext()) {
						ContentValues recordValues = new ContentValues();
						Integer validIndex;
						for (int m = 0; m < validIndexes.size(); m++) {
							validIndex = validIndexes.get(m);
							// Null values are left out so that column defaults apply. Floats are
							// copied as doubles, since their string form keeps only six digits;
							// other values are copied as strings and SQLite type affinity converts
							// them.
							if (oldTableDataCursor.getType(validIndex) == Cursor.FIELD_TYPE_FLOAT) {
								recordValues.put(
										oldTableCols[validIndex],
										oldTableDataCursor.getDouble(validIndex));
							} else if (!oldTableDataCursor.isNull(validIndex)) {
								recordValues.put(
										oldTableCols[validIndex],
										oldTableDataCursor.getString(validIndex));
							}
						}
						// A row the new schema rejects makes insert return -1 and is not copied;
						// the loop goes on with the next row.
						newDb.insert(newTableName, null, recordValues);
					}
				}
				oldTableDataCursor.close();
			}
			oldDb.close();
			oldDatabaseFile.delete();
		} else {
			Logger.log("Caching old database FAILED");
			throw new SQLiteException("Caching old database FAILED");
		}

		Logger.log(
				"Total time for upgrading: "
						+ (System.currentTimeMillis() - starTimeMillis) + " ms");

		Logger.log("Upgrade finished on : " + new Date().toString());
	}

	/**
	 * Copies the database file byte for byte in 1024-byte chunks to the cache directory as
	 * SilentDismissal.sqlite3.old; any IOException makes it return false.
	 */
	private boolean cacheOldDB() {
		try {
			// The file this helper opened, wherever the platform keeps it for this user.
			InputStream localDB = new FileInputStream(context.getDatabasePath(DATABASE_NAME));

			OutputStream dbOut = new FileOutputStream(CACHE_DIRECTORY
					+ File.separator + DATABASE_NAME + ".old");

			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file, which ends the loop.
			while ((length = localDB.read(buffer)) > 0) {
				dbOut.write(buffer, 0, length);
			}

			dbOut.flush();
			dbOut.close();

			localDB.close();
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	private ArrayList<String> getTableNamesFromDB(SQLiteDatabase db) {
		// Lists every table in sqlite_master except android_metadata and sqlite_sequence, so
		// onUpgrade neither drops nor copies those two.
		Cursor tableNameCursor = db.query("sqlite_master", new String[] { "name" },
				"type = ? AND tbl_name != 'android_metadata' AND tbl_name!='sqlite_sequence' ",
				new String[] { "table" }, null, null, null);
		ArrayList<String> result = new ArrayList<String>(
				tableNameCursor.getCount());

		while (tableNameCursor.moveToNext()) {
			result.add(tableNameCursor.getString(0));
		}

		tableNameCursor.close();
		return result;
	}

	/**
	 * Returns an empty map, so every new table is filled from the old table of the same name.
	 */
	private HashMap<String, String> getRenamedTableMappings(int oldVersion,
			int newVersion) {
		HashMap<String, String> result = new HashMap<String, String>();
		
		/**
		 * Insert any renamed table above this comment respecting the
		 * following naming convention: result.put(NEW_TABLE_NAME,
		 * OLD_TABLE_NAME);
		 */
		return result;
	}
}

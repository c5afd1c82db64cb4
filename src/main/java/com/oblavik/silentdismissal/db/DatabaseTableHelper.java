/*
 * Holds the table and column names and the CREATE TABLE statement for each of the five local
 * tables; DatabaseOpenHelper.onCreate runs each DEFINITION, and other code uses the column
 * constants in queries. Each nested interface extends BaseColumns, which supplies the _ID column
 * name "_id". Changing a DEFINITION needs a higher DATABASE_VERSION so existing installs rebuild
 * through onUpgrade, which carries over only columns whose names stay the same.
 */
package com.oblavik.silentdismissal.db;

import android.provider.BaseColumns;

/**
 * Helper definition interfaces for DB tables
 *
 */
public interface DatabaseTableHelper {
	/**
	 * Username, names and token are NOT NULL with no default, so every insert must supply them;
	 * the limits and the two permission flags default to 0.
	 */
	interface Parents extends BaseColumns {
		public final static String TABLE_NAME = "Parents";
		
		public final static String USERNAME = "username";
		
		public final static String FIRST_NAME = "first_name";

		public final static String LAST_NAME = "last_name";
		
		public final static String SCHOOL_CODE = "code";
		
		public final static String TOKEN = "token";

		public final static String MINUTE_LIMIT = "minuteLimit";

		public final static String HOUR_LIMIT = "hourLimit";
		
		public final static String ALLOWED_TO_SET_DISMISSAL_REASON = "setreason";

		public final static String ALLOWED_TO_ENTER_DISMISSAL = "enterdismissal";

		public final static String DOMAIN = "domain";

		public final static String DEFINITION = "CREATE TABLE " 
				+ TABLE_NAME + "(" + _ID + " INTEGER PRIMARY KEY,"
				+ USERNAME + " TEXT NOT NULL ,"
				+ FIRST_NAME + " TEXT NOT NULL, "
				+ LAST_NAME + " TEXT NOT NULL, "
				+ TOKEN + " TEXT NOT NULL, " 
				+ SCHOOL_CODE + " TEXT, "
				+ MINUTE_LIMIT + " INTEGER DEFAULT 0, "
				+ HOUR_LIMIT + " INTEGER DEFAULT 0, "
				+ ALLOWED_TO_ENTER_DISMISSAL + " INTEGER DEFAULT 0, " 
				+ ALLOWED_TO_SET_DISMISSAL_REASON + " INTEGER DEFAULT 0, " 
				+ DOMAIN + " TEXT )";
	}

	/**
	 * _ID is declared TEXT here, unlike the other tables; LoadStudentsTask reads it with getLong,
	 * which works while the stored ids are numeric text.
	 */
	interface Students extends BaseColumns {
		public final static String TABLE_NAME = "Students";
		
		public final static String FIRST_NAME = "first_name";

		public final static String LAST_NAME = "last_name";
		
		public final static String GRADE = "grade";	

		public final static String SCHOOL_CLASS = "schoolClass";

		public final static String CURRENT_OPTION = "currentOption";

		public final static String STATUS = "status";

		public final static String DEFINITION = "CREATE TABLE " 
				+ TABLE_NAME + "(" + _ID + " TEXT PRIMARY KEY,"
				+ FIRST_NAME + " TEXT ,"
				+ LAST_NAME + " TEXT , "
				+ GRADE + " TEXT , "
				+ SCHOOL_CLASS + " TEXT , " 
				+ CURRENT_OPTION + " INTEGER, "
				+ STATUS +" TEXT )";

	}

	/**
	 * Each location is a box given by its north and south latitudes and its east and west
	 * longitudes; these FLOAT columns are why onUpgrade copies float values as doubles.
	 */
	interface DismissalLocations extends BaseColumns {
		public final static String TABLE_NAME = "DismissalLocations";

		public final static String NAME = "name";

		public final static String NORTH_LATITUDE = "nlat";

		public final static String SOUTH_LATITUDE = "slat";

		public final static String EAST_LONGITUDE = "elon";

		public final static String WEST_LONGITUDE = "wlon";

		public final static String DEFINITION = "CREATE TABLE " 
				+ TABLE_NAME + "(" + _ID + " INTEGER PRIMARY KEY,"
				+ NAME + " TEXT ,"
				+ NORTH_LATITUDE + " FLOAT , "
				+ SOUTH_LATITUDE + " FLOAT , "
				+ EAST_LONGITUDE + " FLOAT , " 				 
				+ WEST_LONGITUDE + " FLOAT )";
	}
	interface DismissalOptions extends BaseColumns {
		public final static String TABLE_NAME = "DismissalOptions";
		
		public final static String DESCRIPTION = "description";
		
		public final static String DEFINITION = "CREATE TABLE " 
				+ TABLE_NAME + "(" + _ID + " INTEGER PRIMARY KEY,"
				+ DESCRIPTION + " TEXT )";
	}


	/**
	 * Links student ids to option ids with no _id column and no key, so the same pair can be
	 * stored more than once.
	 */
	interface StudentDismissalOptions extends BaseColumns {
		public final static String TABLE_NAME = "StudentDismissalOptions";
		
		public final static String STUDENT_ID = "studentId";
		
		public final static String OPTION_ID = "optionId";
		
		public final static String DEFINITION = "CREATE TABLE " 
				+ TABLE_NAME +  "(" + STUDENT_ID + " INTEGER ,"
				+ OPTION_ID + " INTEGER )";
	}

}

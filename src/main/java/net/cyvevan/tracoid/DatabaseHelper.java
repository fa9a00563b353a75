/*
 * Opens the app's SQLite database "trac" at schema version 1 and creates its single table of Trac
 * server records the first time the file is opened. The ServersTable constants name that table and
 * its columns, so other code can build queries that match the schema.
 */
package net.cyvevan.tracoid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Column and table names used both in DATABASE_CREATE and by code that queries the table, so a
	 * rename here changes both at once.
	 */
	static class ServersTable {
		public static final String TABLE_NAME = "tracservers";
		public static final String KEY_ID = "_id";
		public static final String KEY_NAME = "name";
		public static final String KEY_URI = "uri";
		public static final String KEY_USERNAME = "username";
		public static final String KEY_PASSWORD = "password";
	}

	public static final String DATABASE_NAME = "trac";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file and calls
	 * onUpgrade when this one is higher.
	 */
	public static final int DATABASE_VERSION = 1;
	
	/**
	 * name is NOT NULL UNIQUE, so inserting a second server with an existing name fails with a
	 * constraint error, while username and password may be null.
	 */
	private static final String DATABASE_CREATE = "" +
			"CREATE TABLE " + ServersTable.TABLE_NAME + " (" +
			ServersTable.KEY_ID + " integer PRIMARY KEY AUTOINCREMENT," +
			ServersTable.KEY_NAME + " text NOT NULL UNIQUE, " +
			ServersTable.KEY_URI + " text NOT NULL, " + 
			ServersTable.KEY_USERNAME + " text, " +
			ServersTable.KEY_PASSWORD + " text" +
			");";
			
	public DatabaseHelper (Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database file does not yet exist.
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}

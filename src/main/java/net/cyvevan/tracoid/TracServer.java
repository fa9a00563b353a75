/*
 * Holds one stored Trac server and moves it between memory and the servers table. A server built
 * with the public constructor has id -1 until save inserts it and keeps the new row id; later
 * saves and deletes address the row by that id. getServer loads a row by name, getCursor returns
 * rows for list display, and getClient builds a JSON-RPC client from the stored URL and
 * credentials.
 */
package net.cyvevan.tracoid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.cyvevan.tracoid.DatabaseHelper.ServersTable;
import net.cyvevan.tracoid.client.ITracRpcClient;
import net.cyvevan.tracoid.client.TracJsonRpcClient;

public class TracServer {

	/**
	 * Matches one row by id through a bound argument; save and delete both use it.
	 */
	private final static String WHERE_CLAUSE =
		String.format("%s = ?", ServersTable.KEY_ID);

	/**
	 * Row id in the servers table, or -1 while the server has not been inserted.
	 */
	private long _id;
	private SQLiteDatabase database;
	public String name;
	public String url;
	public String username;
	public String password;


	/**
	 * Used by getServer for rows already in the table.
	 */
	private TracServer(long id, SQLiteDatabase database, String name,
			String url, String username, String password) {
		_id = id;
		this.database = database;
		this.name = name;
		this.url = url;
		this.username = username;
		this.password = password;
	}


	public TracServer(SQLiteDatabase database, String name, String url,
			String username, String password) {
		_id = -1;
		this.database = database;
		this.name = name;
		this.url = url;
		this.username = username;
		this.password = password;
	}


	public static TracServer getServer(SQLiteDatabase database, String name) {
		final String where_clause =
			String.format("%s = ?", ServersTable.KEY_NAME);
		Cursor cursor = database.query(
				ServersTable.TABLE_NAME,
				null, where_clause, new String[] { name }, null, null, null);
		TracServer server;
		// No match, or more than one row with that name, gives null.
		if (cursor.getCount() != 1) {
			cursor.close();
			server = null;
		} else {
			cursor.moveToFirst();
			final int idx_id = cursor.getColumnIndex(ServersTable.KEY_ID);
			final int idx_uri = cursor.getColumnIndex(ServersTable.KEY_URI);
			final int idx_username = cursor.getColumnIndex(ServersTable.KEY_USERNAME);
			final int idx_password = cursor.getColumnIndex(ServersTable.KEY_PASSWORD);
			int id = cursor.getInt(idx_id);
			String uri = cursor.getString(idx_uri);
			String username = cursor.getString(idx_username);
			String password = cursor.getString(idx_password);
			cursor.close();
			server = new TracServer(id, database, name, uri, username, password);
		}
		return server;
	}


	public static Cursor getCursor(SQLiteDatabase database) {
		// Leaves out the password, so cursors from this overload never carry it.
		final String[] columns = {
				ServersTable.KEY_ID,
				ServersTable.KEY_NAME,
				ServersTable.KEY_URI,
				ServersTable.KEY_USERNAME
		};
		return TracServer.getCursor(database, columns);
	}


	public static Cursor getCursor(SQLiteDatabase database, String[] columns) {
		return database.query(ServersTable.TABLE_NAME,
				columns, null, null, null, null, null);
	}


	public boolean save() throws SQLException {
		boolean success = true;
		ContentValues values = new ContentValues();
		values.put(ServersTable.KEY_NAME, name);
		values.put(ServersTable.KEY_URI, url);
		values.put(ServersTable.KEY_USERNAME, username);
		values.put(ServersTable.KEY_PASSWORD, password);
		// The first save inserts and records the row id; insertOrThrow raises SQLException instead
		// of returning -1.
		if (_id == -1) {
			_id = database.insertOrThrow(ServersTable.TABLE_NAME,
					null, values);
		} else {
			int affected = database.update(ServersTable.TABLE_NAME,
					values, WHERE_CLAUSE, new String[] { String.valueOf(_id) });
			// Returns false when the id no longer matches exactly one row.
			if (affected != 1)
				success = false;
		}
		return success;
	}


	public boolean delete() throws SQLException {
		final int affected = database.delete(ServersTable.TABLE_NAME,
				WHERE_CLAUSE, new String[] { String.valueOf(_id) });
		// True only when exactly one row was removed.
		return affected == 1;
	}


	public ITracRpcClient getClient(Context context) {
		return new TracJsonRpcClient(context, url, username, password);
	}


}

package net.cyvevan.tracoid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.cyvevan.tracoid.client.ITracRpcClient;
import net.cyvevan.tracoid.client.TracJsonRpcClient;

/**
 * One row of the "tracservers" table. An _id of -1 marks a server not yet stored; save inserts it
 * and keeps the new row id.
 */
public class TracServer {

	private final static String WHERE_CLAUSE =
		String.format("%s = ?", "_id");

	private long _id;
	private SQLiteDatabase database;
	public String name;
	public String url;
	public String username;
	public String password;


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


	/**
	 * Returns null unless exactly one row has the given name.
	 */
	public static TracServer getServer(SQLiteDatabase database, String name) {
		final String where_clause =
			String.format("%s = ?", "name");
		Cursor cursor = database.query(
				"tracservers",
				null, where_clause, new String[] { name }, null, null, null);
		TracServer server;
		if (cursor.getCount() != 1) {
			cursor.close();
			server = null;
		} else {
			cursor.moveToFirst();
			final int idx_id = cursor.getColumnIndex("_id");
			final int idx_uri = cursor.getColumnIndex("uri");
			final int idx_username = cursor.getColumnIndex("username");
			final int idx_password = cursor.getColumnIndex("password");
			int id = cursor.getInt(idx_id);
			String uri = cursor.getString(idx_uri);
			String username = cursor.getString(idx_username);
			String password = cursor.getString(idx_password);
			cursor.close();
			server = new TracServer(id, database, name, uri, username, password);
		}
		return server;
	}


	/**
	 * Default columns for list display; the password is left out.
	 */
	public static Cursor getCursor(SQLiteDatabase database) {
		final String[] columns = {
				"_id",
				"name",
				"uri",
				"username"
		};
		return TracServer.getCursor(database, columns);
	}


	public static Cursor getCursor(SQLiteDatabase database, String[] columns) {
		return database.query("tracservers",
				columns, null, null, null, null, null);
	}


	/**
	 * Inserts when unsaved, otherwise updates by _id. Returns false if the update touched no row
	 * or more than one; a failed insert throws instead.
	 */
	public boolean save() throws SQLException {
		boolean success = true;
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("uri", url);
		values.put("username", username);
		values.put("password", password);
		if (_id == -1) {
			_id = database.insertOrThrow("tracservers",
					null, values);
		} else {
			int affected = database.update("tracservers",
					values, WHERE_CLAUSE, new String[] { String.valueOf(_id) });
			if (affected != 1)
				success = false;
		}
		return success;
	}


	/**
	 * True only when exactly one row with this _id was removed.
	 */
	public boolean delete() throws SQLException {
		final int affected = database.delete("tracservers",
				WHERE_CLAUSE, new String[] { String.valueOf(_id) });
		return affected == 1;
	}


	public ITracRpcClient getClient(Context context) {
		return new TracJsonRpcClient(context, url, username, password);
	}


}

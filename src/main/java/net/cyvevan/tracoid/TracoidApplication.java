/*
 * Opens the app's database once, when the process starts, and exposes the helper and the handle as
 * fields that activities read through getApplication.
 */
package net.cyvevan.tracoid;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import net.cyvevan.tracoid.client.ITracRpcClient;

public class TracoidApplication extends Application {

	public DatabaseHelper db_helper;
	public SQLiteDatabase database;

	/**
	 * Epoch 1 maps to TRAC_0_11, so this prints as "1.1.2".
	 */
	public static final ITracRpcClient.TracRpcVersion MIN_API_VER =
		new ITracRpcClient.TracRpcVersion(1, 1, 2);


	@Override
	public void onCreate() {
		db_helper = new DatabaseHelper(this);
		database = db_helper.getReadableDatabase();
	}


}

/*
 * Lists the saved Trac servers and lets the user pick one to browse its tickets, edit it or delete
 * it; the options menu opens the add-server screen. Loading and deleting run in AsyncTasks that
 * share the activity's database handle, one progress dialog and a task list. onStart starts a
 * load, and onStop dismisses the dialog and cancels each unfinished task. A successful delete
 * chains a fresh load, so the list follows the table. Picking a row stores its name in the shared
 * preferences before the ticket list opens.
 */
package net.cyvevan.tracoid;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import net.cyvevan.tracoid.DatabaseHelper.ServersTable;
import net.cyvevan.tracoid.tickets.TicketListActivity;

public class ServerSelectActivity extends ListActivity {

	private static final String TAG = "ServerSelectActivity";

	/**
	 * Created lazily by showLoading and shared by all tasks; it is dismissed when a load finishes,
	 * when a delete fails, or in onStop if it is still showing.
	 */
	private ProgressDialog dialog;
	/**
	 * Each task adds itself here in its constructor; onStop cancels the unfinished ones and
	 * empties the list.
	 */
	private ArrayList<AsyncTask<?,?,?>> tasks =
		new ArrayList<AsyncTask<?, ?, ?>>();

	/**
	 * Taken from the application object in onCreate, so this activity uses the handle the
	 * application opened at startup.
	 */
	private SQLiteDatabase database;
	private SharedPreferences settings;


	private class ServerCursorAdapter extends CursorAdapter {

		/**
		 * Strips a trailing RPC endpoint from a stored URL, matching "/rpc", "/jsonrpc",
		 * "/login/rpc" or "/login/jsonrpc", each with an optional closing slash.
		 */
		private final Pattern re = Pattern.compile("/(login/)?(json)?rpc/?$");

		public ServerCursorAdapter(Context context, Cursor c) {
			// Flags 0 registers no content observer, so the list changes only when GetServersTask
			// swaps in a new cursor.
			super(context, c, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView field_name = (TextView)view.findViewById(
					android.R.id.text1);
			TextView field_details = (TextView)view.findViewById(
					android.R.id.text2);
			final int idx_name = cursor.getColumnIndex(ServersTable.KEY_NAME);
			final int idx_uri = cursor.getColumnIndex(ServersTable.KEY_URI);
			final int idx_username = cursor.getColumnIndex(ServersTable.KEY_USERNAME);
			String full_uri = cursor.getString(idx_uri);
			String simple_uri = re.matcher(full_uri).replaceAll("");
			Uri uri = Uri.parse(simple_uri);
			String username = cursor.getString(idx_username);
			String host = uri.getHost();
			String path = uri.getPath();
			// A bare root path would otherwise show as a trailing slash, as in "h/".
			if (path.equals("/"))
				path = "";
			String details;
			// Servers saved without a username show only the host and path.
			if (username == null)
				details = String.format("%s%s", host, path);
			else
				details = String.format("%s@%s%s", username, host, path);
			field_name.setText(cursor.getString(idx_name));
			field_details.setText(details);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(
					android.R.layout.simple_list_item_2, parent, false);
			// Fills the new row from the cursor's current position right away.
			bindView(v, context, cursor);
			return v;
		}

	}


	/**
	 * Loads the server list off the UI thread and hands it to the list adapter, which closes the
	 * previous cursor. The constructor registers the task so onStop can cancel it.
	 */
	private class GetServersTask extends AsyncTask<Void, Void, Cursor> {

		public GetServersTask() {
			tasks.add(this);
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Cursor doInBackground(Void... args) {
			Cursor cursor = null;
			// A task cancelled before it runs skips the query and returns null.
			if (!isCancelled()) {
				cursor = TracServer.getCursor(database);
			}
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			ServerCursorAdapter adapter = (ServerCursorAdapter)getListAdapter();
			adapter.changeCursor(result);
			// This also closes the dialog that a DeleteServersTask left open when it chained this
			// load.
			dialog.dismiss();
		}
	}


	private class DeleteServersTask extends AsyncTask<String,Void,Boolean> {

		public DeleteServersTask() {
			tasks.add(this);
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Boolean doInBackground(String... servers) {
			// Holds the outcome of the last delete attempted; an early break keeps the earlier
			// value, so a batch that deletes nothing returns false.
			Boolean result = false;
			for (String name : servers) {
				if (isCancelled())
					break;
				// A read-only database stops the whole batch and leaves result as it was.
				if (database.isReadOnly()) {
					Log.w(TAG, String.format("Unable to delete server %s:" +
								" database is read-only", name));
					break;
				}
				if (isCancelled())
					break;
				TracServer server = TracServer.getServer(database, name);
				result = server.delete();
				// The selection is removed from the preferences whenever it names the server just
				// processed, whatever the delete returned.
				String selected_server = settings.getString(
						Preferences.PREF_SERVER, "");
				if (selected_server.equals(name)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.remove(Preferences.PREF_SERVER);
					editor.commit();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the dialog stays up while the chained GetServersTask reloads the list; on
			// failure the dialog is dismissed and a toast is shown.
			if (result) {
				new GetServersTask().execute();
			} else {
				dialog.dismiss();
				Toast toast = Toast.makeText(ServerSelectActivity.this,
						R.string.error_could_not_delete_server,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_select);
		registerForContextMenu(getListView());
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		database = ((TracoidApplication)getApplication()).database;
		// The adapter starts with no cursor; onStart fills it.
		setListAdapter(new ServerCursorAdapter(this, null));
	}


	@Override
	protected void onStart() {
		super.onStart();
		// The list reloads on every start, so servers added or edited in other activities appear
		// on return.
		new GetServersTask().execute();
	}


	@Override
	protected void onStop() {
		super.onStop();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (tasks != null) {
			for (AsyncTask<?, ?, ?> task : tasks) {
				// Finished tasks are skipped; cancel(true) can interrupt a running background
				// thread, and a cancelled task gets onCancelled instead of onPostExecute.
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED )
					task.cancel(true);
			}
			// Emptied so the list does not grow across start and stop cycles; each new task adds
			// itself again when it is created.
			tasks.clear();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_server_select, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		case R.id.menu_add_server:
			Intent intent = new Intent(this, NewServerActivity.class);
			startActivity(intent);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.context_server, menu);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		AdapterView.AdapterContextMenuInfo menuInfo =
			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The list items are cursor rows, so getItemAtPosition returns the adapter's cursor moved
		// to that row; the name column is found by searching its column names.
		Cursor cursor = (Cursor)getListView().getItemAtPosition(
				menuInfo.position);
		String server = cursor.getString(
				Arrays.asList(cursor.getColumnNames()).indexOf(ServersTable.KEY_NAME));
		switch (item.getItemId()) {
		case R.id.context_server_edit:
			Intent intent = new Intent(this, ServerEditActivity.class);
			intent.putExtra(ServerEditActivity.EXTRA_SERVERNAME, server);
			startActivity(intent);
			handled = true;
			break;
		case R.id.context_server_delete:
			// Deletes by name off the UI thread; the list reloads when the delete succeeds.
			new DeleteServersTask().execute(server);
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor)getListView().getItemAtPosition(position);
		String server = cursor.getString(
				Arrays.asList(cursor.getColumnNames()).indexOf(ServersTable.KEY_NAME));
		// commit writes synchronously, so the choice is stored before TicketListActivity starts.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Preferences.PREF_SERVER, server);
		editor.commit();
		Intent intent = new Intent(this, TicketListActivity.class);
		startActivity(intent);
	}


	private void showLoading() {
		// One dialog is reused; a second task starting while it shows does not show it twice.
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.msg_loading));
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}


}

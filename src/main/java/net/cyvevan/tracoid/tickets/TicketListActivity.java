/*
 * Shows the tickets matching DEFAULT_QUERY for the server named in shared preferences, two lines
 * per ticket. onCreate and onResume turn the server name into a client and send the user to the
 * server list when none is set. onResume also drops the loaded tickets when the server has
 * changed, and starts a TicketQueryTask whenever none are loaded. That task fills the tickets
 * field on a worker thread and the adapter on the UI thread, while onStop cancels pending queries
 * and closes the progress dialog. Tapping a row opens that ticket's view.
 */
package net.cyvevan.tracoid.tickets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cyvevan.tracoid.ErrorDialog;
import net.cyvevan.tracoid.Preferences;
import net.cyvevan.tracoid.R;
import net.cyvevan.tracoid.ServerSelectActivity;
import net.cyvevan.tracoid.TracServer;
import net.cyvevan.tracoid.TracoidApplication;
import net.cyvevan.tracoid.TracoidException;
import net.cyvevan.tracoid.client.ITracRpcClient;

public class TicketListActivity
	extends ListActivity
{
	private static class TicketAdapter
		extends ArrayAdapter<Ticket>
	{

		/**
		 * The two-line layout supplies the text1 and text2 views filled in getView.
		 */
		protected static int layoutResourceId = android.R.layout.simple_list_item_2;
		private LayoutInflater inflater;
		private List<Ticket> tickets;

		public TicketAdapter(Context context, List<Ticket> tickets)
		{
			super(context, layoutResourceId, tickets);
			this.tickets = tickets;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			// Reuses a recycled row when the list offers one and inflates a new row only
			// otherwise.
			if (convertView != null)
				view = convertView;
			else
				view = inflater.inflate(layoutResourceId, null);
			TextView line1 = (TextView)view.findViewById(android.R.id.text1);
			TextView line2 = (TextView)view.findViewById(android.R.id.text2);
			Ticket ticket = tickets.get(position);

			// The first line holds the id and summary, so ticket 7 with summary Crash shows as #7
			// Crash.
			String summary = String.format("#%d %s", ticket.getId(),
				ticket.getAttribute("summary"));
			line1.setText(summary);
			String word_opened = getContext().getString(R.string.opened);
			long now = System.currentTimeMillis();
			// A span from the creation time to now with minimum resolution 0, so a ticket created
			// three hours earlier gives text like 3 hours ago.
			CharSequence time_since = DateUtils.getRelativeTimeSpanString(
				ticket.getCreationTime().getTime(), now, 0);
			String line2_txt;
			// With a type, status new and type defect give new defect, then a comma, the opened
			// word and the age; without a type, the type and its space are left out.
			if (ticket.hasAttribute("type")) {
				String fmt = "%s %s, %s %s";
				line2_txt = String.format(
					fmt,
					ticket.getAttribute("status"),
					ticket.getAttribute("type"),
					word_opened,
					time_since);
			} else {
				String fmt = "%s, %s %s";
				line2_txt = String.format(
					fmt,
					ticket.getAttribute("status"),
					word_opened,
					time_since);
			}
			line2.setText(line2_txt);
			return view;
		}
	}

	/**
	 * Fetches the open tickets on a worker thread into the tickets field, then copies them into
	 * the adapter on the UI thread. A cancelled query clears the field again.
	 */
	private class TicketQueryTask
		extends AsyncTask<Void,Void,Void>
	{

		private TracoidException error;

		public TicketQueryTask()
		{
			// Registering in tasks is what lets onStop cancel this query.
			tasks.add(this);
		}

		protected void onPreExecute()
		{
			dialog = new ProgressDialog(TicketListActivity.this);
			dialog.setMessage(
				TicketListActivity.this.getString(R.string.msg_loading));
			dialog.show();
		}

		protected Void doInBackground(Void... params)
		{
			// A task cancelled before it starts skips the network query.
			if (!isCancelled()) {
				try {
					// Written on the worker thread and read later by onPostExecute on the UI
					// thread.
					tickets =
						client.queryTickets(DEFAULT_QUERY);
				} catch (TracoidException e) {
					error = e;
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(Void result)
		{
			dialog.dismiss();
			if (error != null) {
				AlertDialog err = ErrorDialog.createFromException(
					TicketListActivity.this, error);
				err.show();
			} else if (tickets != null) {
				TicketAdapter adapter =
					(TicketAdapter)getListAdapter();
				adapter.clear();
				for (Ticket t: tickets)
					adapter.add(t);
				adapter.notifyDataSetChanged();
			}
		}

		protected void onCancelled()
		{
			// A query cancelled by onStop may already have set tickets without filling the
			// adapter, so onResume has to query again.
			tickets = null;
		}
	}

	/**
	 * Query sent to the server: every ticket whose status is not closed.
	 */
	public final static String DEFAULT_QUERY = "status!=closed";

	private ArrayList<TicketQueryTask> tasks;
	/**
	 * Each query task stores its dialog here, so only the most recent one is held.
	 */
	private ProgressDialog dialog;

	private SQLiteDatabase database;
	private ITracRpcClient client;
	private SharedPreferences settings;
	private TracServer server;
	/**
	 * Null means not loaded yet or no longer valid, and onResume queries again only in that case.
	 */
	private List<Ticket> tickets;

	public TicketListActivity()
	{
		super();
		tasks = new ArrayList<TicketQueryTask>();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_list);
		// Hide the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(false);

		database = ((TracoidApplication)getApplication()).database;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty default means no server has been chosen yet.
		String servername = settings.getString(Preferences.PREF_SERVER, "");
		if (TextUtils.isEmpty(servername)) {
			goToServerList();
		} else {
			server = TracServer.getServer(database, servername);
			client = server.getClient(this);
		}
		// The adapter starts empty and is refilled by each completed query.
		setListAdapter(new TicketAdapter(this, new ArrayList<Ticket>()));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// A cancelled AsyncTask never reaches onPostExecute, so the dialog it opened is dismissed
		// here instead.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (tasks != null) {
			for (TicketQueryTask t: tasks)
				if (t != null && t.getStatus() != AsyncTask.Status.FINISHED)
					t.cancel(true);
			tasks.clear();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		String new_server = settings.getString(Preferences.PREF_SERVER, "");
		if (TextUtils.isEmpty(new_server)) {
			goToServerList();
		} else if (!new_server.equals(server.name)) {
			server = TracServer.getServer(database, new_server);
			client = server.getClient(this);
			tickets = null;
		}
		if (tickets == null) {
			TicketQueryTask t = new TicketQueryTask();
			t.execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_ticket_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_server_select:
			startActivity(
				new Intent(this, ServerSelectActivity.class));
			break;
		case R.id.menu_new_ticket:
			startActivity(
				new Intent(this, NewTicketActivity.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Takes the ticket from the adapter at the tapped position and passes only its id to the
		// view screen.
		Ticket ticket = (Ticket)getListView().getItemAtPosition(position);
		Intent intent = new Intent(
			this, TicketViewActivity.class);
		intent.putExtra(TicketDetailsActivity.EXTRA_TICKET_ID,
			ticket.getId());
		startActivity(intent);
	}


	private void goToServerList()
	{
		// No server selected, but we can't display the list without
		// one...  go to the server selection Activity and disable
		// 'back'
		Intent intent = new Intent(this, ServerSelectActivity.class);
		// REORDER_TO_FRONT reuses a server selection screen already in the task instead of
		// starting another.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
}

/*
 * Builds a form for creating a new ticket, sends the entered values to the server, and opens the
 * created ticket. onCreate starts a NewTicketTask, which loads the attribute metadata through the
 * parent's loader and then builds the form in a fixed order. Submitting reads each field back by
 * its attribute name. If any required value is empty it shows an error dialog; otherwise it runs a
 * CreateTicketTask. onStop cancels unfinished create tasks here, and the parent's onStop cancels
 * unfinished load tasks, so each class tracks its own task list.
 */
package net.cyvevan.tracoid.tickets;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import net.cyvevan.tracoid.ErrorDialog;
import net.cyvevan.tracoid.R;
import net.cyvevan.tracoid.TracoidException;

public class NewTicketActivity extends TicketDetailsActivity {
	/** Debugging tag */
	public static final String TAG = "NewTicketActivity";
	
	/** List of ongoing or completed asynchronous tasks */
	private ArrayList<CreateTicketTask> tasks;
	
	/**
	 * This list holds only create tasks and is separate from the parent's private list of load
	 * tasks.
	 */
	public NewTicketActivity() {
		tasks = new ArrayList<CreateTicketTask>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_ticket);
		
		// Fetch ticket attributes
		NewTicketTask t = new NewTicketTask(savedInstanceState);
		// The form is built in the task's onPostExecute, because it needs the attribute metadata
		// loaded in the background.
		t.execute();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels create tasks still running and clears the list so finished ones are not kept.
		if (tasks != null) {
			for (CreateTicketTask task : tasks) {
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					task.cancel(true);
				}
			}
			tasks.clear();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores field values and focus, which NewTicketTask reads back through populateEditForm
		// when the activity is recreated.
		LinearLayout root = (LinearLayout) findViewById(R.id.attibutes);
		saveFieldValues(root, outState);
		saveFocus(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_new_ticket, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			handled = true;
			break;
			
		case R.id.menu_submit:
			submitTicket();
			handled = true;
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
			
		}
		return handled;
	}
	
	/**
	 * Does the same as the submit menu item.
	 */
	public void onSubmitButtonClicked(View view) {
		submitTicket();
	}
	
	private void submitTicket() {
		HashMap<String, String> attrs = new HashMap<String, String>();
		ArrayList<String> missing = new ArrayList<String>();
		
		// Skipped attributes are never sent, and non-empty values are sent by name. An empty value
		// is reported by its label only if the attribute is required; otherwise it is left out.
		// With no metadata, an empty map is sent.
		if (ticket_attributes != null) {
			for (TicketAttribute attrib : ticket_attributes.values()) {
				if (!Arrays.asList(SKIP_ATTRS).contains(attrib.name)) {
					ViewGroup attributes = (ViewGroup) findViewById(R.id.attibutes);
					String value = getFieldValue(attributes, attrib.name);
					if (!TextUtils.isEmpty(value)) {
						attrs.put(attrib.name, value);
					} else {
						if (Arrays.asList(REQD_ATTRS).contains(attrib.name)) {
							missing.add(attrib.label);
						}
					}
				}
			}
		} else {
			// Creating blank ticket
			Log.w(TAG, "No ticket attributes specified, creating blank ticket");
		}
		
		// The server is called only when no required value is missing.
		if (missing.size() == 0) {
			CreateTicketTask task = new CreateTicketTask(attrs);
			task.execute();
		} else {
			StringBuilder msgbuilder = new StringBuilder();
			String msgtmpl = this.getString(R.string.msg_missing_value);
			Iterator<String> iter = missing.iterator();
			while (iter.hasNext()) {
				String label = iter.next();
				msgbuilder.append(String.format(msgtmpl, label));
				msgbuilder.append("\n");
			}
			// Drops the final newline. This is reached only when at least one label is missing, so
			// the length is at least 1. Example: one missing "Summary" gives the template text
			// plus "\n", and the "\n" is trimmed.
			String message = msgbuilder.substring(0, msgbuilder.length() - 1);
			AlertDialog dialog = ErrorDialog.create(this, message, R.string.alert_missing_value);
			dialog.show();
		}
	}
	
	private class NewTicketTask extends LoadTicketTask {
		private final Bundle savedInstanceState;
		
		public NewTicketTask(Bundle savedInstanceState) {
			this.savedInstanceState = savedInstanceState;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
	        LinearLayout root = (LinearLayout) findViewById(R.id.attibutes);
	        // Puts summary, type and description first and sorts the rest by label. The name
	        // tie-break in the comparator stops the TreeSet from merging attributes that share a
	        // label.
	        Set<TicketAttribute> sorted = new TreeSet<TicketAttribute>(new TicketAttribute.Comparator(
	        		new String[] {"summary", "type", "description"}));
	        if (ticket_attributes != null) {
	        	sorted.addAll(ticket_attributes.values());
	        }
	        // Passes the state captured at construction, so restored values override defaults.
	        populateEditForm(root, savedInstanceState, sorted);
		}
	}
	
	private class CreateTicketTask extends AsyncTask<Void, Void, Ticket> {
		HashMap<String, String> attrs;
		TracoidException error;
		
		public CreateTicketTask(HashMap<String, String> attrs) {
			this.attrs = attrs;
			// Registers the task so onStop can cancel it.
			tasks.add(this);
		}
		
		@Override
		protected Ticket doInBackground(Void... params) {
			Ticket ticket = null;
			try {
				// Runs off the UI thread; a failure is kept in error and shown in onPostExecute.
				ticket = client.createTicket(attrs);
			} catch (TracoidException e) {
				error = e;
				e.printStackTrace();
			}
			return ticket;
		}
		
		@Override
		protected void onPostExecute(Ticket result) {
			// On success it opens the new ticket by id and finishes, so Back does not return to
			// the filled form. A null ticket with no error is logged and shown as a toast.
			if (error != null) {
				AlertDialog err = ErrorDialog.createFromException(NewTicketActivity.this, error);
				err.show();
			} else {
				if (result != null) {
					// show the new ticket
					Intent intent = new Intent(NewTicketActivity.this,
							TicketViewActivity.class);
					intent.putExtra(TicketDetailsActivity.EXTRA_TICKET_ID, result.getId());
					startActivity(intent);
					finish();
				} else {
					String msg = "No new ticket returned by %s.createTicket";
					Log.e(TAG, String.format(msg, client.getClass().getName()));
					Toast toast = Toast.makeText(NewTicketActivity.this, R.string.error_ticket_not_created,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}
}

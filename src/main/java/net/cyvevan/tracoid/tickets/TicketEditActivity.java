/*
 * Lets the user edit a loaded ticket and submit the change as a workflow action. On create, an
 * EditTicketTask loads the ticket through the inherited loading task, then fetches the ticket's
 * available actions on the worker thread. Back on the UI thread it builds one radio row per
 * action, with that action's inputs, and then the attribute form. Submitting reads the form, the
 * comment and the checked action with its inputs, and runs an UpdateTicketTask that sends them
 * through the client. On success it brings the ticket view forward and finishes this screen, and
 * onStop cancels any update still running.
 */
package net.cyvevan.tracoid.tickets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyvevan.tracoid.ErrorDialog;
import net.cyvevan.tracoid.R;
import net.cyvevan.tracoid.TracoidException;

public class TicketEditActivity
	extends TicketDetailsActivity
{

	/**
	 * Attribute names that submitChanges skips when it copies form values into the ticket, so a
	 * form field named status never reaches setAttribute.
	 */
	protected final static String SKIP_ATTRS[] = {
		"reporter", "time", "changetime", "status", "resolution"
	};

	/**
	 * Actions the server offers for this ticket, fetched on the worker thread by EditTicketTask;
	 * it stays null if loading failed, and then populateActions adds no rows.
	 */
	private List<TicketAction> actions;
	/**
	 * One button per action, in list order, with the first checked at the start; filled by
	 * populateActions and read by submitChanges to find the chosen action.
	 */
	private List<RadioButton> action_buttons;
	/**
	 * Maps an action name to its input views, each tagged with its input's name; only actions
	 * whose inputFields is non-null get an entry.
	 */
	private Map<String, List<View>> action_input_fields;

	private ArrayList<UpdateTicketTask> tasks;

	public TicketEditActivity()
	{
		super();

		// Only UpdateTicketTask adds itself here, from its constructor. EditTicketTask is tracked
		// by the base class, whose onStop cancels it.
		tasks = new ArrayList<UpdateTicketTask>();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_edit);

		// Loading runs off the UI thread, and the saved state goes to the task so that the form
		// built in its onPostExecute receives it.
		EditTicketTask t = new EditTicketTask(savedInstanceState);
		t.execute();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (tasks != null) {
			// Only tasks still pending or running are cancelled, and a cancelled task skips
			// onPostExecute, so no navigation or toast happens after the screen stops; clearing
			// the list keeps it from growing across visits.
			for (UpdateTicketTask t: tasks)
				if (t != null && t.getStatus() != AsyncTask.Status.FINISHED)
					t.cancel(true);
			tasks.clear();
		}
	}

	/** Save form data and focus */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		LinearLayout root = (LinearLayout)findViewById(R.id.attributes);
		saveFieldValues(root, outState);
		saveFocus(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_ticket_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.menu_submit:
			submitChanges();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	public void onSubmitButtonClicked(View v)
	{
		submitChanges();
	}

	public void onCommentExpanderClicked(View v)
	{
		toggleViewExpanded(findViewById(R.id.comment), (TextView)v);
	}

	public void onActionExpanderClicked(View v)
	{
		toggleViewExpanded(findViewById(R.id.actions), (TextView)v);
	}

	public void onChangePropExpanderClicked(View v)
	{
		toggleViewExpanded(findViewById(R.id.attributes), (TextView)v);
	}

	private void toggleViewExpanded(View view, TextView expander)
	{
		int visibility, drawable;
		// GONE opens the section with the close icon, while VISIBLE or INVISIBLE collapse it to
		// GONE with the open icon, so the icon always matches what the next click will do.
		switch (view.getVisibility()) {
		case View.GONE:
			visibility = View.VISIBLE;
			drawable = R.drawable.expander_close_holo_light;
			break;
		default:
			visibility = View.GONE;
			drawable = R.drawable.expander_open_holo_light;
			break;
		}
		view.setVisibility(visibility);
		expander.setCompoundDrawablesWithIntrinsicBounds(
			0, 0, drawable, 0);
	}

	private void populateActions()
	{
		TableLayout actions_table = (TableLayout)findViewById(R.id.actions);
		action_buttons = new ArrayList<RadioButton>();
		action_input_fields = new HashMap<String, List<View>>();
		TableRow row;
		if (actions != null) {
			for (TicketAction action : actions) {
				row = new TableRow(this);
				RadioButton button = new RadioButton(this);
				// Only the first button is checked, so with actions leave and resolve, leave
				// starts selected.
				if (action_buttons.size() == 0)
					button.setChecked(true);
				action_buttons.add(button);
				button.setTag(action.name);
				button.setText(action.label);
				// The buttons sit in separate table rows rather than one radio group, so this
				// listener unchecks every other button to keep a single choice.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						for (RadioButton b: action_buttons)
							if (v != b)
								b.setChecked(false);
					}
				});
				row.addView(button);
				if (action.inputFields != null) {
					// Two actions with the same name share one list, so their inputs add up under
					// that name.
					List<View> inputs = action_input_fields.get(action.name);
					if (inputs == null) {
						inputs = new ArrayList<View>();
						action_input_fields.put(action.name, inputs);
					}
					for (TicketAction.InputField f: action.inputFields) {
						View field = makeInputField(f);
						// The tag is the key under which submitChanges stores this field's value.
						field.setTag(f.name);
						TableRow.LayoutParams lp = new TableRow.LayoutParams();
						lp.weight = 1;
						lp.width = TableRow.LayoutParams.MATCH_PARENT;
						lp.setMargins(3, 0, 0, 0);
						field.setLayoutParams(lp);
						row.addView(field);
						inputs.add(field);
					}
				}
				actions_table.addView(row);
			}
		}
	}

	private View makeInputField(TicketAction.InputField field)
	{
		View inputField;
		// Inputs with options become a spinner set to the current value; all others become free
		// text with the value filled in.
		if (field.options != null) {
			List<String> opts = Arrays.asList(field.options);
			inputField = new Spinner(this);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, opts);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			((Spinner)inputField).setAdapter(adapter);
			if (field.value != null)
				((Spinner)inputField).setSelection(
					opts.indexOf(field.value));
		} else {
			inputField = new EditText(this);
			if (field.value != null)
				((EditText)inputField).setText(field.value);
		}
		return inputField;
	}

	private void submitChanges()
	{
		LinearLayout attributes =
			(LinearLayout)findViewById(R.id.attributes);

		// Copies each editable attribute's form value into the ticket; a null from getFieldValue
		// leaves that attribute as it was.
		if (ticket_attributes != null) {
			for (TicketAttribute attrib: ticket_attributes.values()) {
				if (Arrays.asList(SKIP_ATTRS).contains(attrib.name))
					continue;
				String value = getFieldValue(attributes, attrib.name);
				if (value != null)
					ticket.setAttribute(attrib.name, value);
			}
		}
		EditText commentbox = (EditText)findViewById(R.id.comment);
		String comment = commentbox.getText().toString();
		// Falls back to leave when no button is checked, for example when the ticket has no
		// actions; if several were checked, the last one in the list wins.
		String action = "leave";
		for (RadioButton b: action_buttons)
			if (b.isChecked())
				action = (String)b.getTag();
		Map<String,Object> action_inputs = null;
		// An action that has no entry sends a null map, and one with fields sends each field's tag
		// mapped to its value.
		if (action_input_fields.containsKey(action)) {
			action_inputs = new HashMap<String,Object>();
			for (View v: action_input_fields.get(action))
				action_inputs.put((String)v.getTag(), getFieldValue(v));
		}
		UpdateTicketTask t = new UpdateTicketTask(
			ticket, comment, action, action_inputs);
		t.execute();
	}

	class EditTicketTask
		extends LoadTicketTask
	{

		private final Bundle savedInstanceState;

		public EditTicketTask(Bundle savedInstanceState)
		{
			this.savedInstanceState = savedInstanceState;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			super.doInBackground(params);
			// Skips the action query when the base load failed or produced no ticket, and keeps
			// the error for onPostExecute.
			if (error != null || ticket == null)
				return null;
			try {
				actions = client.getTicketActions(ticket.getId());
			} catch (TracoidException e) {
				error = e;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Leaves the form unbuilt when loading failed or found no ticket.
			if (error != null || ticket == null)
				return;
			// Update the Activity title
			String title = TicketEditActivity.this.getString(
				R.string.title_activity_ticket_edit);
			// The title resource is a format pattern whose placeholder takes the ticket id, so
			// ticket 42 shows its number in the title.
			title = String.format(title,ticket.getId());
			TicketEditActivity.this.setTitle(title);
			// Find the attributes container in your View
			LinearLayout root = (LinearLayout)findViewById(
				R.id.attributes);
			// Populate the list of possible actions
			populateActions();

			// Create the UI
			populateEditForm(root, savedInstanceState, ticket);
		}
	}

	class UpdateTicketTask
		extends AsyncTask<Void,Void,Void>
	{

		private final Ticket ticket;
		private final String comment;
		private final String action;
		private final Map<String,Object> action_inputs;

		private TracoidException error;
		private final Context context;
	
		public UpdateTicketTask(Ticket ticket,
			String comment, String action,
			Map<String,Object> action_inputs)
		{
			this.ticket = ticket;
			this.comment = comment;
			this.action = action;
			this.action_inputs = action_inputs;
			// Captured so that the dialog, the intent and the toast all use this activity.
			context = TicketEditActivity.this;
			tasks.add(this);
		}

		protected void onPreExecute()
		{
			// The progress dialog is kept in the inherited dialog field and dismissed in
			// onPostExecute.
			dialog = new ProgressDialog(context);
			dialog.setMessage(
				TicketEditActivity.this.getString(R.string.msg_loading));
			dialog.show();
		}

		protected Void doInBackground(Void... params)
		{
			try {
				client.updateTicket(ticket, comment,
					action, action_inputs);
			} catch (TracoidException e) {
				// The error is kept for onPostExecute, which shows it on the UI thread and stays
				// on the edit screen so the user's input is not lost.
				error = e;
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result)
		{
			dialog.dismiss();
			if (error != null) {
				AlertDialog err = ErrorDialog.createFromException(
					TicketEditActivity.this, error);
				err.show();
			} else {
				// No news is good news
				// Go to the ticket view screen with a toast and close this
				// Activity
				Intent intent = new Intent(context, TicketViewActivity.class);
				// REORDER_TO_FRONT brings an existing ticket view forward instead of stacking a
				// new one, and finish removes this screen, so back does not return to the
				// submitted form.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(EXTRA_TICKET_ID,
					ticket.getId());
				TicketEditActivity.this.startActivity(intent);
				TicketEditActivity.this.finish();
				Toast toast = Toast.makeText(context,
					R.string.toast_ticket_updated, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
}

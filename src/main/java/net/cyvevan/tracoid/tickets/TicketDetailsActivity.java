/*
 * Base activity for ticket screens. onCreate looks up the selected server in preferences and
 * builds the RPC client; with no server it opens server selection and finishes. LoadTicketTask
 * fetches the ticket, when an id extra is present, and the attribute metadata in the background
 * behind a progress dialog. Subclasses then call populateEditForm to add a label and a field per
 * attribute, each field tagged with the attribute name. getFieldValue and saveFieldValues find
 * fields again by that tag, and saveFocus records the focused tag and caret, which
 * populateEditForm restores.
 */
package net.cyvevan.tracoid.tickets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import net.cyvevan.tracoid.ErrorDialog;
import net.cyvevan.tracoid.Preferences;
import net.cyvevan.tracoid.R;
import net.cyvevan.tracoid.ServerSelectActivity;
import net.cyvevan.tracoid.TracServer;
import net.cyvevan.tracoid.TracoidApplication;
import net.cyvevan.tracoid.TracoidException;
import net.cyvevan.tracoid.client.ITracRpcClient;

public abstract class TicketDetailsActivity extends Activity {
	/**
	 * Extra key for the ticket id; a missing or 0 value means no ticket is fetched.
	 */
	public final static String EXTRA_TICKET_ID = "net.cyvevan.tracoid.ticket_id";
	
	/** Ticket object, if applicable */
    protected Ticket ticket;
    /** Ticket attribute metadata */
    protected Map<String, TicketAttribute> ticket_attributes;
    /** API client */
    protected ITracRpcClient client;
    /** Progress dialog */
    protected ProgressDialog dialog;
    /** Shared preferences */
	protected SharedPreferences settings;
	
	/** List of ongoing or completed asynchronous tasks */
	private ArrayList<LoadTicketTask> tasks;
	
	/** Attributes that should not be downloaded/edited */
	protected static final String[] SKIP_ATTRS = {"reporter", "time",
		"changetime", "status", "resolution"};
	/**
	 * Required attributes get a "required" hint and initial focus in the form, and are reported
	 * when empty on submit.
	 */
	protected static final String[] REQD_ATTRS = {"summary"};
	
	public TicketDetailsActivity() {
		tasks = new ArrayList<LoadTicketTask>();
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action bar exists only from Honeycomb on, so the up arrow is enabled only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		String servername = settings.getString(Preferences.PREF_SERVER, "");
		// Without a chosen server the client is never built, and the user is sent to pick one.
		if (TextUtils.isEmpty(servername)) {
			startActivity(new Intent(this, ServerSelectActivity.class));
			finish();
		} else {
			SQLiteDatabase database = ((TracoidApplication) getApplication()).database;
			TracServer server = TracServer.getServer(database, servername);
			client = server.getClient(this);
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the progress dialog so it is not left attached to a stopped activity, then
		// cancels unfinished load tasks.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (tasks != null) {
			for (LoadTicketTask task : tasks) {
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					task.cancel(true);
				}
			}
			tasks.clear();
		}
	}
	
	/**
	 * All overloads end in the Collection and Ticket version. A null map becomes a null
	 * collection, which adds no views.
	 */
	protected void populateEditForm(ViewGroup root, Bundle savedInstanceState) {
		populateEditForm(root, savedInstanceState, ticket_attributes, null);
	}
	
	protected void populateEditForm(ViewGroup root, Bundle savedInstanceState,
			Ticket ticket) {
		populateEditForm(root, savedInstanceState, ticket_attributes, ticket);
	}
	
	protected void populateEditForm(ViewGroup root, Bundle savedInstanceState,
			Collection<TicketAttribute> attributes) {
		populateEditForm(root, savedInstanceState, attributes, null);
	}
	
	protected void populateEditForm(ViewGroup root, Bundle savedInstanceState,
			Map<String, TicketAttribute> attributes) {
		populateEditForm(root, savedInstanceState, attributes, null);
	}
	
	protected void populateEditForm(ViewGroup root, Bundle savedInstanceState,
			Map<String, TicketAttribute> attributes, Ticket ticket) {
		Collection<TicketAttribute> attribValues = null;
		if (attributes != null) {
			attribValues = attributes.values();
		}
		populateEditForm(root, savedInstanceState, attribValues, ticket);
	}
	
	protected void populateEditForm(ViewGroup root, Bundle savedInstanceState,
			Collection<TicketAttribute> attributes, Ticket ticket) {
	    String focus = null;
	    int caret = 0;
	    // Reads the keys that saveFocus writes, so the focused field and caret survive recreation.
	    if (savedInstanceState != null) {
	    	focus = savedInstanceState.getString("+focus");
	    	caret = savedInstanceState.getInt("+carat", caret);
	    }
	    
		if (attributes != null) {
			for (TicketAttribute attrib : attributes) {
				if (!Arrays.asList(SKIP_ATTRS).contains(attrib.name)) {
					TextView label = new TextView(this);
					label.setText(String.format("%s:", attrib.label));
					root.addView(label);

					// Later sources win: default, then ticket value, then saved state. Example:
					// default "defect", ticket "task" and saved "enhancement" show "enhancement".
					String value = attrib.value;
					if (ticket != null && ticket.hasAttribute(attrib.name)) {
						value = (String) ticket.getAttribute(attrib.name);
					}
					if (savedInstanceState != null && savedInstanceState.containsKey(attrib.name)) {
						value = savedInstanceState.getString(attrib.name);
					}
					View attrib_field;
					switch (attrib.type) {
					
					case TEXTAREA:
						attrib_field = makeMultilineTextField(value);
						break;
						
					case RADIO:
					// Radio attributes are shown as a spinner, like select.
					case SELECT:
						attrib_field = makeSelectField(attrib.label, attrib.options,
								value, attrib.optional);
						break;
						
					case TEXT:
					default:
						attrib_field = makeTextField(value);
						// A required field asks for focus, but a restored focus further down runs
						// later and takes over.
						if (Arrays.asList(REQD_ATTRS).contains(attrib.name)) {
							((TextView) attrib_field).setHint(R.string.required);
							attrib_field.requestFocus();
						}
						break;
						
					}
					
					if (focus != null && focus.equals(attrib.name)) {
						attrib_field.requestFocus();
						if (attrib_field instanceof EditText) {
							((EditText) attrib_field).setSelection(caret);
						}
					}
					
					// The tag is the attribute name, which both reading values back and saving
					// focus depend on.
					attrib_field.setTag(attrib.name);
					root.addView(attrib_field);
				}
			}
		}
	}
    
    public void saveFieldValues(ViewGroup root, Bundle outState) {
    	// Saves nothing while ticket_attributes is still loading. Fields with no view are skipped,
    	// so on restore they fall back to the ticket or default value.
    	if (ticket_attributes == null)
    		return;
    	for (TicketAttribute attrib : ticket_attributes.values()) {
    		if (!Arrays.asList(SKIP_ATTRS).contains(attrib.name)) {
    			String value = getFieldValue(root, attrib.name);
    			if (value != null) {
	    			outState.putString(attrib.name, value);
    			}
    		}
    	}
    }
    
    public void saveFocus(Bundle outState) {
    	View focused = getCurrentFocus();
    	if (focused != null) {
            // The tag is the attribute name for form fields and null for untagged views; the focus
            // check in populateEditForm ignores null.
            outState.putString("+focus", (String) focused.getTag());
            if (focused instanceof EditText) {
    			outState.putInt("+carat", ((EditText) focused).getSelectionStart());
            }
    	}
    	
    }
    
    public View makeTextField(String value) {
		EditText field = new EditText(this);
		field.setSingleLine();
		// An empty value leaves the field blank so its hint stays visible.
		if (!TextUtils.isEmpty(value)) {
			field.setText(value);
		}
		return field;
    }

    public View makeMultilineTextField(String value) {
		EditText field = new EditText(this);
		// Multiline input with at least three lines, text anchored at the top.
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		field.setMinLines(3);
		field.setGravity(Gravity.TOP);
		if (!TextUtils.isEmpty(value)) {
			field.setText(value);
		}
		return field;
    }
    
    public View makeSelectField(String prompt, String[] values, String selected, boolean optional) {
    	Spinner field = new Spinner(this);
    	field.setPrompt(prompt);
    	ArrayList<String> values_list = new ArrayList<String>();
    	// Optional fields get a blank first choice, which reads back as "". Example: options
    	// {"low","high"}, optional, selected "high" gives list ["", "low", "high"] and index 2.
    	if (optional) {
    		values_list.add("");
    	}
    	values_list.addAll(Arrays.asList(values));
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    			android.R.layout.simple_spinner_item, values_list);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	field.setAdapter(adapter);
		if (selected != null) {
			field.setSelection(values_list.indexOf(selected));
		}
    	return field;
    }
    
    public String getFieldValue(ViewGroup root, String name) {
    	View field = root.findViewWithTag(name);
    	return getFieldValue(field);
    }
    
    public String getFieldValue(View field) {
    	Object value = null;
    	if (field != null) {
        	// Spinners return the selected item's text and other fields are read as TextView text.
        	// A missing field yields null, which saveFieldValues skips.
        	if (field instanceof Spinner) {
        		value = ((Spinner) field).getSelectedItem();
        	} else {
        		value = ((TextView) field).getText();
        	}
    	}
    	return (value != null) ? value.toString() : null;
    }
    
    
    abstract class LoadTicketTask extends AsyncTask<Void, Void, Void> {
    	protected TracoidException error;

    	/**
    	 * Registers itself so onStop can cancel it.
    	 */
    	public LoadTicketTask() {
    		tasks.add(this);
    	}
    	
		@Override
		protected void onPreExecute() {
			// Kept in the shared field so both onPostExecute and onStop can dismiss it.
			dialog = new ProgressDialog(TicketDetailsActivity.this);
			dialog.setMessage(getString(R.string.msg_loading));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				Intent intent = getIntent();
				int ticket_id = intent.getIntExtra(EXTRA_TICKET_ID, 0);
				try {
					// With id 0 only the metadata is fetched, as when creating a ticket.
					if (ticket_id != 0) {
						ticket = client.getTicket(ticket_id);
					}
					// Both fields are set on the background thread and read by subclasses in
					// onPostExecute on the UI thread. On failure the exception is kept and shown
					// there.
					ticket_attributes = client.getTicketAttributes();
				} catch (TracoidException e) {
					error = e;
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Subclasses call this first and then read the loaded fields.
			dialog.dismiss();
			if (error != null) {
				AlertDialog err = ErrorDialog.createFromException(TicketDetailsActivity.this, error);
				err.show();
			}
		}
    }
	
	
}

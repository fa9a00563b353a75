/*
 * Base screen for entering a Trac server's name, URL and optional credentials, with subclasses
 * supplying the layout and what save() builds. On submit, save() runs every validator and throws
 * if any fails, and a subclass then starts a SaveServerTask. The task first probes the server on a
 * background thread for its RPC API version, trying common endpoint paths when needed, and only
 * then writes the record. The ProgressDialog and the list of running tasks are shared by the
 * activity and its tasks, and onStop dismisses the one and cancels the others.
 */
package net.cyvevan.tracoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import net.cyvevan.tracoid.client.ITracRpcClient;
import net.cyvevan.tracoid.forms.EditTextValidator;
import net.cyvevan.tracoid.forms.HttpUriValidator;
import net.cyvevan.tracoid.forms.InvalidInputException;
import net.cyvevan.tracoid.forms.Validator;

/**
 * Shared Activity for Trac server configuration, used by both
 * <code>NewServerActivity</code> and <code>ServerEditActivity</code>
 * 
 */
public abstract class ServerDetailsActivity extends Activity {
	/**
	 * Taken from the application object in onCreate, so it is null before onCreate has run.
	 */
	protected SQLiteDatabase				database;
	protected EditText						field_name;
	protected EditText						field_uri;
	protected EditText						field_username;
	protected EditText						field_password;
	protected CheckBox						field_anonymous;
	/**
	 * Order is name, URI, then username, and save() runs all three.
	 */
	protected Validator[]					validators = new Validator[3];
	private ProgressDialog					dialog;
	/**
	 * Each SaveServerTask adds itself here in its constructor, which lets onStop cancel tasks
	 * still running when the screen goes away.
	 */
	private ArrayList<SaveServerTask>		tasks = new ArrayList<SaveServerTask> ();
    
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// The subclass layout must contain the ids looked up below, because the casts and later
		// calls depend on those views.
		setContentView (getLayoutId ());
		database = ((TracoidApplication)getApplication()).database;
		field_name = (EditText)findViewById (R.id.name);
		field_uri = (EditText)findViewById (R.id.uri);
		field_username = (EditText)findViewById (R.id.username);
		field_password = (EditText)findViewById (R.id.password);
		field_anonymous = (CheckBox)findViewById (R.id.anonymous);
		validators[0] = new EditTextValidator (field_name);
		validators[1] = new HttpUriValidator (field_uri);
		// Username is required only when the anonymous box is unchecked, so this override checks
		// the box before flagging an empty field.
		validators[2] = new EditTextValidator (field_username) {
			@Override
			public void validate () {
				String msg = getString (R.string.error_missing_value);
				if (!field_anonymous.isChecked () &&
						TextUtils.isEmpty (view.getText())) {
					field_username.setError (msg);
				}
			}
		};
		final TextView label_username = (TextView)
			findViewById (R.id.label_username);
		final TextView label_password = (TextView)
			findViewById (R.id.label_password);
		
        field_anonymous.setOnCheckedChangeListener (
			new CompoundButton.OnCheckedChangeListener() {
				@Override
			    public void onCheckedChanged (CompoundButton buttonView,
			    		boolean isChecked) {
				    label_username.setEnabled (!isChecked);
			        field_username.setEnabled (!isChecked);
			        label_password.setEnabled (!isChecked);
			        field_password.setEnabled (!isChecked);
			        // Clears any error left on the now-disabled username field, so an old "missing
			        // value" marker does not stay visible.
			        if (isChecked)
			        	field_username.setError (null);
			    }
			}
		);
	}
	
	@Override
	protected void onStop () {
		super.onStop();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (tasks != null) {
			for (SaveServerTask task : tasks) {
				// Only unfinished tasks are cancelled, and cancel(true) may interrupt the
				// background probe. The list is cleared afterwards, so cancelled tasks are not
				// kept.
				if (task != null && (task.getStatus() != AsyncTask.Status.FINISHED)) {
					task.cancel (true);
				}
			}
			tasks.clear();	
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater ().inflate (R.menu.activity_new_server, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = true;
		switch (item.getItemId ()) {
		case R.id.menu_submit:
			try {
				save();
			} catch (InvalidInputException e) {}
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Invoked when the Submit button is clicked
	 * @param v
	 * 		the View that was clicked, ignored
	 */
	public void onSubmitButtonClicked (View v) {
		try {
			save ();
		} catch (InvalidInputException e) {}
	}
	
	/**
	 * Save the server configuration information
	 * @throw InvalidInputException
	 * 		if the input is invalid and an error message is displayed
	 */
	protected void save () throws InvalidInputException {
		// Every validator runs, with no early exit, so each invalid field gets its own error
		// marker in one pass.
		boolean valid = true;
		for (Validator validator : validators) {
			validator.validate ();
			if (!validator.isValid ()) {
				valid = false;
			}
		}
		if (!valid) {
			throw new InvalidInputException();
		}
	}
	
	protected abstract int getLayoutId ();
	
	protected class SaveServerTask extends AsyncTask<TracServer, Void, Boolean> {
		protected static final String TAG = "ServerDetailsActivity";
		
		protected String	error;
		
		public SaveServerTask () {
			tasks.add(this);
		}
		
		@Override
		protected void onPreExecute () {
			// The ProgressDialog is created lazily once and reused by later tasks of this
			// activity.
			if (dialog == null) {
				dialog = new ProgressDialog (ServerDetailsActivity.this);
				dialog.setMessage (getString (R.string.msg_loading));
			}
			dialog.show();
		}
		
		@Override
		protected Boolean doInBackground (TracServer... servers) {
			// Stays false unless a save succeeds, so a failed probe or a cancellation reports
			// failure to onPostExecute.
			Boolean result = false;
			for (TracServer server : servers) {
				if (isCancelled ()) {
					break;
				}
				// Cancellation is checked before and after the network probe, so a task cancelled
				// during the slow probe does not go on to write the database.
				if (!validateServer (server)) {
					break;
				}
				if (isCancelled ()) {
					break;
				}
				try {
					result = server.save ();
				} catch (SQLException e) {
					// Kept so onPostExecute can show this message in the error dialog.
					error = e.getMessage();
					e.printStackTrace();
					break;
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute (Boolean result) {
			dialog.dismiss();
			// On success the screen closes; otherwise the error dialog shows the first recorded
			// failure message.
			if (result) {
				ServerDetailsActivity.this.finish();
			} else {
				AlertDialog dialog = ErrorDialog.create (ServerDetailsActivity.this,
						error);
				dialog.show();
			}
		}
		
		private boolean validateServer (TracServer server) {
			boolean valid = false;
			ITracRpcClient.TracRpcVersion version = getRpcVersion (server);
			// Probing runs only if the given URL did not answer and does not already end in "rpc".
			// Each failed candidate leaves server.url rewritten, so after a full miss the URL
			// holds the last path tried.
			if (version == null && !server.url.endsWith ("rpc")) {
				Uri orig_url = Uri.parse (server.url);
				String[] options;
				if (server.username != null)
					options = new String[] { "login/rpc", "login/jsonrpc", "rpc",
								"jsonrpc" };
				else
					options = new String[] { "rpc", "jsonrpc" };
	
				for (String option : options) {
					// Each candidate path is appended to the original URL
					Uri.Builder builder = orig_url.buildUpon ();
					builder.appendEncodedPath (option);
					server.url = builder.build ().toString ();
					version = getRpcVersion (server);
					if (version != null)
						break;
				}
			}
			if (version != null) {
				// An older API version only logs a warning. The server is still accepted, because
				// valid is set in both branches.
				if (version.compareTo (TracoidApplication.MIN_API_VER) == -1) {
					String msg = "Old RPC API version (%s) detected on server '%s'";
					Log.w (TAG,
							String.format (msg, version, server.name));
				} else {
					String msg = "Server '%s' has RPC API version %s";
					Log.i (TAG,
							String.format(msg, server.name, version));
				}
				valid = true;
			}

			return valid;
		}

		private ITracRpcClient.TracRpcVersion getRpcVersion (TracServer server) {
			ITracRpcClient client = server.getClient (ServerDetailsActivity.this);
			ITracRpcClient.TracRpcVersion version = null;
			try {
				version = client.getApiVersion();
			} catch (TracoidException e) {
				// Only the first probe failure is kept, so later candidate URLs do not overwrite
				// the message from the URL the user entered.
				if (error == null) {
					StringBuilder text = new StringBuilder ();
					text.append (e.getMessage ());
					if (e.getCause () != null) {
						text.append (": ");
						text.append (e.getCause ().getMessage ());
					}
					error = text.toString ();
					e.printStackTrace();
				}
			}

			return version;
		}
	}
}

/*
 * Edits an existing Trac server chosen by name through an intent extra. On each start it loads
 * that record and fills the shared form, showing empty, disabled credential fields for anonymous
 * servers. Saving writes the form back into the loaded object and runs a SaveServerTask whose
 * completion also updates the stored server choice.
 */
package net.cyvevan.tracoid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import net.cyvevan.tracoid.forms.InvalidInputException;

/**
 * Activity for editing existing Trac server configurations
 * 
 */
public class ServerEditActivity extends ServerDetailsActivity {
	/**
	 * Callers must put the server's current name under this key in the starting intent.
	 */
	public static final String EXTRA_SERVERNAME = "tracoid.servername";
	
	private static final String TAG = "ServerEditActivity";
	
	private TracServer		server;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart () {
		super.onStart();
		String servername = getIntent ().getStringExtra(EXTRA_SERVERNAME);
		if (TextUtils.isEmpty (servername)) {
			Log.e (TAG, "Received intent with no server name");
			finish ();
		}
		// Loaded in onStart rather than onCreate, so the form is refilled from the database each
		// time the screen returns to the foreground.
		server = TracServer.getServer (database, servername);
		field_name.setText (server.name);
		field_uri.setText (server.url);
		// A null username marks an anonymous server, matching how save() stores anonymous access.
		boolean is_anonymous = (server.username == null);
		field_anonymous.setChecked (is_anonymous);
		field_username.setEnabled (!is_anonymous);
		field_password.setEnabled (!is_anonymous);
		if (!is_anonymous) {
			field_username.setText (server.username);
			field_password.setText (server.password);
		}
	}

	/* (non-Javadoc)
	 * @see net.cyvevan.tracoid.ServerDetailsActivity#getLayoutId()
	 */
	@Override
	protected int getLayoutId () {
		return R.layout.activity_server_edit;
	}

	/* (non-Javadoc)
	 * @see net.cyvevan.tracoid.ServerDetailsActivity#save()
	 */
	@Override
	protected void save () throws InvalidInputException {
		super.save ();
		server.name = field_name.getText().toString();
		server.url = field_uri.getText().toString();
		boolean anonymous = field_anonymous.isChecked();
		if (anonymous) {
			server.username = null;
			server.password = null;
		} else {
			server.username = field_username.getText().toString();
			server.password = field_password.getText().toString();
		}
		// The loaded object is changed in place. The task may also rewrite its url while probing
		// for the RPC endpoint. A renamed chosen server keeps being the chosen one once saved.
		new SaveServerTask() {
			@Override
			protected void onPostExecute (Boolean result) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences (ServerEditActivity.this);
				// Read from the intent because server.name may already hold the new name by this
				// point.
				String old_name = getIntent ().getStringExtra (EXTRA_SERVERNAME);
				if (result && old_name.equals (settings.getString (Preferences.PREF_SERVER, ""))) {
					settings.edit ().putString (Preferences.PREF_SERVER, server.name).commit ();
				}
				// Called after the preference commit, so finish() runs only once the stored choice
				// is up to date.
				super.onPostExecute (result);
			}
		}.execute(server);
	}

}

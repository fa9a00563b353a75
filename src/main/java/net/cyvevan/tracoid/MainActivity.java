/*
 * Routes the user on launch. If no Trac server has been chosen in the default shared preferences,
 * it opens server selection, otherwise the ticket list. It then finishes itself, so it never stays
 * on screen.
 */
package net.cyvevan.tracoid;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import net.cyvevan.tracoid.tickets.TicketListActivity;

/**
 * The main activity for the application
 *
 */
public class MainActivity extends ListActivity {
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Determine whether the user has selected a Trac server
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String server = prefs.getString(Preferences.PREF_SERVER, "");
		
		Intent intent = new Intent();
		// The default "" means a missing preference and an empty one both count as no server
		// chosen.
		if (TextUtils.isEmpty(server)) {
			intent.setClass(this, ServerSelectActivity.class);
		} else {
			intent.setClass(this, TicketListActivity.class);
		}
		startActivity(intent);
		// Finishing removes this activity from the back stack, so pressing back on the next screen
		// does not return to this blank list.
		finish();
	}
}

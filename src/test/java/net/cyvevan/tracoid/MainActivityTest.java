/*
 * Checks that MainActivity only routes: it finishes at once and starts the server list while no
 * server is chosen, or the ticket list once the preference names one.
 */
package net.cyvevan.tracoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import net.cyvevan.tracoid.tickets.TicketListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Builds a fresh activity on each call, so it reads the preference again, asserts it is
	 * already finishing and returns the intent it started.
	 */
	private Intent launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void routesToServerListOrTicketList() {
		assertEquals(ServerSelectActivity.class.getName(), launch().getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.PREF_SERVER, "home").commit();
		assertEquals(TicketListActivity.class.getName(), launch().getComponent().getClassName());
	}
}

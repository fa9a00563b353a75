/*
 * Drives the server screens end to end under Robolectric: the list reads saved servers from the
 * app database, the add and edit screens validate their fields and check the URL against the
 * Python Trac server before saving, and the chosen server lives in the default shared preferences.
 * Loads and server checks finish after the call that starts them, so each step that depends on
 * them waits through Stub.await or Stub.awaitDialog.
 */
package net.cyvevan.tracoid;

import static net.cyvevan.tracoid.Stub.await;
import static net.cyvevan.tracoid.Stub.awaitDialog;
import static net.cyvevan.tracoid.Stub.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.cyvevan.tracoid.tickets.TicketListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

	/**
	 * Waits until the adapter holds a cursor, because the rows arrive after setup() returns and
	 * the list would look empty before that.
	 */
	private static ServerSelectActivity openServerList() {
		ServerSelectActivity activity =
				Robolectric.buildActivity(ServerSelectActivity.class).setup().get();
		await(() -> ((CursorAdapter) activity.getListAdapter()).getCursor() != null);
		return activity;
	}

	/**
	 * Renders the row at position fresh from the adapter and returns the text of its child with id
	 * line, such as android.R.id.text1 or text2.
	 */
	private static String row(ServerSelectActivity activity, int position, int line) {
		ListView list = activity.getListView();
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(line)).getText().toString();
	}

	private static void type(ServerDetailsActivity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static CharSequence error(ServerDetailsActivity activity, int field) {
		return ((EditText) activity.findViewById(field)).getError();
	}

	/**
	 * Returns an empty string when no server is stored.
	 */
	private static String chosen() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(Preferences.PREF_SERVER, "");
	}

	@Test
	public void serverListShowsServersAndTapChoosesOne() {
		ServerSelectActivity empty = openServerList();
		assertEquals(0, empty.getListView().getCount());
		assertEquals(View.VISIBLE, empty.findViewById(android.R.id.empty).getVisibility());
		assertEquals(empty.getString(R.string.no_servers),
				((TextView) empty.findViewById(android.R.id.empty)).getText().toString());

		new TracServer(database(), "Work", "https://trac.example.org/dev/login/jsonrpc",
				"admin", "secret").save();
		new TracServer(database(), "Public", "http://trac.example.org/rpc", null, null).save();
		ServerSelectActivity activity = openServerList();
		assertEquals("Work", row(activity, 0, android.R.id.text1));
		// For Work the second line joins user and host with @ and keeps the path without its
		// trailing login/jsonrpc; Public, with no user and only an rpc path, shows the host alone.
		assertEquals("admin@trac.example.org/dev", row(activity, 0, android.R.id.text2));
		assertEquals("trac.example.org", row(activity, 1, android.R.id.text2));

		// Tapping a row stores its name as the chosen server and opens the ticket list.
		shadowOf(activity.getListView()).performItemClick(0);
		assertEquals("Work", chosen());
		assertEquals(TicketListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addServerChecksFieldsAndSavesTheUrlThatAnswered() {
		ServerSelectActivity list = openServerList();
		shadowOf(list).clickMenuItem(R.id.menu_add_server);
		Intent add = shadowOf(list).getNextStartedActivity();
		NewServerActivity activity = Robolectric.buildActivity(NewServerActivity.class, add)
				.setup().get();
		String missing = activity.getString(R.string.error_missing_value);

		// Submitting with only a non-http URI fails all three checks at once, so every invalid
		// field gets its error, not just the first.
		type(activity, R.id.uri, "ftp://trac.example.org");
		activity.findViewById(R.id.submit).performClick();
		assertEquals(missing, error(activity, R.id.name));
		assertEquals(activity.getString(R.string.error_invalid_uri), error(activity, R.id.uri));
		assertEquals(missing, error(activity, R.id.username));
		((CheckBox) activity.findViewById(R.id.anonymous)).setChecked(true);
		// With anonymous ticked the username error is gone and the password field is disabled; it
		// is unticked again so the later save needs credentials.
		assertNull(error(activity, R.id.username));
		assertFalse(activity.findViewById(R.id.password).isEnabled());
		((CheckBox) activity.findViewById(R.id.anonymous)).setChecked(false);
		assertEquals(0, TracServer.getCursor(database()).getCount());

		type(activity, R.id.name, "Work");
		// Only the base URI is typed; the saved URL ending in /login/rpc shows the screen probed
		// for the RPC endpoint and stored the one that answered for this user.
		type(activity, R.id.uri, Stub.url());
		type(activity, R.id.username, "admin");
		type(activity, R.id.password, "secret");
		shadowOf(activity).clickMenuItem(R.id.menu_submit);
		await(activity::isFinishing);
		TracServer saved = TracServer.getServer(database(), "Work");
		assertEquals(Stub.url() + "/login/rpc", saved.url);
		assertEquals("secret", saved.password);
	}

	@Test
	public void addServerShowsErrorDialogForUnreachableServerOrDuplicateName() {
		// This row makes the second case collide on the unique name.
		new TracServer(database(), "Work", Stub.url() + "/rpc", null, null).save();
		// Each case gives a name, a URI and text the error dialog's message must contain: a
		// connection failure for an unreachable server, and the database's UNIQUE constraint
		// message for a repeated name.
		String[][] cases = {
			{ "Down", "http://127.0.0.1:1/trac", "Unable to read server response" },
			{ "Work", Stub.url(), "UNIQUE" },
		};
		for (String[] c : cases) {
			NewServerActivity activity = Robolectric.buildActivity(NewServerActivity.class)
					.setup().get();
			type(activity, R.id.name, c[0]);
			type(activity, R.id.uri, c[1]);
			((CheckBox) activity.findViewById(R.id.anonymous)).setChecked(true);
			// Anonymous is ticked so validation passes and submit reaches the server check.
			activity.findViewById(R.id.submit).performClick();
			AlertDialog dialog = (AlertDialog) awaitDialog();
			ShadowAlertDialog shadow = shadowOf(dialog);
			assertTrue(shadow.getMessage().toString(), shadow.getMessage().toString().contains(c[2]));
			assertEquals(activity.getString(R.string.error), shadow.getTitle().toString());
			// The screen stays open after an error so the user can fix the fields, and neither
			// case adds a row.
			assertFalse(activity.isFinishing());
			dialog.dismiss();
		}
		assertEquals(1, TracServer.getCursor(database()).getCount());
	}

	@Test
	public void editServerShowsSavedFieldsAndUpdatesTheRow() {
		// Public is saved and chosen, so renaming it must also move the chosen-server preference.
		Stub.choose("Public", Stub.url() + "/rpc", null, null);
		Intent intent = new Intent().putExtra(ServerEditActivity.EXTRA_SERVERNAME, "Public");
		ServerEditActivity activity = Robolectric.buildActivity(ServerEditActivity.class, intent)
				.setup().get();
		assertEquals("Public", ((EditText) activity.findViewById(R.id.name)).getText().toString());
		assertEquals(Stub.url() + "/rpc",
				((EditText) activity.findViewById(R.id.uri)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.anonymous)).isChecked());
		assertFalse(activity.findViewById(R.id.username).isEnabled());

		type(activity, R.id.name, "Team");
		// The URI becomes the base address, so saving probes again and stores the /login/rpc URL,
		// as for a new server.
		type(activity, R.id.uri, Stub.url());
		((CheckBox) activity.findViewById(R.id.anonymous)).setChecked(false);
		type(activity, R.id.username, "admin");
		type(activity, R.id.password, "secret");
		activity.findViewById(R.id.submit).performClick();
		await(activity::isFinishing);
		// Renaming replaces the row rather than adding one: the old name is gone and only one
		// server remains.
		assertNull(TracServer.getServer(database(), "Public"));
		TracServer saved = TracServer.getServer(database(), "Team");
		assertEquals(Stub.url() + "/login/rpc", saved.url);
		assertEquals("admin", saved.username);
		assertEquals(1, TracServer.getCursor(database()).getCount());
		assertEquals("Team", chosen());
		// The ticket list must open with the renamed server chosen.
		Robolectric.buildActivity(TicketListActivity.class).setup();
	}

	@Test
	public void deleteServerFromContextMenuClearsTheChoice() {
		new TracServer(database(), "Other", "http://other.example.org/rpc", null, null).save();
		Stub.choose("Work", "http://work.example.org/rpc", null, null);
		ServerSelectActivity activity = openServerList();
		ListView list = activity.getListView();
		// Kept to check that the list closes its old cursor after reloading.
		Cursor before = ((CursorAdapter) activity.getListAdapter()).getCursor();
		// Work is the second child here, after Other; a long click opens its context menu as a
		// dialog whose second item is delete.
		list.getChildAt(1).performLongClick();
		AlertDialog menu = (AlertDialog) awaitDialog();
		assertEquals(activity.getString(R.string.delete), menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		await(() -> list.getCount() == 1);
		assertEquals("Other", row(activity, 0, android.R.id.text1));
		assertTrue(before.isClosed());
		// Deleting the chosen server also clears the stored choice.
		assertEquals("", chosen());
	}
}

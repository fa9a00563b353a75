/*
 * Drives the ticket screens against the Python Trac server: each test first chooses it as the
 * logged-in server and uses an RPC client to set up tickets and read back what the screens saved.
 * Screens load in the background, so checks wait with Stub.await or, where timing matters, run a
 * paused executor and the main looper by hand. Navigation is checked through the intents each
 * screen starts, which carry the ticket id in EXTRA_TICKET_ID.
 */
package net.cyvevan.tracoid.tickets;

import static net.cyvevan.tracoid.Stub.await;
import static net.cyvevan.tracoid.Stub.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyvevan.tracoid.R;
import net.cyvevan.tracoid.Stub;
import net.cyvevan.tracoid.client.ITracRpcClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TicketScreensTest {
	private ITracRpcClient client;

	@Before
	public void chooseStubServer() {
		// Stores the full login RPC URL with admin credentials as the chosen server that every
		// screen here reads; client is a separate connection for setup and checks.
		Stub.choose("Trac", Stub.url() + "/login/rpc", "admin", "secret");
		client = Stub.client();
	}

	/**
	 * Takes name and value pairs in turn, e.g. create("summary", "x", "type", "task") sets two
	 * attributes; an odd count fails on the last name.
	 */
	private Ticket create(String... pairs) throws Exception {
		Map<String, String> attributes = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			attributes.put(pairs[i], pairs[i + 1]);
		}
		return client.createTicket(attributes);
	}

	private static <T extends Activity> T open(Class<T> screen, int ticket) {
		Intent intent = new Intent().putExtra(TicketDetailsActivity.EXTRA_TICKET_ID, ticket);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Takes the next started intent, so each call consumes one, and asserts it targets screen;
	 * calls must follow the order the screen started them.
	 */
	private static Intent next(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The texts of all TextViews below root, in layout order. */
	private static List<String> texts(View root) {
		// Walks the tree depth first, so texts come out in child order; EditText counts as a
		// TextView, and views that are neither add nothing.
		List<String> texts = new ArrayList<String>();
		if (root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}

	private static void select(View spinner, String value) {
		Spinner s = (Spinner) spinner;
		// Matches with equals on the adapter item, so only string items can match; with no match
		// the selection stays as it was.
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).equals(value)) {
				s.setSelection(i);
			}
		}
	}

	@Test
	public void ticketListShowsOpenTicketsAndOpensOne() throws Exception {
		Ticket open = create("summary", "Printer on fire", "type", "task");
		Ticket closed = create("summary", "Old news");
		client.updateTicket(closed, "", "resolve",
				Map.<String, Object>of("action_resolve_resolve_resolution", "fixed"));
		TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class)
				.setup().get();
		ListView list = activity.getListView();
		await(() -> list.getCount() > 0);
		ListAdapter adapter = list.getAdapter();
		// Finds the open ticket's row by id, since the order is not asserted, and checks along the
		// way that the resolved ticket is not listed.
		int position = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			int id = ((Ticket) adapter.getItem(i)).getId();
			assertTrue(id != closed.getId());
			if (id == open.getId()) {
				position = i;
			}
		}
		List<String> row = texts(adapter.getView(position, null, list));
		assertEquals("#" + open.getId() + " Printer on fire", row.get(0));
		// The second line starts with status and type, followed by a time left unchecked.
		assertTrue(row.get(1), row.get(1).startsWith("new task, opened "));

		shadowOf(list).performItemClick(position);
		assertEquals(open.getId(), next(activity, TicketViewActivity.class)
				.getIntExtra(TicketDetailsActivity.EXTRA_TICKET_ID, 0));
		shadowOf(activity).clickMenuItem(R.id.menu_new_ticket);
		next(activity, NewTicketActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_server_select);
		next(activity, net.cyvevan.tracoid.ServerSelectActivity.class);
	}

	@Test
	public void ticketViewShowsFieldsAndChangeLog() throws Exception {
		Ticket ticket = create("summary", "Crash on start", "description", "<p>It <b>breaks</b></p>");
		client.updateTicket(client.getTicket(ticket.getId()), "Looking into it", "reassign",
				Map.<String, Object>of("action_reassign_reassign_owner", "bob"));
		TicketViewActivity activity = open(TicketViewActivity.class, ticket.getId());
		// The title turns into the summary once the load finishes, which marks the screen as
		// ready.
		await(() -> "Crash on start".equals(activity.getTitle().toString()));

		// The description is stored as HTML and must show as plain text.
		assertEquals("It breaks", ((TextView) activity.findViewById(R.id.ticket_description))
				.getText().toString().trim());
		List<String> attributes = texts(activity.findViewById(R.id.attributes_col_left));
		attributes.addAll(texts(activity.findViewById(R.id.attributes_col_right)));
		assertTrue(attributes.toString(), attributes.contains("Owner: ")
				&& attributes.contains("bob") && attributes.contains("Created: "));
		assertFalse(attributes.contains("Resolution: "));
		assertFalse(attributes.contains("Summary: "));
		ViewGroup comments = (ViewGroup) activity.findViewById(R.id.comments);
		// One entry, the reassign: author first, then each changed field as label and old → new,
		// then the comment.
		assertEquals(1, comments.getChildCount());
		List<String> entry = texts(comments.getChildAt(0));
		assertEquals("admin", entry.get(0));
		assertTrue(entry.toString(), entry.containsAll(List.of(
				"Owner: ", "bob", "Status: ", "new → assigned", "Looking into it")));

		shadowOf(activity).clickMenuItem(R.id.menu_edit);
		assertEquals(ticket.getId(), next(activity, TicketEditActivity.class)
				.getIntExtra(TicketDetailsActivity.EXTRA_TICKET_ID, 0));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		next(activity, TicketListActivity.class);
	}

	@Test
	public void editTicketResolvesOrReassignsAndShowsTheChange() throws Exception {
		Ticket ticket = create("summary", "Edit me");
		ActivityController<TicketEditActivity> screen = Robolectric.buildActivity(
				TicketEditActivity.class, new Intent().putExtra(
						TicketDetailsActivity.EXTRA_TICKET_ID, ticket.getId())).setup();
		// Waits for the loaded title before typing, so the comment survives recreate() only if the
		// screen keeps it in its saved state.
		await(() -> screen.get().getTitle().toString().equals("Edit ticket #" + ticket.getId()));
		((EditText) screen.get().findViewById(R.id.comment)).setText("Not our bug");
		// recreate() simulates a configuration change; the new instance must restore the typed
		// comment and fill the form again.
		TicketEditActivity activity = screen.recreate().get();
		await(() -> activity.getTitle().toString().equals("Edit ticket #" + ticket.getId()));
		assertEquals("Not our bug",
				((EditText) activity.findViewById(R.id.comment)).getText().toString());
		ViewGroup form = (ViewGroup) activity.findViewById(R.id.attributes);
		assertEquals("Edit me", ((EditText) form.findViewWithTag("summary")).getText().toString());
		// The form's parent alternates headers and sections; the loop clicks each of the first
		// three headers twice to check it collapses and then expands the section after it.
		ViewGroup sections = (ViewGroup) form.getParent();
		for (int header = 0; header < 6; header += 2) {
			sections.getChildAt(header).performClick();
			assertEquals(View.GONE, sections.getChildAt(header + 1).getVisibility());
			sections.getChildAt(header).performClick();
			assertEquals(View.VISIBLE, sections.getChildAt(header + 1).getVisibility());
		}

		View actions = activity.findViewById(R.id.actions);
		// Picks the resolve action and sets its resolution input, found by the same tag as the
		// field name the update sends.
		actions.findViewWithTag("resolve").performClick();
		select(actions.findViewWithTag("action_resolve_resolve_resolution"), "wontfix");
		activity.findViewById(R.id.submit).performClick();
		await(activity::isFinishing);
		assertEquals(activity.getString(R.string.toast_ticket_updated),
				ShadowToast.getTextOfLatestToast());
		next(activity, TicketViewActivity.class);
		TicketViewActivity view = open(TicketViewActivity.class, ticket.getId());
		// A fresh view loads again, so it waits for the single change entry.
		await(() -> ((ViewGroup) view.findViewById(R.id.comments)).getChildCount() == 1);
		assertTrue(texts(view.findViewById(R.id.comments)).containsAll(
				List.of("Resolution: ", "wontfix", "Not our bug")));

		Ticket other = create("summary", "Give it away");
		TicketEditActivity reassign = open(TicketEditActivity.class, other.getId());
		View inputs = reassign.findViewById(R.id.actions);
		// open() does not wait, so the actions are awaited before clicking.
		await(() -> inputs.findViewWithTag("reassign") != null);
		inputs.findViewWithTag("reassign").performClick();
		((EditText) inputs.findViewWithTag("action_reassign_reassign_owner")).setText("carol");
		shadowOf(reassign).clickMenuItem(R.id.menu_submit);
		await(reassign::isFinishing);
		Ticket saved = client.getTicket(other.getId());
		// Reassigning sets the owner and moves the status to assigned, as read back from the
		// server.
		assertEquals("carol", saved.getAttribute("owner"));
		assertEquals("assigned", saved.getAttribute("status"));
	}

	@Test
	public void newTicketRefusesEmptySummaryAndCreatesTicket() throws Exception {
		NewTicketActivity activity = Robolectric.buildActivity(NewTicketActivity.class)
				.setup().get();
		// The form's children alternate labels and inputs, so positions 0, 2 and 4 hold the first
		// three labels.
		ViewGroup form = (ViewGroup) activity.findViewById(R.id.attibutes);
		await(() -> form.getChildCount() > 0);
		assertEquals(List.of("Summary:", "Type:", "Description:"), List.of(
				texts(form.getChildAt(0)).get(0), texts(form.getChildAt(2)).get(0),
				texts(form.getChildAt(4)).get(0)));

		// With no summary, submit shows a Missing value dialog and the screen stays open.
		activity.findViewById(R.id.submit).performClick();
		ShadowAlertDialog dialog = shadowOf((AlertDialog) awaitDialog());
		assertEquals("Missing value", dialog.getTitle().toString());
		assertEquals("Summary is required", dialog.getMessage().toString());
		assertFalse(activity.isFinishing());

		((EditText) form.findViewWithTag("summary")).setText("Brand new ✓");
		select(form.findViewWithTag("type"), "enhancement");
		shadowOf(activity).clickMenuItem(R.id.menu_submit);
		await(activity::isFinishing);
		int id = next(activity, TicketViewActivity.class)
				.getIntExtra(TicketDetailsActivity.EXTRA_TICKET_ID, 0);
		Ticket created = client.getTicket(id);
		assertEquals("Brand new ✓", created.getAttribute("summary"));
		assertEquals("enhancement", created.getAttribute("type"));
		// The reporter comes from the logged-in user, since the form never sets it.
		assertEquals("admin", created.getAttribute("reporter"));
	}

	@Test
	public void loadsInterruptedByTheLifecycleOrWithNoTicketDoNotCrash() throws Exception {
		// From here on, AsyncTask work runs only on background.runAll(), so the test decides
		// whether a load finishes before or after a lifecycle step.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		create("summary", "Still there");
		ActivityController<TicketListActivity> list =
				Robolectric.buildActivity(TicketListActivity.class).setup();
		// The load finishes, but its result is posted only when the main looper idles, which
		// happens after the list is stopped.
		background.runAll();
		list.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		// After the list comes back and queued work runs, it must still hold rows.
		list.restart().resume();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.get().getListView().getCount() > 0);

		Intent intent = new Intent().putExtra(TicketDetailsActivity.EXTRA_TICKET_ID,
				create("summary", "Turned").getId());
		// Recreated before any queued load has run; once the work runs, the new instance must
		// still show the summary.
		TicketEditActivity turned = Robolectric.buildActivity(TicketEditActivity.class, intent)
				.setup().recreate().get();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Turned", ((EditText) turned.findViewById(R.id.attributes)
				.findViewWithTag("summary")).getText().toString());

		// Without a ticket id extra, both screens must finish loading without a crash and leave
		// the latest dialog not showing.
		for (Class<? extends Activity> screen
				: List.of(TicketViewActivity.class, TicketEditActivity.class)) {
			Robolectric.buildActivity(screen).setup();
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void serverErrorsShowTheErrorDialog() throws Exception {
		Ticket ticket = create("summary", "Raced");
		TicketEditActivity activity = open(TicketEditActivity.class, ticket.getId());
		// Waits until the form holds the ticket as loaded; the client then updates it first, so
		// the screen's submit conflicts and the server's message is shown as is.
		await(() -> activity.findViewById(R.id.actions).findViewWithTag("leave") != null);
		client.updateTicket(client.getTicket(ticket.getId()), "Me first", "leave", null);
		activity.findViewById(R.id.submit).performClick();
		AlertDialog raced = (AlertDialog) awaitDialog();
		assertEquals("Ticket has been updated since last get().",
				shadowOf(raced).getMessage().toString());
		assertFalse(activity.isFinishing());
		raced.dismiss();

		for (Class<? extends Activity> screen
				: List.of(TicketViewActivity.class, TicketEditActivity.class)) {
			// A ticket id the server does not know makes both screens show the server's error.
			open(screen, 4242);
			AlertDialog missing = (AlertDialog) awaitDialog();
			assertEquals("Ticket 4242 does not exist.", shadowOf(missing).getMessage().toString());
			missing.dismiss();
		}

		// An extra HTTP server on a free port answers every path with status 200 and a body that
		// is not JSON.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", exchange -> {
			byte[] body = "not json".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		bad.start();
		// Each case chooses a server named by its URL and expects the list's error message to
		// start with the given text: a 404 from a wrong path, and a parse failure for the bad
		// body.
		String[][] cases = {
			{ Stub.url() + "/nothing", "Unexpected response code from server: 404 Not Found" },
			{ "http://127.0.0.1:" + bad.getAddress().getPort() + "/rpc",
				"Failed to parse JSON RPC response: " },
		};
		try {
			for (String[] c : cases) {
				Stub.choose(c[0], c[0], null, null);
				Robolectric.buildActivity(TicketListActivity.class).setup();
				AlertDialog dialog = (AlertDialog) awaitDialog();
				String message = shadowOf(dialog).getMessage().toString();
				assertTrue(message, message.startsWith(c[1]));
				dialog.dismiss();
			}
		} finally {
			// Stops the extra server even when an assertion fails.
			bad.stop(0);
		}
	}
}

/*
 * Rules behind the app's models and forms, run under Robolectric: URI validation, RPC version
 * order, server rows in the app database, attribute sort order and how ticket history is grouped.
 * The last test talks to the Python Trac server started by Stub, so it needs python3 and the stubs
 * folder.
 */
package net.cyvevan.tracoid;

import static net.cyvevan.tracoid.Stub.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.SQLException;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.cyvevan.tracoid.client.ITracRpcClient;
import net.cyvevan.tracoid.client.ITracRpcClient.TracRpcVersion;
import net.cyvevan.tracoid.forms.HttpUriValidator;
import net.cyvevan.tracoid.tickets.Ticket;
import net.cyvevan.tracoid.tickets.TicketAttribute;
import net.cyvevan.tracoid.tickets.TicketChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void httpUriValidatorWantsHttpOrHttpsWithAHost() {
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		HttpUriValidator validator = new HttpUriValidator(field);
		// Each case pairs an input with the expected error text, null meaning valid; the empty
		// field hits the base non-empty rule first, and the uppercase scheme case shows the scheme
		// check is case sensitive.
		String[][] cases = {
			{ "", "This field is required" },
			{ "trac.example.org/dev", "Enter an http or https URI with a host" },
			{ "http:///dev", "Enter an http or https URI with a host" },
			{ "HTTPS://trac.example.org", "Enter an http or https URI with a host" },
			{ "https://trac.example.org/dev", null },
		};
		for (String[] c : cases) {
			field.setText(c[0]);
			validator.validate();
			// The input is the assertion message so a failing case names itself; isValid() must
			// agree with the error left on the field.
			assertEquals(c[0], c[1], field.getError() == null ? null : field.getError().toString());
			assertEquals(c[0], c[1] == null, validator.isValid());
		}
	}

	@Test
	public void rpcVersionsCompareByEpochThenMajorThenMinor() {
		// The toString assertion shows MIN_API_VER is 1.1.2; the cases show epoch outranks major
		// and major outranks minor, e.g. 0.9.9 is older and 1.2.0 newer.
		TracRpcVersion min = TracoidApplication.MIN_API_VER;
		assertEquals(0, new TracRpcVersion(1, 1, 2).compareTo(min));
		assertEquals(-1, new TracRpcVersion(0, 9, 9).compareTo(min));
		assertEquals(1, new TracRpcVersion(1, 2, 0).compareTo(min));
		assertEquals(-1, new TracRpcVersion(1, 1, 1).compareTo(min));
		assertEquals(1, min.compareTo(new TracRpcVersion(0, 2, 0)));
		assertEquals("1.1.2", min.toString());
		assertEquals("n.1.2", new TracRpcVersion(2, 1, 2).toString());
	}

	@Test
	public void tracServerSavesUpdatesDeletesAndRefusesDuplicateNames() {
		TracServer server = new TracServer(database(), "Work", "http://a/rpc", "me", "pw");
		assertTrue(server.save());
		server.url = "http://b/rpc";
		assertTrue(server.save());
		assertEquals("http://b/rpc", TracServer.getServer(database(), "Work").url);
		try {
			// A second server with an existing name makes save() throw SQLException rather than
			// return false.
			new TracServer(database(), "Work", "http://c/rpc", null, null).save();
			fail("duplicate name saved");
		} catch (SQLException expected) {
		}
		assertTrue(server.delete());
		assertNull(TracServer.getServer(database(), "Work"));
		// After a delete the row is gone, so both delete() and save() on the same object report
		// false.
		assertFalse(server.delete());
		assertFalse(server.save());
	}

	@Test
	public void attributeComparatorPutsListedNamesFirstThenSortsByLabel() {
		TreeSet<TicketAttribute> sorted = new TreeSet<TicketAttribute>(
				new TicketAttribute.Comparator(new String[] { "summary", "type" }));
		String[] names = { "cc", "type", "keywords", "summary", "component" };
		for (String name : names) {
			// Labels are the uppercase names, so after the listed names in their given order the
			// rest sort by label: cc, component, keywords.
			sorted.add(new TicketAttribute(name, name.toUpperCase()));
		}
		List<String> order = new ArrayList<String>();
		for (TicketAttribute attribute : sorted) {
			order.add(attribute.name);
		}
		assertEquals(List.of("summary", "type", "cc", "component", "keywords"), order);
	}

	@Test
	public void changeLogGroupsRowsOfOneTimeIntoOneEntry() throws Exception {
		ITracRpcClient client = Stub.client();
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("summary", "Logged");
		Ticket ticket = client.createTicket(attributes);
		client.updateTicket(ticket, "First look", "reassign",
				Map.<String, Object>of("action_reassign_reassign_owner", "bob"));
		// Changes are grouped by their time; waiting over a second keeps the second update from
		// sharing the first one's time.
		Thread.sleep(1100);
		client.updateTicket(client.getTicket(ticket.getId()), "", "accept", null);

		List<TicketChange> log = client.getTicketChanges(ticket.getId());
		assertEquals(2, log.size());
		assertEquals("First look", log.get(0).getComment());
		// The reassign wrote owner and status at one time, which come back as one entry holding
		// both keys in this order.
		assertEquals(List.of("owner", "status"), new ArrayList<String>(log.get(0).changes.keySet()));
		assertEquals("assigned", log.get(0).changes.get("status").second);
		assertEquals("", log.get(1).getComment());
		assertEquals("accepted", log.get(1).changes.get("status").second);
		assertTrue(log.get(0).date.before(log.get(1).date));
	}
}

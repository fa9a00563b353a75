/*
 * Serves canned Trac RPC data from memory for offline testing, with one shared client per profile
 * name. The constructor seeds tickets for one profile and leaves every other profile empty. Reads
 * return the in-memory tickets, and attribute definitions depend on the profile name. createTicket
 * and updateTicket change ticket state in memory, so changes last as long as the cached instance
 * does.
 */
package net.cyvevan.tracoid.client;

import android.annotation.SuppressLint;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyvevan.tracoid.tickets.Ticket;
import net.cyvevan.tracoid.tickets.TicketAction;
import net.cyvevan.tracoid.tickets.TicketAttribute;
import net.cyvevan.tracoid.tickets.TicketChange;

@SuppressLint("UseSparseArrays")
public class TracStubClient implements ITracRpcClient {
	/** Map of stub instances by profile name */
	private static HashMap<String, TracStubClient> instances = new HashMap<String, TracStubClient>();

	/** Profile name, selects which stub data is served */
	private String name;

	/**
	 * Tickets keyed by their id; createTicket derives new ids from these keys.
	 */
	private HashMap<Integer, Ticket> tickets;

	/**
	 * Get a stub instance
	 * @param name Profile name, used to select which stub data to serve
	 * @return A stub client instance
	 */
	public static synchronized TracStubClient getInstance(String name) {
		// The first call for a name builds and caches the instance, and later calls with the same
		// name get that same object and its accumulated tickets.
		if (!instances.containsKey(name))
			instances.put(name, new TracStubClient(name));
		return instances.get(name);
	}

	private TracStubClient(String name) {
		this.name = name;
		tickets = new HashMap<Integer, Ticket>();

		// Only this profile gets seeded tickets; any other name starts with an empty map.
		if (name.equals("Robin")) {
			// Ticket 1
			Date ticket1_time = new Date();
			ticket1_time.setTime(1363024099236L);
			Date ticket1_changetime = new Date();
			ticket1_changetime.setTime(1363033962362L);
			HashMap<String, String> ticket1_attribs = new HashMap<String, String>();
			// The attribute map starts empty and is filled through setAttribute below.
			Ticket ticket1 = new Ticket(1, ticket1_time, ticket1_changetime,
					ticket1_attribs);
			ticket1.setAttribute("status", "new");
			ticket1.setAttribute("summary", "Test 1");
			ticket1.setAttribute("reporter", "robin");
			ticket1.setAttribute("owner", "nobody");
			ticket1.setAttribute("type", "support");
			ticket1.setAttribute("priority", "normal");
			ticket1.setAttribute("milestone", "");
			ticket1.setAttribute("component", "component1");
			ticket1.setAttribute("version", "");
			ticket1.setAttribute("resolution", "");
			ticket1.setAttribute("cc", "");
			ticket1.setAttribute("keywords", "");
			ticket1.setAttribute("description", "it doesn't work");

			// Ticket 2 -- long HTML description
			Date ticket2_time = new Date();
			ticket2_time.setTime(1363284059241L);
			Date ticket2_changetime = new Date();
			ticket2_changetime.setTime(1363285890646L);
			HashMap<String, String> ticket2_attribs = new HashMap<String, String>();
			Ticket ticket2 = new Ticket(2, ticket2_time, ticket2_changetime,
					ticket2_attribs);
			ticket2.setAttribute("status", "closed");
			ticket2.setAttribute("summary", "Test 2");
			ticket2.setAttribute("reporter", "robin");
			ticket2.setAttribute("owner", "nobody");
			ticket2.setAttribute("type", "support");
			ticket2.setAttribute("priority", "high");
			ticket2.setAttribute("milestone", "milestone1");
			ticket2.setAttribute("component", "component2");
			ticket2.setAttribute("version", "");
			ticket2.setAttribute("resolution", "completed");
			ticket2.setAttribute("cc", "");
			ticket2.setAttribute("keywords", "");
			ticket2.setAttribute("description",
					"<p>Lorem ipsum dolor sit amet, consectetur " +
					"adipiscing elit. Pellentesque lacinia  rhoncus orci, " +
					"et sagittis erat rhoncus quis. Vivamus  sit amet " +
					"purus sit amet arcu mattis luctus vitae non  lectus. " +
					"Curabitur tristique malesuada lacus, lobortis  placerat " +
					"nisi volutpat ac. Phasellus quam purus,  vulputate " +
					"eu ornare eu, pretium in lorem. Sed sed  tortor ipsum. " +
					"Phasellus justo risus, imperdiet sit  amet dignissim " +
					"in, cursus sit amet turpis. Aenean  semper commodo " +
					"vehicula.</p><p> Cras ac quam et orci gravida " +
					"pulvinar. Aliquam molestie tempus vulputate. Quisque " +
					"dignissim mollis eleifend. Vivamus aliquet pulvinar " +
					"consequat. Quisque commodo tellus mauris, in lobortis " +
					"urna. Mauris nec sem in lacus pretium blandit eget " +
					"vitae massa. Nulla cursus interdum mi, et imperdiet " +
					"libero aliquam sit amet. Proin tincidunt mattis " +
					"blandit. Nam eget mauris libero. Nunc mi augue, " +
					"malesuada a malesuada quis, rhoncus vel elit. " +
					"Suspendisse potenti. Maecenas fringilla nisl a arcu " +
					"rutrum cursus. Ut eget pretium lorem. Aenean in laoreet " +
					"justo. Vivamus ultricies auctor condimentum. Ut eu odio " +
					"consectetur lacus mollis pretium quis ut turpis." +
					"In et vehicula elit. Nulla fringilla adipiscing " +
					"augue luctus tristique. Quisque hendrerit venenatis " +
					"ante ut fringilla. Aliquam tincidunt bibendum urna " +
					"volutpat suscipit. Aliquam est orci, facilisis et ornare " +
					"vitae, pellentesque vitae elit. Curabitur facilisis " +
					"tincidunt nisl ac vehicula. Nunc pretium tortor ac " +
					"lorem dapibus a ullamcorper ligula tincidunt. Ut eget " +
					"sapien at justo faucibus ornare. Suspendisse vitae " +
					"risus purus.</p>");
			// Keys match the ids passed to the Ticket constructors, so getTicket(1) and
			// getTicket(2) find them.
			tickets.put(1, ticket1);
			tickets.put(2, ticket2);
		}
	}

	@Override
	public TracRpcVersion getApiVersion() {
		return new TracRpcVersion(1, 1, 2);
	}

	@Override
	public Ticket getTicket(int id) {
		// The id must be a stored key, because the lookup result is used without a null check.
		Ticket ticket = tickets.get(id);
		// This writes the current time in milliseconds into the stored ticket itself, so every
		// fetch overwrites the previous value.
		ticket.setAttribute("_ts", String.valueOf(System.currentTimeMillis()));
		return ticket;
	}

	@Override
	public List<Ticket> queryTickets(String query) {
		// The query is ignored: every stored ticket is returned in a new list, in the map's
		// iteration order.
		return new ArrayList<Ticket>(tickets.values());
	}

	@Override
	public Map<String, TicketAttribute> getTicketAttributes() {
		// A new map is built on each call, so callers may change it without affecting later calls.
		HashMap<String, TicketAttribute> atts =
			new HashMap<String, TicketAttribute>();

		// These nine attributes are shared by every profile; the branches below add type,
		// resolution and priority, plus more for the first profile.
		atts.put("summary", new TicketAttribute("summary", "Summary"));
		atts.put("reporter", new TicketAttribute("reporter", "Reporter"));
		atts.put("owner", new TicketAttribute("owner", "Owner"));
		atts.put("description", new TicketAttribute("description",
				"Description", TicketAttribute.AttributeType.TEXTAREA));
		atts.put("status", new TicketAttribute("status", "Status",
				TicketAttribute.AttributeType.RADIO, new String[] { "accepted", "assigned",
				"closed", "new", "reopened" }, null, true));
		atts.put("keywords", new TicketAttribute("keywords", "Keywords"));
		atts.put("cc", new TicketAttribute("cc", "Cc"));
		atts.put("time", new TicketAttribute("time", "Created"));
		atts.put("changetime", new TicketAttribute("changetime", "Modified"));

		// Any name other than the two checked here gets only the shared set.
		if (name.equals("Trac")) {
			atts.put("type", new TicketAttribute("type", "Type",
					TicketAttribute.AttributeType.SELECT, new String[] {
					"defect", "enhancement", "task" }));
			atts.put("milestone", new TicketAttribute("milestone", "Milestone",
					TicketAttribute.AttributeType.SELECT, new String[] {
					"milestone1", "milestone2", "milestone3", "milestone4" },
					null, true));
			atts.put("component", new TicketAttribute("component", "Component",
					TicketAttribute.AttributeType.SELECT, new String[] {
					"component1", "component2" }, null));
			atts.put("version", new TicketAttribute("version", "Version",
					TicketAttribute.AttributeType.SELECT, new String[] { "1.0", "2.0" }, null,
					true));
			atts.put("resolution",
					new TicketAttribute("resolution", "Resolution",
							TicketAttribute.AttributeType.RADIO, new String[] { "fixed",
							"invalid", "wontfix", "duplicate", "worksforme" },
							"fixed", true));
			atts.put("priority",
					new TicketAttribute("priority", "Priority",
							TicketAttribute.AttributeType.SELECT, new String[] { "blocker",
							"critical", "major", "minor", "trivial" }, "major")
					);
		}
		else if (name.equals("Robin")) {
			atts.put("type", new TicketAttribute("type", "Type",
					TicketAttribute.AttributeType.SELECT, new String[] { "support", "project" }));
			atts.put("resolution",
					new TicketAttribute("resolution", "Resolutiion",
							TicketAttribute.AttributeType.RADIO, new String[] { "completed",
							"cancelled" }));
			atts.put("priority",
					new TicketAttribute("priority", "Priority",
							TicketAttribute.AttributeType.SELECT, new String[] { "high",
							"normal" }, "normal")
					);
		}

		return atts;
	}

	@Override
	public List<TicketChange> getTicketChanges(int id) {
		ArrayList<TicketChange> changelog = new ArrayList<TicketChange>();
		// Only ticket 2 has history: first a comment with no field changes (null map), then a
		// change closing it whose timestamp equals that ticket's changetime. Any other id gives an
		// empty list.
		if (id == 2) {
			changelog.add(new TicketChange("robin", new Date(1363284329453L),
					null, "what?"));
			HashMap<String, Pair<String, String>> changes =
				new HashMap<String, Pair<String, String>>();
			changes.put("status", Pair.create("new", "closed"));
			changes.put("resolution", Pair.create("", "completed"));
			changelog.add(new TicketChange("robin", new Date(1363285890646L),
					changes, "closing"));
		}
		return changelog;
	}

	@Override
	public Ticket createTicket(Map<String, String> attributes) {
		// The next id is one more than the largest key. With ids {1, 2} the new ticket gets 3, and
		// with no tickets it gets 1.
		List<Integer> ticket_ids = new ArrayList<Integer>(tickets.keySet());
		Integer id;
		if (ticket_ids.size() == 0) {
			id = 1;
		}
		else {
			id = Collections.max(ticket_ids);
			id += 1;
		}
		// This writes into the caller's map, so the passed map must be mutable, and any status the
		// caller supplied is replaced.
		attributes.put("status", "new");
		Date time = new Date();
		// The clone gives changetime its own Date with the same value, so changing one Date later
		// leaves the other alone.
		Date changetime = (Date) time.clone();
		Ticket ticket = new Ticket(id, time, changetime, attributes);
		tickets.put(id, ticket);
		return ticket;
	}

	@Override
	public List<TicketAction> getTicketActions(int id) {
		// The list is the same for every id. The input field names match the keys updateTicket
		// reads from action_inputs.
		ArrayList<TicketAction> actions = new ArrayList<TicketAction>();
		actions.add(new TicketAction("leave", "leave"));
		actions.add(new TicketAction("resolve", "resolve",
				"The resolution will be set. Next status will be 'closed'.",
				Arrays.asList(new TicketAction.InputField[] {
				new TicketAction.InputField("action_resolve_resolve_resolution", "fixed",
				new String[] { "fixed", "invalid", "wontfix", "duplicate" })
				})));
		actions.add(new TicketAction("reassign", "reassign",
				"the owner will be changed from somebody. Next status will be " +
				"'assigned'.", Arrays.asList(new TicketAction.InputField[] {
				new TicketAction.InputField("action_reassign_reassign_owner", "robin", null)
				})));
		actions.add(new TicketAction("accept", "accept",
				"The owner will be changed from somebody to robin. Next " +
				"status will be 'accepted'."));
		return actions;
	}

	@Override
	public Ticket updateTicket(Ticket ticket, String comment, String action,
			Map<String, Object> action_inputs) {
		// Only resolve, reassign and accept change the ticket. Any other action, including leave,
		// returns the ticket as passed, and the comment is never used.
		if (action.equals("resolve")) {
			ticket.setAttribute("status", "closed");
			// The value comes from the resolve action's input field. If the key is absent, the
			// map's get result is stored as the resolution.
			String resolution = (String)action_inputs.get(
					"action_resolve_resolve_resolution");
			ticket.setAttribute("resolution", resolution);
		}
		else if (action.equals("reassign")) {
			ticket.setAttribute("status", "assigned");
			// The new owner comes from the reassign action's input field and replaces the current
			// owner along with the status change.
			String owner = (String)action_inputs.get(
					"action_reassign_reassign_owner");
			ticket.setAttribute("owner", owner);
		}
		else if (action.equals("accept")) {
			ticket.setAttribute("status", "accepted");
			ticket.setAttribute("owner", "robin");
		}
		return ticket;
	}

}

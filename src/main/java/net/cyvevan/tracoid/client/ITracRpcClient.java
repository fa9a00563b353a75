/*
 * Declares the ticket operations a Trac RPC client offers: fetching, querying, creating and
 * updating tickets, plus their attributes, actions and change history. Each method reports failure
 * as a TracoidException. TracRpcVersion holds an API version as an epoch, a major and a minor
 * number, and orders versions by epoch first, then major, then minor.
 */
package net.cyvevan.tracoid.client;

import java.util.List;
import java.util.Map;

import net.cyvevan.tracoid.TracoidException;
import net.cyvevan.tracoid.tickets.Ticket;
import net.cyvevan.tracoid.tickets.TicketAction;
import net.cyvevan.tracoid.tickets.TicketAttribute;
import net.cyvevan.tracoid.tickets.TicketChange;

public interface ITracRpcClient {

	@SuppressWarnings("javadoc")
	public static class TracRpcVersion
	implements Comparable<TracRpcVersion> {

		public enum TracRpcVersionEpoch {
			TRAC_0_10,
			TRAC_0_11
		}
		public final TracRpcVersionEpoch epoch;
		public final int major;
		public final int minor;

		public TracRpcVersion(TracRpcVersionEpoch epoch, int major,
				int minor) {
			this.epoch = epoch;
			this.major = major;
			this.minor = minor;
		}

		/**
		 * Maps an integer epoch: 0 to TRAC_0_10, 1 to TRAC_0_11, and any other value to a null
		 * epoch.
		 */
		public TracRpcVersion(int epoch, int major, int minor) {
			switch (epoch) {
			case 0:
				this.epoch = TracRpcVersionEpoch.TRAC_0_10;
				break;
			case 1:
				this.epoch = TracRpcVersionEpoch.TRAC_0_11;
				break;
			default:
				this.epoch = null;
			}
			this.major = major;
			this.minor = minor;
		}

		@Override
		public int compareTo(TracRpcVersion another) {
			// The epochs decide only when both are known and differ; otherwise major, then minor,
			// decide. Example: 1.0.5 against 0.2.9 returns 1, while n.1.2 against 1.1.3 returns
			// -1.
			if (another.epoch == TracRpcVersionEpoch.TRAC_0_10 &&
					epoch == TracRpcVersionEpoch.TRAC_0_11)
				return 1;
			else if (another.epoch == TracRpcVersionEpoch.TRAC_0_11 &&
					epoch == TracRpcVersionEpoch.TRAC_0_10)
				return -1;
			if(major > another.major)
				return 1;
			if(major < another.major)
				return -1;
			if(minor > another.minor)
				return 1;
			if(minor < another.minor)
				return -1;
			return 0;
		}

		@Override
		public String toString() {
			// A null epoch prints as "n", so new TracRpcVersion(7, 1, 2) gives "n.1.2".
			String s_epoch = "n";
			if (epoch != null) switch(epoch) {
			case TRAC_0_10:
				s_epoch = "0";
				break;
			case TRAC_0_11:
				s_epoch = "1";
				break;
			default:
				s_epoch = "n";
			}
			return String.format("%s.%d.%d", s_epoch, major, minor);
		}
	}


	public Ticket getTicket(int id) throws TracoidException;
	public List<Ticket> queryTickets(String query) throws TracoidException;

	public TracRpcVersion getApiVersion() throws TracoidException;
	public Map<String,TicketAttribute> getTicketAttributes()
			throws TracoidException;
	public List<TicketAction> getTicketActions(int id)
			throws TracoidException;

	public Ticket createTicket(Map<String,String> attributes)
			throws TracoidException;
	public Ticket updateTicket(Ticket ticket, String comment, String action,
			Map<String,Object> action_inputs) throws TracoidException;

	public List<TicketChange> getTicketChanges(int id)
			throws TracoidException;


}

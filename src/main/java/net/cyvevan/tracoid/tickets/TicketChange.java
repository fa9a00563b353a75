/*
 * Records one change to a ticket: who made it, when, a map from field name to a pair of strings,
 * and an optional comment. The convenience constructor starts with an empty, name-sorted TreeMap
 * and no comment.
 */
package net.cyvevan.tracoid.tickets;

import android.util.Pair;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class TicketChange {
	public final String author;
	public final Date date;
	public final Map<String, Pair<String, String>> changes;
	
	private String comment;
	
	public TicketChange(String author, Date date) {
		this(author, date, new TreeMap<String, Pair<String, String>>(), null);
	}
	
	public TicketChange(String author, Date date,
			Map<String, Pair<String, String>> changes, String comment) {
		this.author = author;
		this.changes = changes;
		this.comment = comment;
		this.date =date;
	}
	
	public String getComment() {
		// Callers never receive null.
		return (comment == null) ? "" : comment;
	}
	
	public void setComment(String comment) {
		// Only the first non-null comment is kept; later calls are ignored.
		if (this.comment == null)
			this.comment = comment;
	}
}

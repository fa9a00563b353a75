/*
 * Shows one ticket read-only. Creation and each new intent start a ViewTicketTask, which first
 * runs the inherited load step and then, on the background thread, fetches the ticket's change
 * history into changelog. Once loading succeeds, onPostExecute fills the title, the description, a
 * two-column attribute table and the change list, all from the ticket and ticket_attributes held
 * by TicketDetailsActivity. The options menu gives up navigation and opens TicketEditActivity for
 * the same ticket id.
 */
package net.cyvevan.tracoid.tickets;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.cyvevan.tracoid.R;
import net.cyvevan.tracoid.TracoidException;

public class TicketViewActivity extends TicketDetailsActivity {

	/**
	 * Left out of the attribute table because summary becomes the window title and description
	 * fills its own view.
	 */
	protected static final String[] SKIP_ATTRS = { "summary", "description" };
	
	/**
	 * Written by ViewTicketTask in the background and read in onPostExecute; while it is null, the
	 * comment list stays empty.
	 */
	private List<TicketChange> changelog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_view);

		new ViewTicketTask().execute();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Each new intent reloads everything; the populate methods clear their views first, so
		// repeated runs do not pile up rows.
		new ViewTicketTask().execute();
	}

	private void populateSummary() {
		String summary = (String) ticket.getAttribute("summary");
		// With no summary, the title falls back to the id, so ticket 42 is titled "#42".
		if (!TextUtils.isEmpty(summary))
			setTitle(summary);
		else
			setTitle(String.format("#%d", ticket.getId()));
	}
	
	private void populateDescription() {
		String description = (String) ticket.getAttribute("description");
		// An empty description leaves the view's layout text unchanged; a non-empty one is
		// rendered as HTML.
		if (!TextUtils.isEmpty(description)) {
			TextView txtDescription = (TextView) findViewById(R.id.ticket_description);
			txtDescription.setText(Html.fromHtml(description));
		}
	}
	
	protected void populateAttributeTable() {
		TableLayout attrib_table_l = (TableLayout) findViewById(R.id.attributes_col_left);
		TableLayout attrib_table_r = (TableLayout) findViewById(R.id.attributes_col_right);
		
		// Both columns are cleared before the null check, so a reload with no attribute metadata
		// leaves the table empty.
		attrib_table_l.removeAllViews();
		attrib_table_r.removeAllViews();
		
		if (ticket_attributes == null) return;
		
		// The comparator sets the display order; attributes it ranks as equal collapse into one
		// entry in the TreeSet.
		SortedSet<TicketAttribute> sorted = new TreeSet<TicketAttribute>(
				new TicketAttribute.Comparator());
		sorted.addAll(ticket_attributes.values());
		TableLayout current_table = attrib_table_l;
		for (TicketAttribute attrib : sorted) {
			
			if (Arrays.asList(SKIP_ATTRS).contains(attrib.name)) continue;
			// Only attributes the ticket actually has are shown, so rows follow the ticket and not
			// the full attribute list.
			if (!ticket.hasAttribute(attrib.name))
				continue;
			// TODO Make this work for all closed statuses
			if (attrib.name.equals("resolution")
					&& !((String) ticket.getAttribute("status")).equals("closed"))
				continue;
			
			String attr_value;
			if (attrib.name.equals("time") || attrib.name.equals("changetime")) {
				// Format time and changetime as dates
				long val = ((Date) ticket.getAttribute(attrib.name)).getTime();
				// Today's timestamps show only a time, and older ones only a numeric date, so a
				// ticket changed yesterday shows no time of day.
				if (DateUtils.isToday(val)) {
					// Show a shorter time format for today
					attr_value = DateUtils.formatDateTime(this, val, DateUtils.FORMAT_SHOW_TIME);
				} else {
					attr_value = DateUtils.formatDateTime(this, val, DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_NUMERIC_DATE);
				}
			} else {
				// Any other value
				attr_value = (String) ticket.getAttribute(attrib.name);
			}
			
			TableRow row = new TableRow(this);
			
			TextView label = new TextView(this);
			label.setText(String.format("%s: ", attrib.label));
			label.setTypeface(Typeface.DEFAULT_BOLD);
			label.setGravity(Gravity.RIGHT);
			row.addView(label);
			
			TextView value = new TextView(this);
			value.setText(attr_value);
			row.addView(value);
			
			// The column switches only after a row is added, so skipped attributes do not move it:
			// shown attributes one, two and three go left, right and left.
			current_table.addView(row);
			
			// Even-numbered attributes go into the left column,
			// odd-numbered attributes go into the right
			if (current_table == attrib_table_l)
				current_table = attrib_table_r;
			else
				current_table = attrib_table_l;
		}
	}
	
	protected void populateCommentsList() {
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup root = (ViewGroup) findViewById(R.id.comments);
		
		root.removeAllViews();
		
		// Reading the clock once gives every entry the same reference point for its relative time.
		long now = System.currentTimeMillis();
		
		if (changelog == null) return;
		
		for (TicketChange change: changelog) {
			View comment_view =
					inflater.inflate(R.layout.ticket_comment, null);
			comment_view.setTag(change.hashCode());
			
			TextView author = (TextView) comment_view.findViewById(R.id.author);
			TableLayout changes = (TableLayout) comment_view.findViewById(R.id.changes);
			TextView comment = (TextView) comment_view.findViewById(R.id.comment);
			TextView date = (TextView) comment_view.findViewById(R.id.date);
			
			author.setText(change.author);
			comment.setText(change.getComment());
			// A minimum resolution of 0 lets recent changes read in seconds, not rounded to
			// minutes.
			date.setText(DateUtils.getRelativeTimeSpanString(change.date.getTime(), now, 0L));
			
			if (change.changes != null) {
				for (Map.Entry<String, Pair<String, String>> ch
						: change.changes.entrySet()) {
					
					TableRow row = new TableRow(this);
					
					TextView attrib_label = new TextView(this);
					// When field metadata is missing or unknown, the raw field key is used as the
					// label.
					TicketAttribute attrib = (ticket_attributes != null)
							? ticket_attributes.get(ch.getKey()) : null;
					String label;
					if (attrib != null)
						label = attrib.label;
					else
						label = ch.getKey();
					attrib_label.setText(String.format("%s: ", label));
					attrib_label.setTypeface(Typeface.DEFAULT_BOLD);
					attrib_label.setGravity(Gravity.RIGHT);
					row.addView(attrib_label);
					
					TextView attrib_value = new TextView(this);
					String old_value = ch.getValue().first;
					String new_value = ch.getValue().second;
					String value_text;
					// Description field is usually too long to show
					if (ch.getKey().equals("description")) {
						// Description changes show a fixed "modified" string in place of both
						// values.
						value_text = getString(R.string.modified);
					} else {
						// With no old value, only the new one appears in italics; otherwise the
						// row reads as "old → new", for example "new → closed".
						if (TextUtils.isEmpty(old_value))
							value_text = String.format(Locale.getDefault(),
									"<i>%s</i>", new_value);
						else
							value_text = String.format(Locale.getDefault(),
									"<i>%s</i> &rarr; <i>%s</i>", old_value, new_value);
					}
					attrib_value.setText(Html.fromHtml(value_text));
					row.addView(attrib_value);
					
					changes.addView(row);
				}
			}

			root.addView(comment_view);
		}
			
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_ticket_view, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home navigates up and returns true. The edit case starts the editor and then falls
		// through to return the superclass's result.
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		
		case R.id.menu_edit:
			Intent intent = new Intent(this, TicketEditActivity.class);
			intent.putExtra(EXTRA_TICKET_ID, ticket.getId());
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	class ViewTicketTask extends LoadTicketTask {
		@Override
		protected Void doInBackground(Void... params) {
			super.doInBackground(params);
			// The changelog fetch is skipped if the inherited load set an error or produced no
			// ticket.
			if (error != null || ticket == null)
				return null;
			try {
				changelog = client.getTicketChanges(ticket.getId());
			} catch (TracoidException e) {
				// Recording the error makes onPostExecute skip all population, including the
				// details that did load.
				error = e;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The views are filled only after a load with no error, so a failure leaves the screen
			// as its layout defines it.
			if (error != null || ticket == null)
				return;

			populateSummary();
			populateDescription();
			populateAttributeTable();
			populateCommentsList();
		}
	}

}

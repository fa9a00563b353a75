/*
 * Holds a ticket's id, its creation and change times, and a map of string attributes, and can
 * travel between Android components as a Parcelable. The field names "time" and "changetime" are
 * served from the two Date fields, and all other names come from the map.
 */
package net.cyvevan.tracoid.tickets;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Ticket implements Parcelable {
    private int id;
    private Date time;
    private Date changetime;
    private Map<String, String> attributes;

    public static final Parcelable.Creator<Ticket> CREATOR = new
    	Parcelable.Creator<Ticket>() {
    		public Ticket createFromParcel(Parcel source) {
    			// Reads fields in exactly the order writeToParcel writes them: id, the two times
    			// as milliseconds, the count, the keys, then the values.
    			int id = source.readInt();
    			long time = source.readLong();
    			long changetime = source.readLong();
    			Map<String, String> attributes = new HashMap<String, String>();
    			int size = source.readInt();
    			// Both arrays are sized from the count written just before them, so they match the
    			// written array lengths.
    			String[] keys = new String[size];
    			String[] values = new String[size];
    			source.readStringArray(keys);
    			source.readStringArray(values);
    			for (int i = 0; i < size; ++i) {
    				attributes.put(keys[i], values[i]);
    			}
    			return new Ticket(id, new Date(time), new Date(changetime),
    					attributes);
    		}
    		public Ticket[] newArray(int size) {
    			return new Ticket[size];
    		}
    	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		// Both dates must be non-null here; the no-argument constructor sets both.
		out.writeLong(time.getTime());
		out.writeLong(changetime.getTime());
		int size = attributes.size();
		out.writeInt(size);
		// Keys and values come from the same unchanged map, so they line up index by index.
		out.writeStringArray(attributes.keySet().toArray(new String[size]));
		out.writeStringArray(attributes.values().toArray(new String[size]));
	}
	
	public Ticket() {
		time = new Date();
		// Change time starts equal to creation time but as a separate object.
		changetime = (Date) time.clone();
		attributes = new HashMap<String, String>();
	}
	
	public Ticket(int id, Date time, Date changetime,
			Map<String, String> attributes) {
		this.id = id;
		this.time = time;
		this.changetime = changetime;
		this.attributes = attributes;
	}
	
	public int getId() {
		return id;
	}
	
	public Date getCreationTime() {
		return time;
	}
	
	public Date getChangeTime() {
		return changetime;
	}
	
	public boolean hasAttribute(String name) {
		boolean hasattrib;
		// The two time fields always count as present, even though they are not in the map.
		if (name.equals("time") || name.equals("changetime")) {
			hasattrib = true;
		} else {
			hasattrib = attributes.containsKey(name);
		}
		return hasattrib;
	}
	
	/**
	 * Returns a Date for time and changetime and a String otherwise. Callers that cast to String
	 * skip those two names through SKIP_ATTRS.
	 */
	public Object getAttribute(String name) {
		Object value;
		if (name.equals("time")) {
			value = time;
		} else if (name.equals("changetime")) {
			value = changetime;
		} else {
			value = attributes.get(name);
		}
		return value;
	}
	
	public void setAttribute(String name, String value) {
		// Can't set the creation or change time manually
		if (!name.equals("time") && !name.equals("changetime")) {
			attributes.put(name, value);
		}
	}
	
}

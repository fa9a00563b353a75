/*
 * Describes one editable ticket field: name, label, widget type, choices, default value and
 * whether an empty choice is allowed. The shorter constructors default to TEXT, no options, no
 * value and not optional. The nested comparator sorts attributes for display.
 */
package net.cyvevan.tracoid.tickets;

public class TicketAttribute {
	public enum AttributeType {TEXTAREA, TEXT, RADIO, SELECT};
	
	public final String name;
	public final String label;
	public final AttributeType type;
	public final String value;
	public final String[] options;
	public final boolean optional;
	
	public TicketAttribute(String name, String label) {
		this(name, label, AttributeType.TEXT);
	}
	
	public TicketAttribute(String name, String label, AttributeType type) {
		this(name, label, type, null);
	}
	
	public TicketAttribute(String name, String label, AttributeType type,
			String[] options) {
		this(name, label, type, options, null);
	}
	
	public TicketAttribute(String name, String label, AttributeType type,
			String[] options, String value) {
		this(name, label, type, options, value, false);
	}
	
	public TicketAttribute(String name, String label, AttributeType type,
			String[] options, String value, boolean optional) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.value = value;
		this.options = options;
		this.optional = optional;
	}
	
    public static class Comparator implements java.util.Comparator<TicketAttribute> {
    	protected static final String[] DEFAULT_ORDER = { "reporter", "owner",
        		"type", "time", "status", "changetime", "resolution" };
    	private String[] order;
    	
    	public Comparator() {
    		this.order = DEFAULT_ORDER;
    	}
    
    	public Comparator(String[] order) {
    		this.order = order;
    	}
    	
    	/**
    	 * Scans the order array and ranks first whichever of the two names appears earlier in it.
    	 * Example with order {"summary","type","description"}: compare(type, summary) sees
    	 * "summary" first as the second name and returns 1, so summary sorts first.
    	 */
    	public int compare(TicketAttribute first, TicketAttribute second) {
    		int result = 0;
    		for (String orderName : order) {
    			if (first.name.equals(orderName)) {
    				result = -1;
    				break;
    			} else if (second.name.equals(orderName)) {
    				result = 1;
    				break;
    			}
    		}
    		if (result == 0) {
    			// Only reached when neither name is listed. Equal labels are ordered by name.
    			result = first.label.compareTo(second.label);
    		}
    		// Breaks ties on name so that a TreeSet keeps distinct attributes that share a label.
    		if (result == 0)
    			result = first.name.compareTo(second.name);
    		return result;
    	}
    }
}

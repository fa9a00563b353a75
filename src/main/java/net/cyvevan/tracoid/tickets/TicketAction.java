/*
 * Describes a ticket action by name, label and hints, with optional input fields. Each input field
 * carries a name, a value and its choices. The shorter constructors pass null for hints and
 * inputFields.
 */
package net.cyvevan.tracoid.tickets;

import java.util.List;

public class TicketAction {
	public final String name;
	public final String label;
	public final String hints;
	public final List<InputField> inputFields;
	
	public TicketAction(String name, String label) {
		this(name, label, null);
	}
	
	public TicketAction(String name, String label, String hints) {
		this(name, label, hints, null);
	}
	
	public TicketAction(String name, String label, String hints,
			List<InputField> inputFields) {
		this.name = name;
		this.label = label;
		this.hints = hints;
		this.inputFields = inputFields;
	}
	
	public static class InputField {
		public final String name;
		public final String value;
		public final String[] options;
		
		public InputField(String name, String value, String[] options) {
			this.name = name;
			this.value = value;
			this.options = options;
		}
	}
}

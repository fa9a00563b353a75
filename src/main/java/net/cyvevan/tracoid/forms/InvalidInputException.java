/*
 * Checked exception type for rejected form input, with no extra fields.
 */
package net.cyvevan.tracoid.forms;

public class InvalidInputException extends Exception {
	private static final long serialVersionUID = -4031809721287287519L;
}

/*
 * Contract for form checks: validate runs the check, and isValid reports the outcome.
 */
package net.cyvevan.tracoid.forms;

public interface Validator {
	public void validate();
	public boolean isValid();
}

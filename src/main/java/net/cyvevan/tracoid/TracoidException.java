/*
 * A checked exception carrying a message and an optional cause; every ITracRpcClient method
 * declares it.
 */
package net.cyvevan.tracoid;

@SuppressWarnings("javadoc")
public class TracoidException extends Exception {

	private static final long serialVersionUID = -6451259634865447140L;

	public TracoidException(String message) {
		super(message);
	}

	public TracoidException(String message, Throwable cause) {
		super(message, cause);
	}

}

package net.cyvevan.tracoid;

/**
 * Constants for application preference keys
 * 
 */
public class Preferences {
	/**
	 * Key for the chosen server's name. A missing or empty value means no server is chosen.
	 */
	public static final String PREF_SERVER = "servername";
}

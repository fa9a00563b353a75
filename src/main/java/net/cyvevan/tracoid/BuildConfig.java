package net.cyvevan.tracoid;

/**
 * Automatically generated class to differentiate whether this is a
 * debug build or not.  This should always be <code>false</code> when
 * building a release version of the application.
 *
 */
public final class BuildConfig {
	public static final boolean DEBUG = true;
}

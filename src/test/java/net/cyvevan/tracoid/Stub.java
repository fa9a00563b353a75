/*
 * Gives the screen tests one shared Python Trac server, an RPC client, the app database and ways
 * to wait on background work. url() is the only way to the server process and caches its address
 * in root under the class lock, so the process starts once per JVM; client() and the stored
 * servers build on that address.
 */
package net.cyvevan.tracoid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.cyvevan.tracoid.client.ITracRpcClient;
import net.cyvevan.tracoid.client.TracJsonRpcClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: starts the Trac stand-in of stubs/ once, with the user admin:secret, and lets the
 * main looper run until the app's background work has shown its result.
 */
public final class Stub {
	private static String root;

	/** The stand-in's base URI, http://127.0.0.1:PORT/trac, with no RPC path. */
	public static synchronized String url() {
		if (root == null) {
			try {
				// Port 0 leaves the port to the script, which must print it as its first line of
				// output; readLine blocks until it does.
				Process server = new ProcessBuilder("python3", "stubs/trac_server.py", "--port",
						"0", "--user", "admin:secret").start();
				// Stops the server process when the test JVM exits.
				Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
				String port = new BufferedReader(
						new InputStreamReader(server.getInputStream())).readLine();
				root = "http://127.0.0.1:" + port + "/trac";
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return root;
	}

	/** A client logged in as admin, to set up tickets and read them back. */
	public static ITracRpcClient client() {
		return new TracJsonRpcClient(RuntimeEnvironment.getApplication(), url() + "/login/rpc",
				"admin", "secret");
	}

	public static SQLiteDatabase database() {
		return ((TracoidApplication) RuntimeEnvironment.getApplication()).database;
	}

	/** Saves a server and makes it the chosen one. */
	public static void choose(String name, String url, String username, String password) {
		new TracServer(database(), name, url, username, password).save();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.PREF_SERVER, name).commit();
	}

	public static void await(BooleanSupplier done) {
		// Gives up with a test failure after 15 seconds of real time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs main-looper tasks due in the next 20 ms of simulated time, so results posted
			// from background work are delivered before the check; the short real sleep lets
			// background threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits for a dialog other than the progress dialog and returns it. */
	public static Dialog awaitDialog() {
		// Skips the progress dialog shown during loading; only a showing dialog of another kind
		// counts as the result.
		await(() -> ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}
}

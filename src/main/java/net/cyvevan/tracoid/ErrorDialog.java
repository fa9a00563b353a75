/*
 * Static factories build AlertDialogs from a shared builder, so every dialog gets the same cancel
 * behaviour and the same OK button. Overloads differ only in whether the message and the title are
 * plain strings or resource ids. The dialogs are returned unshown, and the caller must call
 * show(). createFromException turns a Throwable into message text and passes it on to the
 * string-message factory.
 */
package net.cyvevan.tracoid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds cancelable error dialogs with a single OK button. When no title is given, the title is
 * DEFAULT_TITLE (R.string.error).
 */
public class ErrorDialog {
	public static final int DEFAULT_TITLE = R.string.error;
	
	public static AlertDialog create (Context ctx, String msg) {
		AlertDialog.Builder builder = makeBuilder (ctx);
		builder.setTitle(DEFAULT_TITLE);
		builder.setMessage(msg);
		
		return builder.create();
	}
	
	public static AlertDialog create (Context ctx, String msg, String title) {
		AlertDialog.Builder builder = makeBuilder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		
		return builder.create();
	}

	public static AlertDialog create (Context ctx, String msg, int title) {
		AlertDialog.Builder builder = makeBuilder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		
		return builder.create();
	}

	public static AlertDialog create (Context ctx, int msg) {
		AlertDialog.Builder builder = makeBuilder(ctx);
		builder.setTitle(DEFAULT_TITLE);
		builder.setMessage(msg);
		
		return builder.create();
	}
	
	public static AlertDialog create (Context ctx, int msg, int title) {
		AlertDialog.Builder builder = makeBuilder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		
		return builder.create();
	}
	
	public static AlertDialog createFromException (Context ctx, Throwable e) {
		return createFromException (ctx, e, DEFAULT_TITLE);
	}
	
	public static AlertDialog createFromException (Context ctx, Throwable e,
			int title) {
		// The text is the exception's message, followed by its cause's message if there is one,
		// for example "Connection failed" and "timeout" become "Connection failed: timeout".
		// StringBuilder.append writes a null message as the text null.
		StringBuilder text = new StringBuilder();
		text.append (e.getMessage());
		if (e.getCause () != null) {
			text.append (  ": ");
			text.append (e.getCause().getMessage());
		}
		
		return create (ctx, text.toString(), title);
	}
	
	/**
	 * Cancelable lets the back key dismiss the dialog, and the neutral OK button cancels it, so
	 * both ways close it the same way.
	 */
	private static AlertDialog.Builder makeBuilder (Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(true);
		builder.setNeutralButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}
		);
		
		return builder;
	}
}

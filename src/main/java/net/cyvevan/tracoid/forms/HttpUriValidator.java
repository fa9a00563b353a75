/*
 * Flags a text field whose non-empty content is not an absolute http or https URI with a host
 * part.
 */
package net.cyvevan.tracoid.forms;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.Arrays;

import net.cyvevan.tracoid.R;

public class HttpUriValidator extends EditTextValidator {
	private static final String[] VALID_SCHEMES = new String[] {
		"http",
		"https"
	};

	public HttpUriValidator(TextView view) {
		super(view);
	}

	@Override
	public void validate() {
		// Runs the parent validation first; an empty field passes this check.
		super.validate();
		String s_url = view.getText().toString();
		String msg = view.getContext().getString(R.string.error_invalid_uri);
		if (!TextUtils.isEmpty(s_url)) {
			Uri uri = Uri.parse(s_url);
			if (!Arrays.asList(VALID_SCHEMES).contains(uri.getScheme())
					|| TextUtils.isEmpty(uri.getAuthority())) {
				view.setError(msg);
			}
		}
	}

}

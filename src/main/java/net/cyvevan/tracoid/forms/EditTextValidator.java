/*
 * validate() sets the missing-value error on empty text and clears it otherwise; isValid() only
 * reads the error back, so it answers for the last validate() call, not for the current text.
 */
package net.cyvevan.tracoid.forms;

import android.text.TextUtils;
import android.widget.TextView;

import net.cyvevan.tracoid.R;

/**
 * Requires a non-empty field. The result is kept as the field's error, so isValid() also sees an
 * error that a subclass set on the field itself.
 */
public class EditTextValidator implements Validator {
	protected TextView view;

	public EditTextValidator(TextView view) {
		this.view = view;
	}

	@Override
	public void validate() {
		if (TextUtils.isEmpty(view.getText())) {
			view.setError(view.getContext().getString(R.string.error_missing_value));
		} else {
			view.setError(null);
		}
	}

	@Override
	public boolean isValid() {
		return view.getError() == null;
	}

}

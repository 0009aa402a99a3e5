/*
 * Adds one listener slot to ListPreference, called from onDialogClosed after the parent has
 * handled the dialog's result.
 */
package com.zentetro.widgets;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference that tells a listener the value chosen, once it is stored.
 */
public class SbListPreference extends ListPreference {

	public interface OnItemSelectListener {
		void onTrigger(String value);
	}

	private OnItemSelectListener mOnItemSelectListener;

	public SbListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SbListPreference(Context context) {
		super(context);
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		mOnItemSelectListener = listener;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Only a positive close reports, and getValue is read after super. The listener therefore
		// receives what the parent stored, which stays the old value if a change listener refused
		// the new one.
		if (positiveResult && mOnItemSelectListener != null) {
			mOnItemSelectListener.onTrigger(getValue());
		}
	}
}

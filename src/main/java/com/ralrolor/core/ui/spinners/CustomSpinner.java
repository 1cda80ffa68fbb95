/*
 * Keeps the adapter's check mark in line with selections made in code by passing the position to
 * SpinnerAdapter first; the adapter must be a SpinnerAdapter or the cast fails.
 */
package com.ralrolor.core.ui.spinners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public void setSelection(int position) {
		((SpinnerAdapter) getAdapter()).setCheckedPosition(position);
		super.setSelection(position);
	}
}

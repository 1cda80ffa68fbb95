/*
 * An array adapter whose drop-down rows show a check mark at checkedPosition and lock two quality
 * rows, matched by display name, for users with neither premium nor promo. Tapping a locked row
 * asks the activity to show the buy-premium dialog and records the row. setRememberedPosition can
 * later move the check mark there. CustomSpinner updates checkedPosition on every setSelection.
 */
package com.ralrolor.core.ui.spinners;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ralrolor.core.R;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.core.utils.Utils;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {

	/**
	 * Set only when a locked row is tapped; 0 until then.
	 */
	private int rememberedPosition;
	protected ArrayList<SpinnerItem> objects;
	protected Activity context;
	/**
	 * Defaults to 0, so the first row shows checked until a position is set.
	 */
	protected int checkedPosition;

	public SpinnerAdapter(Activity context, int textViewResourceId,
			ArrayList<SpinnerItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.objects = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(final int position, View convertView,
			ViewGroup parent) {

		View row = convertView;

		// Rows are reused, so each branch below resets background, sticker and description colour
		// to undo the other branch's look.
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(R.layout.spinner_row_layout, parent, false);
		}

		SpinnerItem item = objects.get(position);

		if (checkedPosition == position)
			((CheckedTextView) row.findViewById(R.id.checked_item))
					.setChecked(true);
		else
			((CheckedTextView) row.findViewById(R.id.checked_item))
					.setChecked(false);

		TextView spinnerName = ((TextView) row.findViewById(R.id.spinner_name));

		// PRO-only qualities are highlighted for users without premium or promo
		if ((item.getName().equals(context.getResources().getString(
				R.string.so_high_quality_name)) || 
				(item.getName().equals(context.getResources().getString(
				R.string.low_quality_name))))
				&& !DataDelegate.premium && !DataDelegate.promoUser) {
			spinnerName.setText(item.getName());
			row.setBackgroundColor(Color.parseColor("#fdd475"));
			row.findViewById(R.id.pro_sticker).setVisibility(View.VISIBLE);

			((TextView) row.findViewById(R.id.spinner_description))
					.setTextColor(Color.rgb(100, 100, 100));
			// The tap opens the activity's Utils.BUY_PREMUIM dialog and keeps this row's position
			// for setRememberedPosition.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.showDialog(Utils.BUY_PREMUIM);
					rememberedPosition = position;
				}
			});

		} else {
			spinnerName.setText(item.getName());
			spinnerName.setTextColor(Color.BLACK);
			((TextView) row.findViewById(R.id.spinner_description))
					.setTextColor(Color.GRAY);
			row.setBackgroundColor(Color.WHITE);
			row.findViewById(R.id.pro_sticker).setVisibility(View.GONE);
			row.setClickable(false);
		}

		((TextView) row.findViewById(R.id.spinner_description))
				.setText(item.getDescription());
		return row;
	}

	public void setCheckedPosition(int position) {
		this.checkedPosition = position;
	}
	
	/**
	 * Moves only the check mark to the last locked row tapped; the spinner's own selection is
	 * unchanged.
	 */
	public void setRememberedPosition() {
		checkedPosition = rememberedPosition;
	}
}

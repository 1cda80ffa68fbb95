/*
 * Binds each ConnectionItemSettings in the backing list to a single_row view that shows its
 * thumbnail, name and description. When the adapter is built as editable, each row also shows edit
 * and delete buttons. These report the row's position to the owning LoginActivity through
 * checkAction, with R.id.edit or R.id.remove. Otherwise the buttons are hidden.
 */
package com.ralrolor.core.ui.views.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolor.core.LoginActivity;
import com.ralrolor.core.R;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;

import java.util.ArrayList;

/**
 * A list adapter to provide content (connections list) in the interface.
 *
 */
public class ConnectionListAdapter extends ArrayAdapter<ConnectionItemSettings> {

	/**
	 * Same list reference handed to the ArrayAdapter superclass, so getView reads the item for a
	 * position straight from it.
	 */
	protected ArrayList<ConnectionItemSettings> objects;

	protected LoginActivity context;

	/**
	 * Set only in the constructor, so every row of one adapter shares the same edit/delete
	 * visibility.
	 */
	private boolean editable = false;

	private View.OnClickListener editOnClickListener;

	public ConnectionListAdapter(LoginActivity context, int textViewResourceId,
			ArrayList<ConnectionItemSettings> objects, boolean editable) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.objects = objects;
		this.editable = editable;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A fresh row is inflated only when Android offers no recycled view; passing false
		// attaches nothing yet but lets the parent supply layout parameters.
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(R.layout.single_row, parent, false);
		}

		final ConnectionItemSettings item = objects.get(position);
		final ImageView itemScreenshot = (ImageView) row.findViewById(R.id.item_screenshot);
		itemScreenshot.setImageBitmap(item.getThumbnail());

		final TextView itemName = (TextView) row.findViewById(R.id.item_name);
		itemName.setText(item.getName());

		final TextView itemDesc = (TextView) row.findViewById(R.id.item_description);
		itemDesc.setText(item.getDescription());

		final View itemEditButton = row.findViewById(R.id.item_edit_button);
		final View itemDeleteButton = row.findViewById(R.id.item_delete_button);

		// Visibility and listeners are set on every bind because a recycled row may still carry
		// the buttons and position of the row it last showed.
		if (editable) {
			itemEditButton.setVisibility(View.VISIBLE);
			itemDeleteButton.setVisibility(View.VISIBLE);
			itemEditButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.checkAction(R.id.edit, position);
				}
			});

			itemDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.checkAction(R.id.remove, position);
				}
			});
		}
		else {
			itemEditButton.setVisibility(View.GONE);
			itemDeleteButton.setVisibility(View.GONE);
		}

		return row;
	}
}

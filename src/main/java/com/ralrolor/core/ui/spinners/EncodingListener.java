/*
 * Maps the selected spinner row to an encoding id, in the order of
 * SpinnerItem.populateEncodersList: 1 hextile, 2 zrle, 3 raw. Position 0 and any other value fall
 * back to tight, which is also the value before any selection.
 */
package com.ralrolor.core.ui.spinners;

import android.view.View;
import android.widget.AdapterView;

import com.ralrolor.rfb.encoding.EncodingType;

public class EncodingListener implements AdapterView.OnItemSelectedListener {
	
	private int encoder = EncodingType.TIGHT.getId();

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Reads the parent's current selection rather than the pos argument.
		switch (parent.getSelectedItemPosition()) {
		case 1: 
			encoder = EncodingType.HEXTILE.getId(); 
			break;
		case 2: 
			encoder = EncodingType.ZRLE.getId(); 
			break;
		case 3: 
			encoder = EncodingType.RAW_ENCODING.getId(); 
			break;
		default:
			encoder = EncodingType.TIGHT.getId(); 
		}	
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	public int getEncoder() {
		return encoder;
	}

}

/*
 * Holds the picture quality chosen in a spinner, with positions 0–4 matching
 * populatePictureQualityList: auto, low, medium, high, then "so high" as ULTRA. A position outside
 * 0–4 leaves the previous value. The value is null until a selection or setQuality.
 */
package com.ralrolor.core.ui.spinners;

import android.view.View;
import android.widget.AdapterView;

import com.ralrolor.core.backend.connection.ImageQuality;

public class QualityListener implements AdapterView.OnItemSelectedListener {
	
	protected ImageQuality imageQuality;
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		switch (parent.getSelectedItemPosition()) {
		case 0: imageQuality = ImageQuality.AUTO_QUALITY; break;
		case 1: imageQuality = ImageQuality.LOW_QUALITY; break;
		case 2: imageQuality = ImageQuality.MEDIUM_QUALITY; break;
		case 3: imageQuality = ImageQuality.HIGH_QUALITY; break;
		case 4: imageQuality = ImageQuality.ULTRA_QUALITY; break;
		}	
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	public ImageQuality getImageQuality() {
		return imageQuality;
	}
	
	/**
	 * Lets a caller set the value without a selection event, e.g. to match a spinner set in code.
	 */
	public void setQuality(ImageQuality imageQuality) {
		this.imageQuality = imageQuality;
	}

}

/*
 * A name and description pair shown in SpinnerAdapter's drop-down rows. toString returns the name,
 * which ArrayAdapter's default view shows in the closed spinner. The static builders create lists
 * from string resources in fixed orders that EncodingListener and QualityListener index by
 * position.
 */
package com.ralrolor.core.ui.spinners;

import android.content.res.Resources;

import com.ralrolor.core.R;

import java.util.ArrayList;

public class SpinnerItem {
	private String name;
	private String description;
	
	public SpinnerItem(String name, String description) {
		this.name = name;
		this.description = description;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Order must stay aligned with EncodingListener: 0 tight, 1 hextile, 2 zrle, 3 raw.
	 */
	public static ArrayList<SpinnerItem> populateEncodersList(Resources res) {
		ArrayList<SpinnerItem> result = new ArrayList<SpinnerItem>();
		result.add(new SpinnerItem(res.getString(R.string.tight), res.getString(R.string.tight_description)));
		result.add(new SpinnerItem(res.getString(R.string.hextile), res.getString(R.string.hextile_description)));
		result.add(new SpinnerItem(res.getString(R.string.zrle), res.getString(R.string.zrle_description)));
		result.add(new SpinnerItem(res.getString(R.string.raw_encoding), res.getString(R.string.raw_encoding_description)));
		return result;
	}
	
	/**
	 * Order must stay aligned with QualityListener, where index 4 maps to ULTRA. SpinnerAdapter
	 * locks the low and "so high" entries by their names.
	 */
	public static ArrayList<SpinnerItem> populatePictureQualityList(Resources res) {
		ArrayList<SpinnerItem> result = new ArrayList<SpinnerItem>();
		result.add(new SpinnerItem(res.getString(R.string.auto_quality_name), res.getString(R.string.auto_quality_description)));
		result.add(new SpinnerItem(res.getString(R.string.low_quality_name), res.getString(R.string.low_quality_description)));
		result.add(new SpinnerItem(res.getString(R.string.medium_quality_name), res.getString(R.string.medium_quality_description)));
		result.add(new SpinnerItem(res.getString(R.string.high_quality_name), res.getString(R.string.high_quality_description)));
		result.add(new SpinnerItem(res.getString(R.string.so_high_quality_name), res.getString(R.string.so_high_quality_description)));
		return result;
	}
}

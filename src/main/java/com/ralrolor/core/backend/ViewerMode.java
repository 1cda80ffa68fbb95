/*
 * Integer mode constants plus a label lookup; only VIEW_ONLY_MODE has its own label, and any other
 * value, including -1, reads as Basic.
 */
package com.ralrolor.core.backend;

public class ViewerMode {

	public static final int UNDEFINED_MODE = -1;
	public static final int BASIC_MODE = 0;
	public static final int VIEW_ONLY_MODE = 2;
	
	public static String getHumanReadableMode(int mode) {
		String result = "";
		switch(mode) {
			case VIEW_ONLY_MODE:
				result = "View only";
				break;
			default:
				result = "Basic";
		}
		return result;
	}

}

/*
 * Combines the clipboard calls with settings-change notifications, through
 * IChangeSettingsListener.
 */
package com.ralrolor.rfb;

/**
 * The clipboard side of a session.
 */
public interface ClipboardController extends IChangeSettingsListener {

	/**
	 * Receives the text of a ServerCutText message, as sent.
	 */
	void updateSystemClipboard(byte[] bytes);

	String getClipboardText();

	String getRenewedClipboardText();

	void setEnabled(boolean enable);
}

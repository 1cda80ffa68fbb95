/*
 * Holds the requested colour depth, JPEG quality, CopyRect use, clipboard transfer and preferred
 * encoding. Setters only store values, so a caller can set several and then notify once, and each
 * listener sees the whole change in one event. Protocol reads the values back in its
 * settingsChanged and decides which messages to send.
 */
package com.ralrolor.rfb.protocol;

import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.rfb.IChangeSettingsListener;
import com.ralrolor.rfb.encoding.EncodingType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the client asks of the server. Changes take effect when fireListeners is called.
 */
public class ProtocolSettings {

	/**
	 * Protocol turns this into a pixel format; a change switches the format at the end of the next
	 * update.
	 */
	private int colorDepth;
	/**
	 * 0 to 9 asks for JPEG at that quality level; a negative value asks for no JPEG.
	 */
	private int jpegQuality;
	private boolean allowCopyRect;
	private boolean allowClipboardTransfer;
	/**
	 * Listed first in SetEncodings, ahead of CopyRect and the other encodings.
	 */
	private EncodingType preferredEncoding;
	/**
	 * Listeners are added from the connection thread while the UI thread may fire them.
	 */
	private final List<IChangeSettingsListener> listeners =
			new CopyOnWriteArrayList<IChangeSettingsListener>();

	/**
	 * 16-bit colour without JPEG, CopyRect allowed, clipboard transfer off, Tight preferred.
	 */
	public static ProtocolSettings getDefaultSettings() {
		ProtocolSettings settings = new ProtocolSettings();
		settings.colorDepth = 16;
		// Any negative value leaves JPEG out, since Protocol checks only for >= 0.
		settings.jpegQuality = -6;
		settings.allowCopyRect = true;
		settings.allowClipboardTransfer = false;
		settings.preferredEncoding = EncodingType.TIGHT;
		return settings;
	}

	public int getColorDepth() {
		return colorDepth;
	}

	public void setColorDepth(int colorDepth) {
		this.colorDepth = colorDepth;
	}

	public int getJpegQuality() {
		return jpegQuality;
	}

	public void setJpegQuality(int jpegQuality) {
		this.jpegQuality = jpegQuality;
	}

	public boolean isAllowCopyRect() {
		return allowCopyRect;
	}

	public void setAllowCopyRect(boolean allowCopyRect) {
		this.allowCopyRect = allowCopyRect;
	}

	public boolean isAllowClipboardTransfer() {
		return allowClipboardTransfer;
	}

	public void setAllowClipboardTransfer(boolean allowClipboardTransfer) {
		this.allowClipboardTransfer = allowClipboardTransfer;
	}

	public EncodingType getPreferredEncoding() {
		return preferredEncoding;
	}

	public void setPreferredEncoding(EncodingType preferredEncoding) {
		this.preferredEncoding = preferredEncoding;
	}

	/**
	 * The list allows duplicates, so a listener added twice hears each event twice.
	 */
	public void addListener(IChangeSettingsListener listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners run on the calling thread, so Protocol.settingsChanged runs there too and only
	 * queues work for the session.
	 */
	public void fireListeners() {
		SettingsChangedEvent event = new SettingsChangedEvent(this);
		// Iteration works on a snapshot of the list, so a listener added meanwhile is not called
		// for this event.
		for (IChangeSettingsListener listener : listeners) {
			listener.settingsChanged(event);
		}
	}
}

/*
 * The event carries the changed ProtocolSettings as its source.
 */
package com.ralrolor.rfb;

import com.ralrolor.core.SettingsChangedEvent;

/**
 * Listens to ProtocolSettings.fireListeners.
 */
public interface IChangeSettingsListener {

	void settingsChanged(SettingsChangedEvent e);
}

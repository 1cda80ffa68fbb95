/*
 * An EventObject whose source is the ProtocolSettings that changed.
 */
package com.ralrolor.core;

import java.util.EventObject;

/**
 * Fired by ProtocolSettings.fireListeners; the source is the ProtocolSettings that changed.
 */
@SuppressWarnings("serial")
public class SettingsChangedEvent extends EventObject {

    public SettingsChangedEvent(Object source) {
        super(source);
    }
}

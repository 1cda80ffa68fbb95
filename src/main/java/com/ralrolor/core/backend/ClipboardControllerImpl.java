/*
 * Holds clipboard state for an RFB session, and records at construction whether the remote side
 * reports itself as a Mac. When the last view was the desktop, the constructor offers the local
 * clipboard text to the server. The nested LangCharsetMap picks a text charset from a language
 * code and that remote OS. isEnoughForProposePRO combines app-wide DataDelegate flags with the
 * copy-paste count to decide whether to propose PRO.
 */
package com.ralrolor.core.backend;

import android.text.ClipboardManager;
import android.util.Log;

import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.rfb.ClipboardController;
import com.ralrolor.rfb.protocol.Protocol;
import com.ralrolor.rfb.protocol.ProtocolSettings;

import java.nio.charset.Charset;

public class ClipboardControllerImpl implements ClipboardController {

    public static final String MAC = "mac";
    public static final String WIN = "win";
    private final Protocol protocol;
    private ClipboardManager clipboard;
    private final String language;
    private final String remoteOS;
    private String clipboardText = null;
    private int copyPasteCount = 0;

    public ClipboardControllerImpl(Protocol protocol, ClipboardManager clipboard, String language) {
        this.protocol = protocol;
        this.clipboard = clipboard;
        this.language = language;
        // Anything not reported as Mac is treated as Windows, so remoteOS is always one of the two
        // constants that LangCharsetMap matches on.
        this.remoteOS = (protocol.isMac()) ? MAC : WIN;

        if (DataDelegate.lastView.equals("desktop")) {
            sendClipboardToServer(clipboard.getText());
        }
    }

    @Override
    public void updateSystemClipboard(byte[] bytes) {
    }

    @Override
    public String getClipboardText() {
        return clipboardText;
    }

    @Override
    public String getRenewedClipboardText() {
        return null;
    }

    @Override
    public void setEnabled(boolean enable) {

    }

    @Override
    public void settingsChanged(SettingsChangedEvent e) {
        // The event source must be a ProtocolSettings, or this cast throws ClassCastException.
        ProtocolSettings settings = (ProtocolSettings) e.getSource();
        setEnabled(settings.isAllowClipboardTransfer());
    }

    public void sendClipboardToServer(CharSequence text) {
    }

    public boolean isEnoughForProposePRO(){
        Log.d("Remote Ripple","isEnoughForProposePRO request");
        // Returns true only for a non-premium user who has not opted out and has copied or pasted
        // at least twice; a count of 1 returns false.
        if ( ! DataDelegate.premium && ! DataDelegate.doNotProposePRO && copyPasteCount > 1 ){
            return true;

        } else {
            return false;
        }
    }

    enum LangCharsetMap {
        RUSSIAN("ru", Charset.forName("windows-1251"), Charset.forName("x-MacCyrillic")),
        GERMAN("ge", Charset.forName("ISO-8859-1"), Charset.forName("x-MacRoman")),
        ITALIAN("it", Charset.forName("ISO-8859-1"), Charset.forName("x-MacRoman")),
        ENGLISH("en", Charset.forName("ISO-8859-1"), Charset.forName("x-MacRoman")),
        /**
         * Charset.forName runs when the enum class loads, so an unsupported charset name in any
         * row makes the whole enum fail to initialise.
         */
        DEFAULT("default", Charset.defaultCharset(), Charset.defaultCharset());

        private String language;
        private Charset charsetForWindows;
        private Charset charsetForMac;

        private LangCharsetMap(String language, Charset charsetForWindows, Charset charsetForMac) {
            this.language = language;
            this.charsetForWindows = charsetForWindows;
            this.charsetForMac = charsetForMac;
        }

        public String getLanguage() {
            return language;
        }

        public Charset getCharsetForWindows() {
            return charsetForWindows;
        }

        public Charset getCharsetForMac() {
            return charsetForMac;
        }

        /**
         * Returns the first entry, in declaration order, whose code is a substring of lang, so
         * "en_US" picks ENGLISH and "it_IT" picks ITALIAN. The DEFAULT row matches only text
         * containing "default", and no match at all returns null.
         */
        public static Charset getCharsetByLanguageAndOS(String lang, String remoteOS) {
            Charset result = null;
            for (LangCharsetMap charsetItem : LangCharsetMap.values()) {
                if (lang.contains(charsetItem.getLanguage())) {
                    // an unknown OS keeps looking at the following entries
                    if (remoteOS.equals(MAC)) {
                        result = charsetItem.getCharsetForMac();
                        break;
                    } else if (remoteOS.equals(WIN)) {
                        result = charsetItem.getCharsetForWindows();
                        break;
                    }
                }
            }
            return result;
        }
    }

}

/*
 * Forwards typing from an Android text field to a remote desktop through a Connection, as keysyms.
 * Hardware keys take the key-event path. onKeyDown sends modifier presses, Escape, arrows, Tab and
 * function keys. onKeyUp sends modifier releases, Enter, BackSpace and any other key from its
 * Unicode character via Keymap. Soft-keyboard input takes the text path: onTextChanged works out
 * which characters are new from the field's content and lastTypedText, then clears the field.
 * setConnection must be called before any key event outside view-only mode, because the key
 * handlers use connection without a null check.
 */
package com.ralrolor.core.backend.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralrolor.core.backend.ViewerMode;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.backend.connection.IConnectionOwner;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.utils.Keymap;

public class KeyboardEmulator extends EditText implements IConnectionOwner, KeyEvent.Callback {
	private static final String BLANK_STRING = "";
	/**
	 * Set false by onKeyDown, and true by onKeyUp and at the end of every onTextChanged, so it
	 * suppresses at most the one text change that arrives while a hardware key is down.
	 */
	private boolean needToFireOnTextChanged;
	/**
	 * Each *Caught flag is true from the modifier's press to its release; onKeyUp's default branch
	 * reads ctrlCaught and altCaught to choose how the character is read.
	 */
	private boolean ctrlCaught = false;
	private boolean altCaught = false;
	private boolean shiftCaught = false;
	private Connection connection;
	/**
	 * Text already sent by the last full retype in onTextChanged; its length is how many
	 * BackSpaces go out before the next retype, and clearText resets it to empty.
	 */
	private String lastTypedText = BLANK_STRING;
	private boolean shouldClearTextFlag = false;
	/**
	 * Set by setHold for Shift, Control or Alt; while true, onTextChanged sends each character on
	 * its own and empties the field.
	 */
	private boolean isModifierHold = false;

	public KeyboardEmulator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps the soft keyboard from opening its full-screen extract editor, so this field stays
		// the one being edited.
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		setSingleLine(false);
	}

	// Key codes below are sent as X11 keysyms
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("Remote Ripple", "KeyboardEmulator: onKeyDown");
		needToFireOnTextChanged = false;
		boolean catchEvent = true;
		// Mode 2 (view-only) sends no keys, as in onKeyUp.
		if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
			return false;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			// Key repeat calls onKeyDown again while the key is held; the flag makes sure the
			// press is sent only once.
			if (!shiftCaught) {
				connection.sendKey(65505, true); // Shift_L
				shiftCaught = true;
			}
			break;
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
			if (!altCaught) {
				connection.sendKey(65513, true); // Alt_L
				altCaught = true;
			}
			break;
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			if (!ctrlCaught) {
				connection.sendKey(65507, true); // Control_L
				ctrlCaught = true;
			}
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			connection.sendKeyPressed(65307);
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			connection.sendKeyPressed(65364);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			connection.sendKeyPressed(65361);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			connection.sendKeyPressed(65363);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			connection.sendKeyPressed(65362);
			break;
		case KeyEvent.KEYCODE_TAB:
			connection.sendKeyPressed(65289);
			// Tab ends the typed word, so the field and lastTypedText are reset and later typing
			// is not preceded by BackSpaces for it.
			clearText();
			break;
		case KeyEvent.KEYCODE_F1:
			connection.sendKeyPressed(65470);
			break;
		case KeyEvent.KEYCODE_F2:
			connection.sendKeyPressed(65471);
			break;
		case KeyEvent.KEYCODE_F3:
			connection.sendKeyPressed(65472);
			break;
		case KeyEvent.KEYCODE_F4:
			connection.sendKeyPressed(65473);
			break;
		case KeyEvent.KEYCODE_F5:
			connection.sendKeyPressed(65474);
			break;
		case KeyEvent.KEYCODE_F6:
			connection.sendKeyPressed(65475);
			break;
		case KeyEvent.KEYCODE_F7:
			connection.sendKeyPressed(65476);
			break;
		case KeyEvent.KEYCODE_F8:
			connection.sendKeyPressed(65477);
			break;
		case KeyEvent.KEYCODE_F9:
			connection.sendKeyPressed(65478);
			break;
		case KeyEvent.KEYCODE_F10:
			connection.sendKeyPressed(65479);
			break;
		case KeyEvent.KEYCODE_F11:
			connection.sendKeyPressed(65480);
			break;
		case KeyEvent.KEYCODE_F12:
			connection.sendKeyPressed(65481);
			break;
		default:
			// Keys not listed return false, so the event is reported as not consumed.
			catchEvent = false;
		}
		return catchEvent;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		needToFireOnTextChanged = true;
		Log.d("Remote Ripple", "KeyboardEmulator: onKeyUp");
		boolean catchEvent = true;
		if (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				connection.sendKey(65505, false);
				shiftCaught = false;
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
				connection.sendKey(65513, false);
				altCaught = false;
				break;
			case KeyEvent.KEYCODE_CTRL_LEFT:
			case KeyEvent.KEYCODE_CTRL_RIGHT:
				connection.sendKey(65507, false);
				ctrlCaught = false;
				break;
			case KeyEvent.KEYCODE_ENTER:
				connection.sendKeyPressed(65293); // Return
				// Enter ends the line, so the field is reset like Tab and the next text is sent
				// from scratch.
				clearText();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
				// Arrow keys were already sent on key down; returning true here only consumes the
				// release.
				break;
			case KeyEvent.KEYCODE_DEL:
				// On an empty field clearText also resets lastTypedText, so a later retype sends
				// no BackSpaces for text already erased; the BackSpace itself is sent either way.
				if (BLANK_STRING.equals(getText().toString())) {
					clearText();
				}
				connection.sendKeyPressed(65288); // BackSpace
				break;
			default:
				catchEvent = false;
				// With Ctrl or Alt held, getUnicodeChar(0) reads the key with no meta state, so
				// Ctrl+C sends the keysym for 'c'; otherwise the event's own meta state applies,
				// so Shift+A gives 'A'.
				if (ctrlCaught || altCaught) {
					connection.sendKeyPressed(Keymap.unicode2keysym(event
							.getUnicodeChar(0)));
					Log.d("Remote Ripple",
							"unicode:" + event.getUnicodeChar(0));
				} else {
					connection.sendKeyPressed(Keymap.unicode2keysym(event
							.getUnicodeChar()));
					Log.d("Remote Ripple",
							"unicode:" + event.getUnicodeChar(0));
				}
				break;
			}
		} else {
			// In view-only mode every key release is consumed except Back and Menu, which return
			// false.
			if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_MENU)
				catchEvent = false;
		}
		return catchEvent;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		Log.d("Remote Ripple", "needTFOTC:"+needToFireOnTextChanged+" KeyboardEmulator:onTextChanged: text=" + text.toString() + ";before=" + before + ";after=" + after);
		// Runs only when the gate is armed, a connection is set and the mode is not view-only;
		// otherwise the change is left in the field unsent.
		if (needToFireOnTextChanged && text != null && connection != null	&& DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
			Log.d("Remote Ripple", "KeyboardEmulator:onTextChanged: text=" + text.toString() + ";before=" + before + ";after=" + after);
			if (shouldClearTextFlag) {
				shouldClearTextFlag = false;
				clearText();
			}
			if (isModifierHold) {
				// toCharArray copies the content once, so the loop still sends every character
				// even though clearText empties the field after the first one.
				for (int pressedKey : getText().toString().toCharArray()) {
					connection.sendKeyPressed(Keymap.unicode2keysym(pressedKey));
					clearText();
				}
			} 
			// A space ends the current word: clear the field and send only the space
			else if (text.toString().contains(" ")) {
				clearText();
				connection.sendKeyPressed(Keymap.unicode2keysym(' '));
			}
			// A single character appended to existing text
			else if (before == 0 && after == 1 && getText().length() > 1) {
				// Send only the last typed symbol
				int pressedKey = getText().toString().toCharArray()[getText().length() - 1];					// this condition work only on character number > 1 
				connection.sendKeyPressed(Keymap.unicode2keysym(pressedKey));
				// Wipe out typing string
				clearText();		
			}
			else {
				// Erase the previously typed text remotely with BackSpace before retyping
				for (int i = 0; i < lastTypedText.length(); i++) {
					connection.sendKeyPressed(65288);
				}
				//Send all characteres to remote PC
				for (int pressedKey : getText().toString().toCharArray()) {
					int keySym = Keymap.unicode2keysym(pressedKey);
					Log.d("Remote Ripple", "keySym:" + keySym + "; unicode:"+ pressedKey);
					connection.sendKeyPressed(keySym);
				}
				lastTypedText = getText().toString();
			}
		}
		// Re-arms the gate after every call, including calls that sent nothing.
		needToFireOnTextChanged = true;
	}

	/**
	 * clear EditText and locally save cleared string value.
	 */
	public void clearText() {
		// lastTypedText is reset before setText because setText calls onTextChanged again; if the
		// old value were still there, that nested call would send BackSpaces for the text being
		// discarded.
		lastTypedText = BLANK_STRING;
		setText(BLANK_STRING);
	}

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection; 
	}

	public void setHold(int keymapEvent, boolean isChecked) {
		switch (keymapEvent) {
		// Only these three keysyms change the hold and any other value is ignored. One flag serves
		// all three, so unchecking any of them ends the hold.
		case 65505: // Shift_L
		case 65507: // Control_L
		case 65513: // Alt_L
			Log.d("Remote Ripple", "Hold: " + keymapEvent + " = " + isChecked);
			// The hold follows the toggle, and a held key combines only with what is typed after it.
			isModifierHold = isChecked;
			clearText();
			break;
		}
	}

	public void releaseHeldButtons() {
		// Unlike setHold, this leaves the field's text as it is.
		isModifierHold = false;
	}
}

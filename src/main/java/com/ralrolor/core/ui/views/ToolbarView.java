/*
 * Gives a remote-keyboard screen its toolbar. packWith receives the activity, connection, keyboard
 * emulator, panels and main menu. It wires each special-key button to send key codes over the
 * connection and binds the four main-menu buttons to actions. Clickable keys send one press.
 * Holdable keys are toggle buttons whose checked state is sent as a down or up and passed to the
 * emulator through setHold. showKeyboard and hideKeyboard switch the soft input and the key panels
 * together, and packWith must run first because the panel, menu and emulator fields stay null
 * until then.
 */
package com.ralrolor.core.ui.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ralrolor.core.R;
import com.ralrolor.core.SaleActivity;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.backend.connection.IConnectionOwner;
import com.ralrolor.core.backend.keyboard.KeyboardEmulator;
import com.ralrolor.core.billing.BillingHelper;
import com.ralrolor.core.ui.dialogs.AboutDialog;
import com.ralrolor.core.ui.dialogs.BuyPremiumDialog;
import com.ralrolor.core.ui.dialogs.SettingsDialog;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.core.utils.Utils;

public class ToolbarView extends LinearLayout
		implements IConnectionOwner {

	private Context context;
	/**
	 * Set through setScreenFrame; updateKeyboard reads its height, so it must be set before that
	 * call.
	 */
	private Rect screenFrame;
	private Button openExtendedPanel;
	private View functionalPanel;
	private View extendedFunctionalPanel;
	/**
	 * Bound to the context's main looper, so menu actions posted through it run on the UI thread
	 * after the click has been dispatched.
	 */
	private Handler handler;
	private Connection connection;
	private KeyboardEmulator keyboardEmulator;
	private BillingHelper billingHelper;
	private SettingsDialog settingsDialog;
	private View extendedKeyboard;
	private View mainMenu;

	/**
	 * Points at either the premium or the free screenshot action; packMainMenu picks one from the
	 * flags in DataDelegate each time it runs.
	 */
	private Runnable screenshotButtonRunnable;
	private Activity activity;

	private boolean isKeyboardShown = false;
	/**
	 * Set by the premium screenshot action and cleared only by shoot(); isWantToShot lets callers
	 * see that a capture was requested.
	 */
	private boolean wantToShot = false;
	private View extendedKeyboardOlderFroyo;

	private Runnable settingsButtonRunnable = new Runnable() {
		@Override
		public void run() {
			hideMainMenu();
			// A new dialog is created on every click and kept in settingsDialog, which
			// settingsDialogIsNotNull and notifySpinner read.
			settingsDialog = new SettingsDialog(activity, connection.getSettings());
			settingsDialog.show();
		}
	};

	private final Runnable screenshotButtonRunnablePRO = new Runnable() {
		@Override
		public void run() {
			hideMainMenu();
			// The progress dialog stays open until dismissShooting is called, and wantToShot is
			// raised only after it is shown.
			shooting = new ProgressDialog(context);
            shooting.setMessage(getResources().getString(R.string.shooting));
            shooting.show();
            wantToShot = true;
		}
	};

	private final Runnable screenshotButtonRunnableFree = new Runnable() {
		@Override
		public void run() {
			hideMainMenu();
			DataDelegate.canBuyHere = "Desktop: Take Screenshot";
			Dialog dialog = new BuyPremiumDialog(activity);
			dialog.show();
		}
	};

	/**
	 * Null until the first premium screenshot; each later one replaces it, and dismissShooting
	 * closes whichever is current.
	 */
	private ProgressDialog shooting;

	private Runnable aboutButtonRunnable = new Runnable() {
		@Override
		public void run() {
			hideMainMenu();
			final AboutDialog aboutDialog = new AboutDialog(activity, billingHelper);
			// isWantToPay is checked only once the about dialog is dismissed; when it is true,
			// showSaleActivity starts the sale screen.
			aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (aboutDialog.isWantToPay())
						showSaleActivity();
				}
			});
			aboutDialog.show();
		}
	};

	private Runnable reloadButtonRunnable = new Runnable() {
		// Reads the connection field when it runs, so a Connection passed later through
		// setConnection is the one that gets the refresh.
		@Override
		public void run() {
			hideMainMenu();
			connection.sendRefresh();
		}
	};

	/**
	 * Shared by both key panels. After a DOWN, the first MOVE of a gesture scrolls the touched
	 * view by one pixel and redraws it, and further moves do nothing until UP resets scrolled.
	 * Returning false lets the view still handle every event itself.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	private final OnTouchListener fixScrollOnTouchListener = new OnTouchListener() {

		private boolean scrolled = false;
		// Holds the last DOWN event seen on either panel and is never cleared on UP, so after the
		// first DOWN only scrolled decides whether the one-pixel scroll happens.
		private MotionEvent downEvent;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				downEvent = motionEvent;
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				if (scrolled == false) {
					// A MOVE with no earlier DOWN is stored instead of scrolling, so the scroll
					// waits for the next MOVE.
					if (downEvent == null)
						downEvent = motionEvent;
					else {
						scrolled = true;
						view.scrollBy(1, 0);
						view.invalidate();
					}
				}
			}
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				scrolled = false;
			}
			return false;
		}
	};

	public ToolbarView(Context context) {
		super(context);
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
	}

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Sets every collaborator at once; the extendedKeyboard layout must contain functional_panel,
	 * extended_functional_panel and open_extended_functional_panel, since those views are looked
	 * up here.
	 */
	public void packWith(Activity activity, Connection connection, KeyboardEmulator keyboardEmulator, View extendedKeyboard,
                         View extendedKeyboardOlderFroyo, View mainMenu, BillingHelper billingHelper) {
		this.activity = activity;
		this.connection = connection;
		this.keyboardEmulator = keyboardEmulator;
		this.mainMenu = mainMenu;
		this.billingHelper = billingHelper;
		this.extendedKeyboard = extendedKeyboard;
		this.extendedKeyboardOlderFroyo = extendedKeyboardOlderFroyo;
        setFunctionalPanelElements(extendedKeyboard.findViewById(R.id.functional_panel),
                extendedKeyboard.findViewById(R.id.extended_functional_panel),
                (Button)extendedKeyboard.findViewById(R.id.open_extended_functional_panel));
    }

    /**
     * Re-reads the premium and promo flags and replaces all four menu click listeners; it needs
     * mainMenu, so packWith must have run.
     */
    public void repackMainMenu() {
        packMainMenu();
    }

	/**
	 * The three fields are assigned before the create methods run, because those methods look up
	 * their buttons through functionalPanel and extendedFunctionalPanel.
	 */
	private void setFunctionalPanelElements(final View fPanel, final View exFPanel,
			final Button oPanel) {
		this.functionalPanel = fPanel;
		this.extendedFunctionalPanel = exFPanel;
		this.openExtendedPanel = oPanel;

		fPanel.setOnTouchListener(fixScrollOnTouchListener);
		exFPanel.setOnTouchListener(fixScrollOnTouchListener);
		oPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The selected state of oPanel records whether the extended panel is open, and
				// showKeyboard reads it back later. The pressed state would not do: the framework
				// clears it once the tap is over.
				if (exFPanel.getVisibility() != VISIBLE) {
					exFPanel.setVisibility(VISIBLE);
					oPanel.setSelected(true);
				} else {

					exFPanel.setVisibility(GONE);
					oPanel.setSelected(false);
				}
			}
		});

		createFunctionalKeyboardPanel();
		createExtendedFunctionalKeyboardPanel();
		packMainMenu();
	}

	public void cleanResources() {
	}

	public boolean isKeyboardShown() {
		return isKeyboardShown;
	}

	/**
	 * Releases held buttons in the emulator, then posts the soft-input hide through the emulator
	 * view so it runs on the UI thread with that view's window token. Modifier toggles are
	 * unchecked next so their up events reach the connection. openExtendedPanel keeps its selected
	 * state, so a later showKeyboard reopens the extended panel if it was open.
	 */
	@SuppressWarnings("deprecation")
	public void hideKeyboard() {
		keyboardEmulator.releaseHeldButtons();
		keyboardEmulator.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(keyboardEmulator.getWindowToken(), 0);
			}
		});

		releaseKeyboardKey(R.id.ctrl_button);
		releaseKeyboardKey(R.id.alt_button);
		releaseKeyboardKey(R.id.shift_button);
		releaseKeyboardKey(R.id.win_button);
		releaseKeyboardKey(R.id.cmd_button);

		functionalPanel.setVisibility(GONE);
		// INVISIBLE keeps the open button's space in the layout, while the panels set to GONE give
		// theirs up.
		openExtendedPanel.setVisibility(INVISIBLE);
		extendedFunctionalPanel.setVisibility(GONE);
		isKeyboardShown = false;
	}

	public boolean settingsDialogIsNotNull() {
		return settingsDialog != null;
	}

	/**
	 * Uses settingsDialog directly, so callers check settingsDialogIsNotNull first; the field
	 * stays null until the settings button has been used once.
	 */
	public void notifySpinner() {
		settingsDialog.notifySpinner();
	}

	public boolean isWantToShot() {
		return wantToShot;
	}

	/**
	 * Only clears the flag; the progress dialog is closed separately by dismissShooting.
	 */
	public void shoot() {
		wantToShot = false;
	}

	public boolean isMainMenuShown() {
		return mainMenu.getVisibility() == View.VISIBLE;
	}

	/**
	 * Slides the menu down from one menu height above its place over 500 ms; before the first
	 * layout getHeight returns 0, and the menu then appears without moving.
	 */
	public void showMainMenu() {
		mainMenu.setVisibility(VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(0, 0,
				-mainMenu.getHeight(), 0);
		animation.setDuration(500);
		mainMenu.startAnimation(animation);
	}

	public void hideMainMenu() {
		mainMenu.setVisibility(View.INVISIBLE);
	}

	public void dismissShooting() {
		if (shooting != null)
			shooting.dismiss();
	}

	/**
	 * Places the extended keyboard at the frame height minus heightDiff: with a 1280-pixel frame
	 * and a heightDiff of 500 it goes to 780. Below Honeycomb, where View.setY is not available,
	 * the same offset is applied as top padding instead.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void updateKeyboard(int heightDiff) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			extendedKeyboardOlderFroyo.setY(screenFrame.height() - heightDiff);
		else
			extendedKeyboardOlderFroyo.setPadding(0, screenFrame.height() - heightDiff, 0, 0);

	}

	@SuppressWarnings("deprecation")
	public void showKeyboard() {
		// The show request is posted through the emulator view, so it runs on the UI thread and
		// targets that view.
		keyboardEmulator.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(keyboardEmulator,
						InputMethodManager.SHOW_FORCED);
			}
		});

		functionalPanel.setVisibility(VISIBLE);
		openExtendedPanel.setVisibility(VISIBLE);

		// The selected flag set by the open button's click listener restores the extended panel to
		// how the user last left it.
		if (openExtendedPanel.isSelected())
			extendedFunctionalPanel.setVisibility(VISIBLE);

		isKeyboardShown = true;
	}

	public void setScreenFrame(Rect screenFrame) {
		this.screenFrame = screenFrame;
	}

	public Rect getScreenFrame() {
		return screenFrame;
	}

	private void releaseKeyboardKey(int id) {
		ToggleButton button = (ToggleButton) functionalPanel.findViewById(id);
		// Unchecking runs the listener from createHoldableKeyboardKey, which clears the emulator's
		// hold and sends an up for the key, and the branches below then send an up for the
		// matching code directly. win_button and cmd_button use the same code, and an unchecked
		// button sends nothing.
		if (button.isChecked()) {
			button.setChecked(false);

			if (id == R.id.ctrl_button)
				connection.sendKey(0xFFE3, false);
			else if (id == R.id.alt_button)
				connection.sendKey(0xFFE9, false);
			else if (id == R.id.shift_button)
				connection.sendKey(0xFFE1, false);
			else if (id == R.id.cmd_button)
				connection.sendKey(0xFFEB, false);
			else if (id == R.id.win_button)
				connection.sendKey(0xFFEB, false);
		}
	}

	/**
	 * Both checks read the same flags: premium or promo users lose the pro sticker and get the
	 * capturing screenshot action; everyone else sees the sticker and gets the purchase prompt.
	 */
	private void packMainMenu() {
        if (DataDelegate.premium || DataDelegate.promoUser) {
            mainMenu.findViewById(R.id.pro_sticker).setVisibility(GONE);
        } else {
            mainMenu.findViewById(R.id.pro_sticker).setVisibility(VISIBLE);
        }

        if (DataDelegate.premium || DataDelegate.promoUser) {
            screenshotButtonRunnable = screenshotButtonRunnablePRO;
        } else {
            screenshotButtonRunnable = screenshotButtonRunnableFree;
        }

        packMainMenuButton(mainMenu.findViewById(R.id.settings_button), settingsButtonRunnable);
		packMainMenuButton(mainMenu.findViewById(R.id.screenshot_button), screenshotButtonRunnable);
		packMainMenuButton(mainMenu.findViewById(R.id.reload_button), reloadButtonRunnable);
		packMainMenuButton(mainMenu.findViewById(R.id.about_button), aboutButtonRunnable);
    }

	/**
	 * Clicks post the action to the main-looper handler instead of running it inside onClick, so
	 * it runs after the click dispatch has finished.
	 */
	private void packMainMenuButton(View button, final Runnable runnable) {
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
                handler.post(runnable);
			}
		});
	}

	/**
	 * Ctrl, Alt, Shift, Win and Cmd are toggle buttons that stay down until tapped again; the
	 * other keys send a single press per tap.
	 */
	private void createFunctionalKeyboardPanel() {
		this.createCtrlAltDeleteKeyboardKey(R.id.ctrl_alt_del);
		this.createClickableKeyboardKey(R.id.esc_button, 0xFF1B);
		this.createClickableKeyboardKey(R.id.tab_button, 0xFF09);
		this.createHoldableKeyboardKey(R.id.ctrl_button, 0xFFE3);
		this.createHoldableKeyboardKey(R.id.alt_button, 0xFFE9);
		this.createHoldableKeyboardKey(R.id.shift_button, 0xFFE1);
		this.createHoldableKeyboardKey(R.id.win_button, 0xFFEB);
		this.createHoldableKeyboardKey(R.id.cmd_button, 0xFFEB);
		this.createClickableKeyboardKey(R.id.left_arrow_button, 0xFF51);
		this.createClickableKeyboardKey(R.id.up_arrow_button, 0xFF52);
		this.createClickableKeyboardKey(R.id.right_arrow_button, 0xFF53);
		this.createClickableKeyboardKey(R.id.down_arrow_button, 0xFF54);
	}

	/**
	 * These buttons live in the extended panel, so they go through the overload that takes a
	 * panel; the two-argument overload searches functionalPanel.
	 */
	private void createExtendedFunctionalKeyboardPanel() {
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.insert_button, 0xFF63);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.delete_button, 0xFFFF);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.home_button, 0xFF50);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.end_button, 0xFF57);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.page_up_button, 0xFF55);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.page_down_button, 0xFF56);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f1_button, 0xFFBE);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f2_button, 0xFFBF);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f3_button, 0xFFC0);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f4_button, 0xFFC1);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f5_button, 0xFFC2);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f6_button, 0xFFC3);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f7_button, 0xFFC4);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f8_button, 0xFFC5);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f9_button, 0xFFC6);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f10_button, 0xFFC7);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f11_button, 0xFFC8);
		this.createClickableKeyboardKey(extendedFunctionalPanel,
				R.id.f12_button, 0xFFC9);
	}

	/**
	 * All three keys go down before any is released, so the remote side sees them held together;
	 * they are released in the same order they were pressed.
	 */
	private void createCtrlAltDeleteKeyboardKey(int id) {
		Button button = (Button) functionalPanel.findViewById(id);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				connection.sendKey(0xFFE3, true); // ctrl
				connection.sendKey(0xFFE9, true); // alt
				connection.sendKey(0xFFFF, true); // delete
				connection.sendKey(0xFFE3, false); // ctrl
				connection.sendKey(0xFFE9, false); // alt
				connection.sendKey(0xFFFF, false); // delete
			}
		});
	}

	private void createClickableKeyboardKey(int id, final int keymapEvent) {
		this.createClickableKeyboardKey(functionalPanel, id, keymapEvent);
	}

	private void createClickableKeyboardKey(View panel, int id,
			final int keymapEvent) {
		Button button = (Button) panel.findViewById(id);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				connection.sendKeyPressed(keymapEvent);
			}
		});

	}

	/**
	 * A check sends a down and an uncheck sends an up, whether the change comes from a tap or from
	 * releaseKeyboardKey, and the emulator's hold for the code follows the same state.
	 */
	private void createHoldableKeyboardKey(int id, final int keymapEvent) {
		ToggleButton button = (ToggleButton) functionalPanel.findViewById(id);
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				keyboardEmulator.setHold(keymapEvent, isChecked);
				connection.sendKey(keymapEvent, isChecked);
			}
		});
	}

	/**
	 * Passes a first-time flag and the day count from Utils.countDaysLeft as extras for
	 * SaleActivity.
	 */
	private void showSaleActivity() {
		Intent intent = new Intent(activity, SaleActivity.class);
		intent.putExtra("show-sale-first-time", true);
		intent.putExtra("sale-days-left", Utils.countDaysLeft());
        activity.startActivity(intent);
	}

	/**
	 * Returns the measured height, so it is 0 until extendedKeyboard has been through a measure
	 * pass.
	 */
	public int getExtendedKeyboardHeight() {
		return extendedKeyboard.getMeasuredHeight();
	}


	public void clearText() {
		keyboardEmulator.clearText();
	}
}

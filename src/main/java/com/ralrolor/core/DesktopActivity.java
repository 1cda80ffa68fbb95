/*
 * Runs a remote desktop session screen. onCreate loads the current connection's stored settings,
 * then either shows a progress dialog and starts SSHTunnelService, waiting for its local
 * broadcast, or calls continueConnection directly. continueConnection wires the desktop, toolbar,
 * cursor and keyboard views to a Connection that runs on its own thread and asks for a password
 * through PasswordRetriever when none is held. Back calls cleanResources, which saves mode and
 * cursor position, stops the connection and tunnel, and shows a disconnecting dialog; the activity
 * then finishes on the DISCONNECTED broadcast. rfbSessionStopped ends the session on failure, and
 * state is shared through static fields of DataDelegate and LoginActivity.message.
 */
package com.ralrolor.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.backend.keyboard.KeyboardEmulator;
import com.ralrolor.core.backend.ssh.SSHTunnelService;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.backend.storage.CursorPosition;
import com.ralrolor.core.billing.BillingHelper;
import com.ralrolor.core.ui.dialogs.AboutDialog;
import com.ralrolor.core.ui.dialogs.BuyPremiumDialog;
import com.ralrolor.core.ui.dialogs.ExceptionDialog;
import com.ralrolor.core.ui.dialogs.PasswordDialog;
import com.ralrolor.core.ui.dialogs.SettingsDialog;
import com.ralrolor.core.ui.dialogs.TryLowQualityDialog;
import com.ralrolor.core.ui.views.CursorView;
import com.ralrolor.core.ui.views.DesktopImageView;
import com.ralrolor.core.ui.views.MenuButtonView;
import com.ralrolor.core.ui.views.ToolbarView;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.core.utils.Utils;
import com.ralrolor.rfb.IRequestString;
import com.ralrolor.rfb.IRfbSessionListener;

public class DesktopActivity extends Activity implements SensorEventListener, IRfbSessionListener {

	private static final String SCREEN_LABEL = "Desktop";
	public static final String SSH_IS_CONNECTED_MESSAGE = "ssh-is-connected";
	public static final String SSH_CONNECTION_LOST = "ssh-is-lost";
	public static final String SSH_NEEDS_PASSWORD = "ssh-needs-password";
	public static final String DISCONNECTED = "connection-successfuly-disconnected";
	private Handler handler;
	private PasswordDialog passwordDialog;
	private Context context;
	/**
	 * A connected tunnel dismisses the SSH progress dialog and starts the RFB connection, and a
	 * lost tunnel finishes the activity. DISCONNECTED finishes only when disconnectingDialog
	 * exists, which cleanResources creates whenever a connection was built, so a stray
	 * DISCONNECTED before that is ignored.
	 */
	private BroadcastReceiver sshServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SSH_IS_CONNECTED_MESSAGE)) {
				if (sshConnectionDialog != null) {
					sshConnectionDialog.dismiss();
				}
				continueConnection();
			} 
			if(intent.getAction().equals(SSH_CONNECTION_LOST)) {
				if (sshConnectionDialog != null)
					sshConnectionDialog.dismiss();
				finish();
			}
			if(intent.getAction().equals(DISCONNECTED)) {
				if (disconnectingDialog != null) {
					disconnectingDialog.dismiss();
					finish();
				}
			}
			
		}
	};

	private DesktopImageView desktopView;
	private ToolbarView toolbarView;
	private Connection connection;
	private ConnectionItemSettings connectionItemSettings;
	private Intent sshIntent;
	private ProgressDialog sshConnectionDialog;
	private ProgressDialog disconnectingDialog;
	private BillingHelper billingHelper;
	private SensorManager sensorManager;
	private long startSessionTime;
	private SettingsDialog currentDialog;
	/**
	 * Milliseconds a session must last before cleanResources counts it as a successful SSH
	 * session.
	 */
	private static final long SUCCESSFUL_SESSION = 30 * 1000; // 30 secs

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.desktop);
        WindowManager w = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Point size = new Point();
        // getSize needs API 13; older devices fall back to the deprecated width and height
        // getters. The size is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            w.getDefaultDisplay().getSize(size);
        } else {
            size.x = w.getDefaultDisplay().getWidth();
            size.y = w.getDefaultDisplay().getHeight();
        }
        Log.d("Remote Ripple. Size.", "Width: " + size.x + ". Height: " + size.y);
		context = this;
		startSessionTime = System.currentTimeMillis();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		handler = new Handler(getMainLooper());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SSH_IS_CONNECTED_MESSAGE);
		intentFilter.addAction(SSH_CONNECTION_LOST);
		intentFilter.addAction(SSH_NEEDS_PASSWORD);
		intentFilter.addAction(DISCONNECTED);
		LocalBroadcastManager.getInstance(this).registerReceiver(sshServiceReceiver,
				intentFilter);
		// Settings are looked up by DataDelegate.currentConnectionID, so that id must be set
		// before this activity starts; the adapter is closed right after the single read.
		ConnectionsDBAdapter connectionsDBAdapter = new ConnectionsDBAdapter(this);
		connectionsDBAdapter.open();
		connectionItemSettings = connectionsDBAdapter
				.getConnectionItemSettings(DataDelegate.currentConnectionID);
		connectionsDBAdapter.close();
		// On the SSH path the progress dialog stays up until the receiver gets
		// SSH_IS_CONNECTED_MESSAGE. Cancelling it stops the tunnel service and finishes.
		if (connectionItemSettings.isUseSsh()) {
			sshConnectionDialog = new ProgressDialog(this);
			sshConnectionDialog.setTitle(R.string.establishSSH);
			sshConnectionDialog.setMessage("HOST: "
					+ connectionItemSettings.getSshHostName() + "\nPORT: "
					+ connectionItemSettings.getSshPortNumber());
			sshConnectionDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							context.stopService(sshIntent);
							DesktopActivity.this.finish();
						}
					});
			sshConnectionDialog.show();
			establishSSH();
		} else {
			continueConnection();
		}

	}

	/**
	 * Sends both the target host and port and the SSH credentials and fingerprint to the tunnel
	 * service as extras. The intent is kept in sshIntent so the cancel listener and cleanResources
	 * can stop the same service.
	 */
	protected void establishSSH() {
		sshIntent = new Intent(this, SSHTunnelService.class);
		sshIntent.putExtra("host", connectionItemSettings.getHost());
		sshIntent.putExtra("port", connectionItemSettings.getPort());
		sshIntent.putExtra("ssh_host", connectionItemSettings.getSshHostName());
		sshIntent.putExtra("ssh_port", connectionItemSettings.getSshPortNumber());
		sshIntent.putExtra("ssh_username", connectionItemSettings.getSshUserName());
		sshIntent.putExtra("ssh_password", connectionItemSettings.getSshPassword());
		sshIntent.putExtra("ssh_fingerprint", connectionItemSettings.getFingerPrint());
		startService(sshIntent);
	}

	/**
	 * Runs either from onCreate or from the broadcast receiver after the tunnel is up. Both run on
	 * the main thread, so the layout listener below fires only after desktopView has been assigned
	 * further down.
	 */
	protected void continueConnection() {
		final View view = findViewById(R.id.desktop_layout);
		
		ViewTreeObserver observer = view.getViewTreeObserver();
		// Estimates the height hidden by the soft keyboard plus the extended keyboard row.
		// Example: root height 1920 and visible frame 0..1000 give 920, plus an extended row of
		// 100, so 1020 is passed on. The update is skipped when the visible height equals the
		// extended row's height.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				//r will be populated with the coordinates of your view that area still visible.
				Rect r = new Rect();
				view.getWindowVisibleDisplayFrame(r);

				int screenHeight = view.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom - r.top) + view.findViewById(R.id.extended_keyboard).getHeight();
				if (heightDifference != screenHeight) {
					desktopView.updateKeyboardHeight(heightDifference);
				}

			}
		});
		
		// On the SSH path this runs after onStart, so the helper onStart created is disposed
		// before it is replaced. The new helper is the one handed to the toolbar below.
		if (billingHelper != null) {
			billingHelper.dispose(); // the one onStart made
		}
		billingHelper = new BillingHelper(this);
		toolbarView = new ToolbarView(this);
		desktopView = (DesktopImageView) findViewById(R.id.desktop_canvas);
		passwordDialog = new PasswordDialog(DesktopActivity.this);
		// Closing the password dialog without submitting stops the connection and finishes.
		// Finishing also ends PasswordRetriever's wait loop through isFinishing.
		passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!passwordDialog.isPasswordSubmitted()) {
					desktopView.dismissConnectionDialog();
					connection.stop();
					finish();
				}
			}
		});
		final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		final CursorView cursorView = (CursorView) findViewById(R.id.cursor_view);
		final MenuButtonView menuButtonView = (MenuButtonView) findViewById(R.id.menu_button_view);
		cursorView.setMenuButtonView(menuButtonView);
		// Posted to the main looper so the connection dialog is built after this method returns.
		// Cancelling it stops the connection and leaves the activity.
		handler.post(new Runnable() {
			@Override
			public void run() {
				desktopView.createConnectionDialog(connectionItemSettings);
				desktopView.getConnectionDialog().setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								connection.stop();
								DesktopActivity.this.finish();
							}
						});
			}
		});
		final KeyboardEmulator keyboardEmulator = (KeyboardEmulator) findViewById(R.id.fake_edit_text);
		IRequestString passwordRetriever = new PasswordRetriever();
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		connection = new Connection(connectionItemSettings,
				passwordRetriever, desktopView, this, clipboard, this);
		// The handler runs posts in order, so the connection thread starts only after the
		// dialog-creating runnable above has run. The connection runs off the main thread, which
		// PasswordRetriever's blocking wait relies on.
		handler.post(new Runnable() {
			@Override
			public void run() {
				new Thread(connection).start();
			}
		});
		final Activity activity = this;
		final Button popup = (Button) findViewById(R.id.popup);
		// Opens the try-demo dialog for the current connection and then hides the button through a
		// post, so it is not offered again.
		popup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TryLowQualityDialog dialog = new TryLowQualityDialog(activity, TryLowQualityDialog.DemoDialogType.TYPE_TRY_DEMO, connection);
				dialog.show();
				handler.post(new Runnable() {
					@Override
					public void run() {
						popup.setVisibility(View.GONE);
					}
				});
			}
		});
		desktopView.packWith(connection, toolbarView, cursorView, popup, vibrator);
		toolbarView.packWith(this, connection, keyboardEmulator,
				findViewById(R.id.extended_keyboard),
				findViewById(R.id.extended_keyboard_older_froyo),
				findViewById(R.id.main_menu), billingHelper);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		cursorView.setToolbar(toolbarView, (LinearLayout)findViewById(R.id.scroller_layout));
		keyboardEmulator.setConnection(connection);
		findViewById(R.id.fit_to_screen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desktopView.fitToScreen();
            }
        });
        final Button hideMouseToolButton = (Button) findViewById(R.id.hide_mouse_tool_button);
        // Toggles the mouse tool. The button label always names the action the next click will
        // perform, and the main menu is closed afterwards.
        hideMouseToolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cursorView.isMouseToolVisible()) {
                    cursorView.hideMouseTool();
                    hideMouseToolButton.setText(R.string.show_mouse_tool_text);
                } else {
                    cursorView.showMouseTool();
                    hideMouseToolButton.setText(R.string.hide_mouse_tool_text);
                }
                toolbarView.hideMainMenu();
                UniversalTracker.logEvent("UX", "Start To Use", "Hide/show mouse tool");
            }
        });

        // Called again here because calls made before desktopView was assigned had no effect.
        checkSwitchedOrientation();
        // The first thumbnail attempt runs 10 s after connecting. While takeThumbnail returns
        // false, the runnable reposts itself every 5 s.
        Runnable takeThumbnailRunnable = new Runnable() {
            @Override
            public void run() {
                if (!desktopView.takeThumbnail()) {
                    desktopView.postDelayed(this, 5000);
                }
            }
        };
        desktopView.postDelayed(takeThumbnailRunnable, 10000);
	}

	/**
	 * Undoes the receiver registration from onCreate. A still-showing disconnecting dialog is
	 * dismissed so its window is not leaked past the activity.
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				sshServiceReceiver);
		sensorManager.unregisterListener(this);
		if (disconnectingDialog != null && disconnectingDialog.isShowing()) {
			disconnectingDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Uses the menu key to toggle the custom main menu. Returning false keeps the system options
	 * menu from opening.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (toolbarView.isMainMenuShown()) {
			toolbarView.hideMainMenu();
		} else {
			toolbarView.showMainMenu();
		}
		return false;
	}

	/**
	 * The first back press only hides an open keyboard. Otherwise the cancel message for the login
	 * screen is set and cleanResources starts the disconnect; finishing waits for the DISCONNECTED
	 * broadcast.
	 */
	@Override
	public void onBackPressed() {
		if (toolbarView.isKeyboardShown()) {
			toolbarView.hideKeyboard();
		} else {
			LoginActivity.message = "Canceled by user.";
			desktopView.takeThumbnail();
			cleanResources();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		if (itemId == R.id.settings) {
			// Dialog ids must match the cases in onCreateDialog; any unmatched id, such as ABOUT_DIALOG here,
			// falls to the About dialog.
			showDialog(Utils.SETTINGS_DIALOG);
			result = true;
		} else if (itemId == R.id.about) {
			showDialog(Utils.ABOUT_DIALOG);
			result = true;
		} else if (itemId == R.id.refresh) {
			// Refresh sends the request but leaves result false.
			connection.sendRefresh();
		}
		return result;
	}

	/**
	 * Activity.showDialog calls this only the first time an id is used and then reuses the dialog.
	 * The SettingsDialog therefore keeps the settings object it was built with. PASSWORD_DIALOG
	 * hands back the shared passwordDialog that PasswordRetriever polls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case Utils.EXCEPTION_DIALOG: {
			dialog = new ExceptionDialog(this);
			break;
		}
		case Utils.PASSWORD_DIALOG: {
			dialog = passwordDialog;
			break;
		}
		case Utils.BUY_PREMUIM: {
			dialog = new BuyPremiumDialog(this);
			break;
		}
		case Utils.SETTINGS_DIALOG: {
			currentDialog = new SettingsDialog(this, connection.getSettings());
			dialog = currentDialog;
			break;
		}
		default: {
			// Records where a purchase started. When the About dialog is dismissed after the user
			// chose to pay, SaleActivity opens.
			DataDelegate.canBuyHere = "Desktop: About Dialog";
			final AboutDialog aboutDialog = new AboutDialog(this, billingHelper);
			aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (aboutDialog.isWantToPay()) {
						showSaleActivity();
					}
				}
			});
			dialog = aboutDialog;
			break;
		}
		}
		return dialog;
	}

	/**
	 * Supplies the session password on request. A stored non-empty DataDelegate.password is
	 * returned at once; otherwise the user is prompted.
	 */
	public class PasswordRetriever implements IRequestString {

		@Override
		public String getResult() {
			String password = DataDelegate.password;
			// Calling "".equals first keeps the check valid when password is null.
			if ("".equals(password) || password == null) {
				// show the password dialog and wait until it is submitted
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						passwordDialog.show();
					}
				});
				// Busy-waits on the calling thread, polling every 500 ms, until the password is
				// submitted or the dialog closed without it has finished the activity. The dialog
				// is shown through the main-looper handler, so this must run off the main thread;
				// on the main thread the posted show would never run and the loop would never end.
				while (!passwordDialog.isPasswordSubmitted() && !isFinishing()) {
					SystemClock.sleep(500);

				}
				// When the user asked to save it, the password is written to the current
				// connection's row before it is returned.
				if (passwordDialog.isShouldSavePassword()) {
					ConnectionsDBAdapter connectionsDBAdapter = new ConnectionsDBAdapter(
							getApplicationContext());
					connectionsDBAdapter.open();
					connectionsDBAdapter.updatePassword(
							DataDelegate.currentConnectionID,
							DataDelegate.password);
					connectionsDBAdapter.close();
				}
				// Re-read after the wait so the value left in DataDelegate.password is returned.
				// If the activity finished instead, this may still be empty or null.
				password = DataDelegate.password;
			}

			return password;

		}

	}

	/**
	 * Orientation changes and sensor events both recompute the screen frame for the desktop view.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		checkSwitchedOrientation();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		checkSwitchedOrientation();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The billing result is handled first, then settings spinners and the main menu are refreshed
	 * so they reflect any purchase.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		billingHelper.handleActivityResult(requestCode, resultCode, data);
		if (currentDialog != null) {
			currentDialog.notifySpinner();
		}
		toolbarView.repackMainMenu();
		if (toolbarView.settingsDialogIsNotNull()) {
			toolbarView.notifySpinner();
		}
	}

	/**
	 * A new BillingHelper is created on every start and disposed in onStop, so each visible period
	 * has its own helper.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		UniversalTracker.onStart(this, SCREEN_LABEL);
		DataDelegate.lastView = "desktop";
		DataDelegate.startTime = System.currentTimeMillis();
		billingHelper = new BillingHelper(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		UniversalTracker.onStop(this);
		billingHelper.dispose();
	}

	/**
	 * A null message becomes the generic error, and memory failures map to the out-of-memory text.
	 * A message starting with "Auth", such as "Auth failed", clears the saved password so the next
	 * attempt prompts again. The resulting text is left in LoginActivity.message before finishing.
	 */
	@Override
	public void rfbSessionStopped(String message) {
		desktopView.cleanResources();
		System.gc();
		if (message == null) {
			message = getResources().getString(
					R.string.unexpectedly_exception);
		}
		if (message.contains("OutOfMemory")
				|| message.contains("bitmap size exceeds")
				|| message.contains("Out of memory")) {
			message = getResources().getString(
					R.string.out_of_memory);
		}
		if (message.startsWith("Auth")) {
			ConnectionsDBAdapter connectionsDBAdapter = new ConnectionsDBAdapter(
					getApplicationContext());
			connectionsDBAdapter.open();
			connectionsDBAdapter.
				updatePassword(DataDelegate.currentConnectionID, null);
			connectionsDBAdapter.close();
		}
		LoginActivity.message = Utils.generateExceptionString(message, getResources());
		finish();
	}

	/**
	 * Runs the disconnect sequence in order: save mode, count a successful SSH session, reset demo
	 * flags, dispose billing, save the cursor, stop the connection and tunnel, then release the
	 * views.
	 */
	private synchronized void cleanResources() {
		saveCurrentMode();

		// Counts SSH sessions only for users who are neither premium nor promo, and only if the
		// session lasted over SUCCESSFUL_SESSION. Example: back pressed 45000 ms after onCreate
		// exceeds 30000, so the stored count goes from 2 to 3.
		if (!DataDelegate.premium && !DataDelegate.promoUser &&
                connectionItemSettings != null && connectionItemSettings.isUseSsh() &&
                System.currentTimeMillis() - startSessionTime > SUCCESSFUL_SESSION) {
			SharedPreferences prefs = getSharedPreferences("PREFERENCES_STORAGE", 0);
			int successfulSessions = prefs.getInt("ssh-success-sessions", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ssh-success-sessions", ++successfulSessions);
			editor.commit();
			// Log for analytics
			UniversalTracker.logEvent("PRO Suggestion", "SSH Suggestion", "Successful SSH session!");
		}
		DataDelegate.suggestedDemoInThisSession = false;
		DataDelegate.acceptedDemoInThisSession = false;
		billingHelper.dispose();
		// The cursor, view matrix and resolution are saved together, but only when the view has a
		// resolution and the connection is not marked for deletion.
		if (connection != null && desktopView != null && !DataDelegate.shouldDeleteConnection && desktopView.getResolution() != null) {
			CursorPosition cursorPosition  = new CursorPosition(
					desktopView.getCursorPosition(),
					desktopView.getMatrixValues(),
					desktopView.getResolution());
			ConnectionsDBAdapter connectionsDBAdapter = new ConnectionsDBAdapter(this);
			connectionsDBAdapter.open();
			connectionsDBAdapter.saveCursorPosition(DataDelegate.currentConnectionID, cursorPosition);
			connectionsDBAdapter.close();
		}
		// Besides showing progress, a non-null disconnectingDialog is what lets the receiver
		// finish the activity on DISCONNECTED.
		if (connection != null) {
			disconnectingDialog = new ProgressDialog(this);
			disconnectingDialog.setTitle(R.string.disconnecting_text);
			disconnectingDialog.setMessage(getString(R.string.disconnecting_text));
			disconnectingDialog.show();
			connection.stop();
		}
		if (sshIntent != null) {
			stopService(sshIntent);
		}
		if (desktopView != null && desktopView.isEnabled()) {
			desktopView.dismissConnectionDialog();
			desktopView.cleanResources();
		}
		if (toolbarView != null && toolbarView.isEnabled()) {
			toolbarView.cleanResources();
		}
	}

	/**
	 * Stores the current DataDelegate.mode for this connection unless the connection is marked for
	 * deletion.
	 */
	private void saveCurrentMode() {
		if (!DataDelegate.shouldDeleteConnection) {
			ConnectionsDBAdapter connectionsDBAdapter = new ConnectionsDBAdapter(
					this);
			connectionsDBAdapter.open();
			connectionsDBAdapter.saveMode(DataDelegate.currentConnectionID,
					DataDelegate.mode);
			connectionsDBAdapter.close();
		}
	}

	/**
	 * Builds the display rectangle, using getRectSize on API 13 and newer and the deprecated
	 * getters before that. Its bottom is passed through Utils.convertY before the desktop view
	 * receives it. The update is skipped until continueConnection has assigned desktopView.
	 */
	private void checkSwitchedOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		Rect screenFrame;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenFrame = new Rect();
			display.getRectSize(screenFrame);
		} else {
			screenFrame = new Rect(0, 0, display.getWidth(), display.getHeight());
		}
		screenFrame.bottom = Utils.convertY(screenFrame.bottom);
		if (desktopView != null) {
			desktopView.setScreenFrame(screenFrame);
			((MenuButtonView) findViewById(R.id.menu_button_view)).updateOrientation();
		}
	}
	
	/**
	 * Opens the sale screen as a first-time showing, passing the day count from
	 * Utils.countDaysLeft.
	 */
	private void showSaleActivity() {
		Intent i = new Intent(getApplicationContext(), SaleActivity.class);
		i.putExtra("show-sale-first-time", true);
		i.putExtra("sale-days-left", Utils.countDaysLeft());
		startActivity(i);
	}
}

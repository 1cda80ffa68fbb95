/*
 * Runs the start screen: onCreate loads the premium, demo and SSH-trial flags from shared
 * preferences into the static DataDelegate fields, counts the launch for the rating prompt and,
 * when a link opened the activity, saves and starts that link's connection. refreshList reads the
 * saved rows from ConnectionsDBAdapter into connections on every resume and after each change.
 * connectTo is the only way into DesktopActivity: it applies the SSH trial rule, copies the row
 * into DataDelegate and starts the desktop for a result, so that onActivityResult can drop a
 * connection kept for one session only.
 */
package com.ralrolor.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.backend.ViewerMode;
import com.ralrolor.core.backend.VncUriScheme;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.billing.BillingHelper;
import com.ralrolor.core.ui.dialogs.BuyPremiumDialog;
import com.ralrolor.core.ui.dialogs.ExceptionDialog;
import com.ralrolor.core.ui.dialogs.NewConnectionDialog;
import com.ralrolor.core.ui.dialogs.RateUsDialog;
import com.ralrolor.core.ui.dialogs.ReplaceConnectionItemDialog;
import com.ralrolor.core.ui.dialogs.TrySSHDialog;
import com.ralrolor.core.ui.views.list.ConnectionListAdapter;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.core.utils.UriParseException;
import com.ralrolor.core.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * The start screen: the saved connections, and the way into a new, edited or linked one.
 */
public class LoginActivity extends Activity {

	/**
	 * Request code for DesktopActivity; onActivityResult uses it to recognise the end of a desktop
	 * session.
	 */
	private static final int DESKTOP_REQUEST = 1;
	/**
	 * The demo counts as expired one day after the start time stored in preferences.
	 */
	private static final long DEMO_DURATION = Utils.MILLIS_IN_DAY;

	/**
	 * Set by the screens that end a session; a non-empty message is shown when the list comes back.
	 */
	public static String message = "";

	/**
	 * Holds the rows in the order the list shows them, so a list position indexes it directly;
	 * refreshList replaces it as a whole.
	 */
	private ArrayList<ConnectionItemSettings> connections = new ArrayList<ConnectionItemSettings>();
	/**
	 * Created in onCreate and disposed in onDestroy; every activity result passes through it
	 * first.
	 */
	private BillingHelper billingHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		UniversalTracker.initGaTracker(this);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Kept in the shared DataDelegate so that other screens can read the screen density.
		DataDelegate.dpi = displayMetrics.densityDpi;

		SharedPreferences prefs = getSharedPreferences(Utils.PREFERENCES_STORAGE, MODE_PRIVATE);
		// The stored premium flag is used at once, and also passed to the billing query below,
		// which can correct it later.
		boolean savedPremium = prefs.getBoolean(Utils.PREMIUM, false);
		DataDelegate.premium = savedPremium;
		DataDelegate.promoUser = prefs.getBoolean(Utils.PROMO_USER, false);
		DataDelegate.acceptedDemo = prefs.getBoolean(DataDelegate.ACCEPTED_DEMO, false);
		// Example: the demo was accepted with a start time of T, so it counts as expired once the
		// clock passes T plus one day; a missing start time reads as 0, and an accepted demo then
		// counts as expired at once.
		long demoStart = prefs.getLong(DataDelegate.ACCEPTED_DEMO_START_TIMESTAMP, 0);
		DataDelegate.expiredDemo = DataDelegate.acceptedDemo
				&& System.currentTimeMillis() > demoStart + DEMO_DURATION;
		DataDelegate.acceptedSSHDemo = prefs.getBoolean(DataDelegate.ACCEPTED_SSH_DEMO, false);
		billingHelper = new BillingHelper(this);
		billingHelper.queryPurchasedPremium(savedPremium);

		ListView list = (ListView) findViewById(R.id.hosts_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the id is taken from the list; connectTo reads the rest from the database
				// again.
				connectTo(connections.get(position).getId(), false);
			}
		});
		findViewById(R.id.new_connection_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the shared fields first, so the new-connection dialog does not start from
				// the last connection's values.
				DataDelegate.toDefault();
				DataDelegate.currentConnectionID = null; // a new connection carries no saved row's settings
				showConnectionDialog(NewConnectionDialog.NEW);
			}
		});

		// Runs on every onCreate, so each creation of this activity counts as one launch.
		rateIfDue(prefs);
		if (getIntent().getData() != null) {
			openLink(getIntent().getData());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		UniversalTracker.onStart(this, "Connection List");
		// Lets other code tell that the connection list is the current screen.
		DataDelegate.lastView = DataDelegate.CONNECTIONS_VIEW;
	}

	@Override
	protected void onStop() {
		super.onStop();
		UniversalTracker.onStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is reloaded on every resume, so rows added or removed while another screen was
		// open show up.
		refreshList();
		if (!"".equals(message)) {
			// Goes through onCreateDialog, which builds an ExceptionDialog for this id.
			showDialog(Utils.EXCEPTION_DIALOG);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The billing helper sees every result, whatever its request code.
		billingHelper.handleActivityResult(requestCode, resultCode, data);
		// A connection kept for one session only is gone once that session is over.
		if (requestCode == DESKTOP_REQUEST && DataDelegate.shouldDeleteConnection) {
			// Uses the id that connectTo stored before starting the desktop.
			removeConnection(DataDelegate.currentConnectionID);
			DataDelegate.shouldDeleteConnection = false;
		}
	}

	@Override
	protected void onDestroy() {
		billingHelper.dispose();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only BUY_PREMUIM gets the purchase dialog; every other id, EXCEPTION_DIALOG included,
		// gets an ExceptionDialog.
		if (id == Utils.BUY_PREMUIM) {
			return new BuyPremiumDialog(this);
		}
		return new ExceptionDialog(this);
	}

	/**
	 * Answers the edit and remove buttons of the row at position.
	 */
	public void checkAction(int actionId, int position) {
		ConnectionItemSettings item = connections.get(position);
		// Set before either action, so both the edit dialog and the removal work on this row.
		DataDelegate.currentConnectionID = item.getId();
		if (actionId == R.id.edit) {
			// The edit dialog starts from the row's mode and port, carried in DataDelegate.
			DataDelegate.mode = item.getMode();
			DataDelegate.port = item.getPort();
			showConnectionDialog(NewConnectionDialog.EDIT);
		} else if (actionId == R.id.remove) {
			removeConnection(item.getId());
		}
	}

	private void removeConnection(String id) {
		// Opens and closes the database on each call; the list is then rebuilt from the rows that
		// remain.
		ConnectionsDBAdapter db = new ConnectionsDBAdapter(this).open();
		db.removeConnection(id);
		db.close();
		refreshList();
	}

	private void showConnectionDialog(int type) {
		final NewConnectionDialog dialog = new NewConnectionDialog(this);
		dialog.setType(type);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The list is rebuilt first, so a saved or edited row shows even when no
				// connection follows.
				refreshList();
				if (dialog.getReturnState() == NewConnectionDialog.CONNECT) {
					// Connects to whatever DataDelegate.currentConnectionID holds when the dialog
					// closes.
					connectTo(DataDelegate.currentConnectionID, false);
				}
			}
		});
		dialog.show();
	}

	private void refreshList() {
		ConnectionsDBAdapter db = new ConnectionsDBAdapter(this).open();
		connections = db.selectAllRows();
		db.close();
		// Thumbnails are PNG files named by connection id in this directory on external storage; a
		// row without a file keeps no thumbnail.
		String dir = Environment.getExternalStorageDirectory() + getString(R.string.thumbnails_path);
		for (ConnectionItemSettings item : connections) {
			File thumbnail = new File(dir, item.getId() + ".png");
			if (thumbnail.exists()) {
				item.setThumbnail(BitmapFactory.decodeFile(thumbnail.getPath()));
			}
		}
		((ListView) findViewById(R.id.hosts_list)).setAdapter(
				new ConnectionListAdapter(this, R.layout.single_row, connections, true));
	}

	/**
	 * Starts the desktop for the saved row with this id; a row kept for this session only is
	 * removed when the session is over, or when the SSH trial rule stops it before.
	 */
	private void connectTo(final String id, final boolean forThisSessionOnly) {
		// The row and its password are read fresh, so edits made since the list was built are
		// used.
		ConnectionsDBAdapter db = new ConnectionsDBAdapter(this).open();
		ConnectionItemSettings item = db.getConnectionItemSettings(id);
		DataDelegate.password = db.getPassword(id);
		db.close();
		// SSH is PRO: a free user goes through it only within the trial, as NewConnectionDialog rules.
		if (item.isUseSsh() && !DataDelegate.premium && !DataDelegate.promoUser) {
			DataDelegate.canBuyHere = "Connections: PRO suggestion for SSH";
			// The counter is read from preferences on each attempt; with 0 or 1 successful SSH
			// sessions the trial goes on, and from 2 on it is over.
			DataDelegate.expiredSSHDemo = getSharedPreferences(Utils.PREFERENCES_STORAGE, MODE_PRIVATE)
					.getInt(DataDelegate.SSH_SUCCESS_SESSIONS, 0) > 1;
			if (DataDelegate.expiredSSHDemo) {
				showDialog(Utils.BUY_PREMUIM);
				// A one-session row is removed when the purchase dialog blocks it, because no
				// session will end to remove it.
				if (forThisSessionOnly) {
					removeConnection(id);
				}
				return;
			}
			if (!DataDelegate.acceptedSSHDemo) {
				TrySSHDialog trial = new TrySSHDialog(this);
				trial.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Once the trial is accepted, the repeated call passes this check and only
						// the session counter can still stop it.
						if (DataDelegate.acceptedSSHDemo) {
							connectTo(id, forThisSessionOnly);
						} else if (forThisSessionOnly) {
							removeConnection(id);
						}
					}
				});
				trial.show();
				return;
			}
		}
		// DesktopActivity reads the connection from these shared fields, not from the intent.
		DataDelegate.currentConnectionID = id;
		DataDelegate.name = item.getName();
		DataDelegate.host = item.getHost();
		DataDelegate.port = item.getPort();
		DataDelegate.mode = item.getMode();
		// Read again by onActivityResult when the desktop returns.
		DataDelegate.shouldDeleteConnection = forThisSessionOnly;
		startActivityForResult(new Intent(this, DesktopActivity.class), DESKTOP_REQUEST);
	}

	private void rateIfDue(SharedPreferences prefs) {
		// Once the user has rated or declined, launches are no longer counted.
		if (prefs.getBoolean(Utils.NEVER_RATE_PREF, false) || prefs.getBoolean(Utils.RATED_PREF, false)) {
			return;
		}
		// Example: a stored count of 4 becomes 5 and is saved; the first launch time is stamped
		// only when it is still 0.
		long launches = prefs.getLong(Utils.LAUNCHES_COUNT_PREF, 0) + 1;
		long firstLaunch = prefs.getLong(Utils.FIRST_LAUNCH_PREF, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(Utils.LAUNCHES_COUNT_PREF, launches);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(Utils.FIRST_LAUNCH_PREF, firstLaunch);
		}
		editor.commit();
		// The dialog needs both the launch count and the days since the first launch to reach
		// their limits.
		if (launches >= Utils.LAUNCHES_UNTIL_RATE
				&& System.currentTimeMillis() >= firstLaunch + Utils.DAYS_UNTIL_RATE * Utils.MILLIS_IN_DAY) {
			new RateUsDialog(this).show();
		}
	}

	/**
	 * Opens a vnc:// link: its connection is saved (or replaces the saved one of that name, when
	 * the user says so) and started.
	 */
	private void openLink(Uri data) {
		final ConnectionItemSettings linked;
		try {
			// A port of -1 means the link gives none, so the default port is used.
			int port = VncUriScheme.getPort(data);
			linked = new ConnectionItemSettings(VncUriScheme.getHost(data),
					port == -1 ? Connection.DEFAULT_PORT_NUMBER : port, VncUriScheme.getImageQuality(data),
					VncUriScheme.isViewOnly(data) ? ViewerMode.VIEW_ONLY_MODE : ViewerMode.BASIC_MODE, VncUriScheme.getConnectionName(data),
					VncUriScheme.getVncPassword(data), VncUriScheme.getSshUsername(data),
					VncUriScheme.getSshHost(data), VncUriScheme.getSshPort(data),
					VncUriScheme.getSshPassword(data), null, VncUriScheme.useSSH(data));
		} catch (UriParseException e) {
			// The error goes into message; onResume, which follows onCreate, shows it in the
			// exception dialog.
			message = e.getMessage();
			return;
		}
		// A link that does not ask to save its connection gets a one-session row.
		final boolean keep = VncUriScheme.isSaveConnection(data);
		String existingId = null;
		ConnectionsDBAdapter db = new ConnectionsDBAdapter(this).open();
		// Rows match by name; if several rows share the name, the last one wins.
		for (ConnectionItemSettings item : db.selectAllRows()) {
			if (item.getName().equals(linked.getName())) {
				existingId = item.getId();
			}
		}
		if (existingId == null) {
			// No row has this name, so the link's connection is saved as a new row and started at
			// once.
			String id = db.saveConnection(linked);
			db.close();
			connectTo(id, !keep);
			return;
		}
		db.close();
		final String replacedId = existingId;
		final ReplaceConnectionItemDialog dialog = new ReplaceConnectionItemDialog(this,
				linked.getName(), linked.getHost(), linked.getPort());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				ConnectionsDBAdapter db = new ConnectionsDBAdapter(LoginActivity.this).open();
				String id;
				// Keeping both rows, and declining to save, both store a new row; DO_NOT_SAVE then
				// marks that row for removal after the session, as a link without save does.
				if (dialog.getReturnCode() == ReplaceConnectionItemDialog.REPLACE) {
					id = db.updateConnection(replacedId, linked);
				} else {
					id = db.saveConnection(linked);
				}
				db.close();
				connectTo(id, dialog.getReturnCode() == ReplaceConnectionItemDialog.DO_NOT_SAVE || !keep);
			}
		});
		dialog.show();
	}
}

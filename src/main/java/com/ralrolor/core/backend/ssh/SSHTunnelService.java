/*
 * Runs an SSH tunnel. onStartCommand reads the target and SSH credentials from the intent and
 * starts a connector thread that connects, checks the host key, authenticates and opens a local
 * port forward to the target. The forward's system-chosen local port is stored in
 * DataDelegate.sshPort, and results go to LoginActivity.message and the local broadcasts
 * "ssh-is-connected" and "ssh-is-lost". When the user must answer, the connector thread posts to
 * hostKeyHandler, which opens a dialog and registers hostKeyReceiver. The thread then waits on
 * passwordLock until the receiver gets the answer and notifies it.
 */
package com.ralrolor.core.backend.ssh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrolor.core.LoginActivity;
import com.ralrolor.core.backend.connection.ConnectionParams;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.ui.dialogs.FingerPrintDialog;
import com.ralrolor.core.ui.dialogs.SSHPasswordDialog;
import com.ralrolor.core.utils.DataDelegate;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.LocalPortForwarder;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.channel.LocalAcceptThread;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

public class SSHTunnelService extends Service implements ServerHostKeyVerifier, InteractiveCallback, ConnectionMonitor {
	private static final String TAG = "Remote Ripple. SSH";

	/**
	 * Static, so other components can see a connect or shutdown in progress; set by the connector
	 * thread in onStartCommand and by the disconnect thread in onDestroy.
	 */
	public  static volatile boolean isConnecting = false;
	public  static volatile boolean isStopping = false;										// True if SSH in process of shutting down 
	/**
	 * Monitor the connector thread waits on while a dialog is open, for both the host key and the
	 * password; hostKeyReceiver notifies it on every answer.
	 */
	private static final Object passwordLock = new Object();
	private Connection  connection;
	private LocalPortForwarder lpf;
	private ConnectionParams connectionSettings;
	/**
	 * Written by verifyServerHostKey and by hostKeyReceiver from the dialog answer, and returned
	 * by verifyServerHostKey after the wait.
	 */
	private boolean fingerPrintIsAccepted = false;
	private volatile boolean connected = false;

	public static final String FINGERPRINT_STATE = "finger-print-state";
	/**
	 * FINGER_PRINT_NEW and FINGER_PRINT_CHANGED travel under FINGERPRINT_STATE and tell the dialog
	 * whether no fingerprint was stored or the stored one differs; REQUEST_PASSWORD travels under
	 * MESSAGE_TYPE.
	 */
	public static final int	   FINGER_PRINT_NEW = 121;
	public static final int	   FINGER_PRINT_CHANGED = 12;
	public static final String FINGER_PRINT = "finger-print";
	public static final String MESSAGE_TYPE = "message-type";
	public static final int	   REQUEST_PASSWORD = 1988;
	public static final String RECEIVED_PASSWORD_EXTRA = "received-password-extra";
	public static final String REQUEST_PASSWORD_ACTION = "request-password-action";
	public static final String CANCEL_PASSWORD_EXTRA = "cancel-password-extra";
	public static final String FINGER_PRINT_ACTION = "finger-print-action";
	public static final String FINGER_PRINT_ACTION_ACCEPT = "finger-print-action-accept";
	public static final int ACCEPT_FINGERPRINT = 1987;
	private static final String AUTH_PUBLICKEY = "publickey";
	private static final String AUTH_PASSWORD = "password";
	private static final String AUTH_KEYBOARD_INTERACTIVE = "keyboard-interactive";

	/**
	 * Handles one answer per registration: it unregisters itself at the end, and hostKeyHandler
	 * registers it again for each dialog.
	 */
	final BroadcastReceiver hostKeyReceiver = new BroadcastReceiver() { 
		@Override 
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(FINGER_PRINT_ACTION)) {
				if (intent.getBooleanExtra(FINGER_PRINT_ACTION_ACCEPT, false)) {
					fingerPrintIsAccepted = true;
					synchronized (passwordLock) { 
						passwordLock.notifyAll();
					}
				} else {
					fingerPrintIsAccepted = false;
					synchronized (passwordLock) { 
						passwordLock.notifyAll();
					}
				}
			} else if (intent.getAction().equals(REQUEST_PASSWORD_ACTION)) {
				// A missing cancel extra counts as cancel. Cancelling wakes the connector with the
				// password unchanged and stops the service.
				if (intent.getBooleanExtra(CANCEL_PASSWORD_EXTRA, true)) {
					synchronized (passwordLock) { 
						passwordLock.notifyAll();
					} 
					stopSelf();
				} else {
					// The password is stored before the notify, so the woken thread reads it from
					// connectionSettings.
					connectionSettings.setSshPassword(intent.getStringExtra(RECEIVED_PASSWORD_EXTRA));
					synchronized (passwordLock) { 
						passwordLock.notifyAll();
					} 
				}
			}
			LocalBroadcastManager.getInstance(SSHTunnelService.this).unregisterReceiver(hostKeyReceiver);
		}
	};

	/**
	 * Created with no looper, so it binds to the thread that builds the service, the main thread,
	 * and starts dialogs there on behalf of the connector thread.
	 */
	final Handler hostKeyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			Intent toStart = null;
			IntentFilter filter = null;
			// Fingerprint messages carry no MESSAGE_TYPE, so getInt returns 0 and they reach the
			// default branch, which opens FingerPrintDialog.
			switch (bundle.getInt(MESSAGE_TYPE)) {
			case REQUEST_PASSWORD:
				toStart = new Intent(SSHTunnelService.this, SSHPasswordDialog.class);
				filter = new IntentFilter(REQUEST_PASSWORD_ACTION);
				break;
			case FINGER_PRINT_CHANGED:
			case FINGER_PRINT_NEW:
			default:
				toStart = new Intent(SSHTunnelService.this, FingerPrintDialog.class);
				filter = new IntentFilter(FINGER_PRINT_ACTION);
				break;
			}
			// A service has no activity task, so the dialog needs NEW_TASK; the bundle's
			// fingerprint or type extras go with it.
			toStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			toStart.putExtras(bundle);
			startActivity(toStart);
			// In-process only: no other app can answer for this app's dialogs.
			LocalBroadcastManager.getInstance(SSHTunnelService.this).registerReceiver(hostKeyReceiver, filter);
		}
	};

	/**
	 * Tries none, then password, then keyboard-interactive, returning at the first success.
	 * Failures only set LoginActivity.message, and connect checks isAuthenticationComplete
	 * afterwards to learn whether any method worked.
	 */
	private void authenticate() {
		//Try none method
		try { 
			connection.getRemainingAuthMethods(connectionSettings.getSshUserName());
			if (connection.authenticateWithNone(connectionSettings.getSshUserName())) {
				Log.d(TAG, "Authenticate with none");
				return;
			}
		} catch (Exception e) {
			Log.d(TAG, "Host does not support 'none' authentication.");
		}
		
		//Try password method
		try { 
			if (connection.isAuthMethodAvailable(connectionSettings.getSshUserName(),AUTH_PASSWORD)) { 
				// With no saved password the user is asked through SSHPasswordDialog, and this
				// thread blocks until hostKeyReceiver stores the answer or the user cancels.
				if (connectionSettings.getSshPassword() == null || connectionSettings.getSshPassword().equals("")) {
					Bundle bundle = new Bundle();
					bundle.putInt(MESSAGE_TYPE, REQUEST_PASSWORD);
					Message msg = new Message();
					msg.setData(bundle);
					hostKeyHandler.sendMessage(msg);
					synchronized (passwordLock) { 
						passwordLock.wait();
					}
				}
				if (connection.authenticateWithPassword(connectionSettings.getSshUserName(), connectionSettings.getSshPassword())) {
					Log.d(TAG, "Authenticate with password");
					return;
				}
				// Reached only when the password was rejected; keyboard-interactive is still tried
				// below.
				LoginActivity.message = "SSH authentication error!";
			}
		} catch (IllegalStateException e) { 
			Log.e(TAG, "Connection went away while we were trying to authenticate", e); 
			LoginActivity.message = "SSH authentication error: " + e.getLocalizedMessage();
		} catch (Exception e) { 
			Log.e(TAG, "Problem during handleAuthentication()", e);
			LoginActivity.message = "SSH authentication error: " + e.getLocalizedMessage();
		}
		
		//Try keyboard-interactive method
		try { 
			if (connection.isAuthMethodAvailable(connectionSettings.getSshUserName(),AUTH_KEYBOARD_INTERACTIVE)) {
				// The result is not checked here; replyToChallenge answers the prompts, and
				// connect checks the outcome.
				connection.authenticateWithKeyboardInteractive(connectionSettings.getSshUserName(), this);
			}
		} catch (Exception e) { 
			Log.d(TAG, "Host does not support 'Keyboard-Interactive' authentication.");
			LoginActivity.message = e.getLocalizedMessage();
		}
	}

	/*
	 * Deal with wrong password == authentication is not completed.
	 * If it happens authentication and connection should be closed.
	 */
	public boolean connect() {
		boolean result = false;
		try {
			// The SSH host and port come from the ssh_* extras; the forward's target is used later
			// in enablePortForward.
			connection = new Connection(connectionSettings.getSshHostName(),connectionSettings.getSshPortNumber());
			connection.addConnectionMonitor(this);
			// This object verifies the host key; trilead's timeouts are 10000 ms for the
			// connection and 20000 ms for key exchange, and a rejected host key makes connect
			// throw.
			connection.connect(this, 10000, 20000);
			connected = true;
			// Clears earlier error text so the login screen does not show a stale message.
			LoginActivity.message  = "";
		} catch (Exception e) {
			Log.e(TAG, "Problem in SSH connection thread during connecting", e);
			LoginActivity.message = "SSH Error: " + e.getLocalizedMessage();
			return result;
		}

		try {
			if (connected && !connection.isAuthenticationComplete())
				authenticate();
		} catch (Exception e) {
			Log.e(TAG, "Problem in SSH connection thread during authentication", e);
			LoginActivity.message = "SSH Error: " + e.getLocalizedMessage();
			return result;
		}

		try {
			// Only an authenticated connection is forwarded, and the connected broadcast is sent
			// only when the forwarder was created.
			if (connection.isAuthenticationComplete()) {
				result = enablePortForward();
				if (result) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ssh-is-connected"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Problem in SSH connection thread during enabling port", e);
			LoginActivity.message = "SSH Error: " + e.getLocalizedMessage();
		}
		return result;
	}

	@Override
	public void connectionLost(Throwable reason) {
		Log.d(TAG, "Connection Lost");
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ssh-is-lost"));
	}

	public boolean enablePortForward() {
		boolean result = false;
		try {
			// Local port 0 lets the system pick a free port, which is why getPortNumber reads the
			// chosen port back.
			lpf = connection.createLocalPortForwarder(0,
					connectionSettings.getHostName(),
					connectionSettings.getPortNumber());
			// A failure here, including getPortNumber's IOException, is caught below and leaves
			// result false.
			DataDelegate.sshPort = getPortNumber(lpf);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Could not create local port forward", e);
			LoginActivity.message = "SSH Error: Could not create local port forward: " + e.getLocalizedMessage();
		}
		return result;
	}

	public boolean isOnline() {
		// Checks only that an active network exists, not that it reaches the SSH host.
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// connectionSettings is set only after onStartCommand has run, so a service that never
		// started has nothing to close.
		if (connectionSettings!=null) {
			isStopping = true;
			// Closing runs on a separate thread so its network I/O stays off the main thread;
			// isStopping stays true until it finishes.
			Thread disconnector = new Thread() {
				@Override
				public void run() {
					onDisconnect();
					isStopping = false;
				}
			};
			disconnector.start();
		}
		super.onDestroy();
	}

	private void onDisconnect() {
		// The forwarder is closed before the connection it runs over, and both fields are nulled
		// so a second call does nothing.
		connected = false;
		
		try {
			if (lpf != null) {
				lpf.close();
				lpf = null;
			}
		} catch (IOException ignored) { }

		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String host = intent.getStringExtra("host");
		// The target port defaults to 5900 and the SSH port to 22 when the extras are missing.
		int port = intent.getIntExtra("port", 5900);
		String sshHost = intent.getStringExtra("ssh_host");
		int sshPort = intent.getIntExtra("ssh_port", 22);
		String sshUser = intent.getStringExtra("ssh_username");
		String sshPassword = intent.getStringExtra("ssh_password");
		intent.getStringExtra("ssh_fingerprint");
		connectionSettings = new ConnectionParams(host, port, true, sshHost, sshPort, sshUser);
		connectionSettings.setSshPassword(sshPassword);

		Thread connector = new Thread(new Runnable() {
			@Override
			public void run() {
				isConnecting = true;
				// isOnline is checked first, so no connect is tried without a network; any failure
				// stops the service, which runs onDestroy and its cleanup.
				if (!isOnline() || !connect()) {
					connected = false;
					stopSelf();
				}
				isConnecting = false;
			}
		});
		connector.start();

		// Not restarted after the process is killed: it would come back with no intent to read.
		return START_NOT_STICKY;
	}
 
	@Override
	public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) throws Exception {
		// Prompts whose text contains "password" in any case get the saved password, and others
		// stay null; for example, prompts "Password:" and "Code:" give {password, null}.
		String[] response = new String[numPrompts];
		for (int i = 0; i < numPrompts; i++)
			if (prompt[i].toLowerCase().contains("password"))
				response[i] = connectionSettings.getSshPassword();
		return response;
	}

	@Override
	public boolean verifyServerHostKey(String hostname, int port, String algo, byte[] hostKey) throws Exception {
		// The hex fingerprint of the key is compared as a string with the one stored for
		// DataDelegate.currentConnectionID.
		String hexFinger  = KnownHosts.createHexFingerprint(algo, hostKey);
		ConnectionsDBAdapter dbHelper = new ConnectionsDBAdapter(this);
		dbHelper.open();
		String fingerPrint = dbHelper.getFingerprint(DataDelegate.currentConnectionID);
		dbHelper.close();
		// Preset to the match result; the dialog answer replaces it in the two branches below.
		fingerPrintIsAccepted = hexFinger.equals(fingerPrint);
		// No stored fingerprint asks the user about a new key, and a stored one that differs asks
		// about a changed key; a match returns true with no dialog.
		if (fingerPrint == null) {
			Bundle bundle = new Bundle();
			bundle.putString(FINGER_PRINT, hexFinger);
			bundle.putInt(FINGERPRINT_STATE, FINGER_PRINT_NEW);
			Message msg = new Message();
			msg.setData(bundle);
			hostKeyHandler.sendMessage(msg);
			synchronized (passwordLock) { 
				passwordLock.wait();
			} 
		} else if (!fingerPrintIsAccepted) {
			Bundle bundle = new Bundle();
			bundle.putString(FINGER_PRINT, hexFinger);
			bundle.putInt(FINGERPRINT_STATE, FINGER_PRINT_CHANGED);
			Message msg = new Message();
			msg.setData(bundle);
			hostKeyHandler.sendMessage(msg);
			synchronized (passwordLock) { 
				passwordLock.wait();
			} 
		}
		// Returning false rejects the host key, which ends the connect attempt.
		return fingerPrintIsAccepted;
	}

	/*
	 * Reads the local port of the forwarder's listening socket via reflection.
	 */
	private int getPortNumber(LocalPortForwarder lpf) throws IOException {
		try { 
			// Depends on the library's private fields "lat" in LocalPortForwarder and "ss" in
			// LocalAcceptThread; if either is not found, the IOException makes enablePortForward
			// fail.
			Field f=lpf.getClass().getDeclaredField("lat");
			f.setAccessible(true);
			LocalAcceptThread latObj=(LocalAcceptThread)f.get(lpf);
			f=latObj.getClass().getDeclaredField("ss"); 
			f.setAccessible(true);
			ServerSocket ss=(ServerSocket)f.get(latObj);
			return ss.getLocalPort();
		} catch (NoSuchFieldException e) {			throw new IOException(e.getMessage());
		} catch (IllegalAccessException e) {		throw new IOException(e.getMessage());
		}
	}
}

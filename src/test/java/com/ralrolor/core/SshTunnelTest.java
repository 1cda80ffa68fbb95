/*
 * Runs the list screen, the desktop screen and the SSH tunnel service end to end against a real
 * sshd and Xvnc, which are started once for the whole class. The Xvnc root window is painted solid
 * green so that a frame arriving through the tunnel can be recognised by a single pixel. Each test
 * saves or links a connection, and connect or started pairs the desktop screen with a tunnel
 * service that the test builds itself from the app's start intent. opened completes the dialog
 * screens the service launches, and back or endsOnList tear the session down and return to the
 * list. Both servers are static, so a change made to one of them, such as a new host key, is still
 * there in later tests.
 */
package com.ralrolor.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrolor.core.backend.ssh.SSHTunnelService;
import com.ralrolor.core.billing.IabHelper;
import com.ralrolor.core.ui.dialogs.BuyPremiumDialog;
import com.ralrolor.core.ui.dialogs.ExceptionDialog;
import com.ralrolor.core.ui.dialogs.FingerPrintDialog;
import com.ralrolor.core.ui.dialogs.SSHPasswordDialog;
import com.ralrolor.core.ui.dialogs.TrySSHDialog;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.testutil.Screens;
import com.ralrolor.testutil.Sshd;
import com.ralrolor.testutil.Xvnc;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VNC through an SSH tunnel and the SSH trial, against Debian's sshd and Xvnc
 * on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SshTunnelTest {

	/**
	 * Set in startServers and read by sshLink and saveSshRow for the VNC port the connections
	 * point at.
	 */
	private static Xvnc vnc;
	private static Sshd sshd;

	/** One desktop screen with the tunnel service it started. */
	private static class Session {
		/**
		 * Used to read the remote bitmap, to press back and to move back to the list screen.
		 */
		ActivityController<DesktopActivity> desktop;
		/**
		 * The test builds this from the intent the desktop sent, not the runtime, so back and
		 * endsOnList must destroy it themselves.
		 */
		ServiceController<SSHTunnelService> tunnel;
	}

	@BeforeClass
	public static void startServers() throws Exception {
		vnc = new Xvnc();
		// waitForGreen expects 0xff00ff00 at pixel 5,5, which is this colour, opaque.
		vnc.x("xsetroot", "-solid", "#00ff00");
		sshd = new Sshd();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		sshd.close();
		vnc.close();
	}

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void proTunnelAsksTheHostKeyOnceAndAgainWhenItChanges() throws Exception {
		ActivityController<LoginActivity> login = proUser();
		Dialog dialog = newConnection(login);
		// Pro users get the SSH options at once, with no trial dialog in between.
		dialog.findViewById(R.id.ssh_connection_radio).performClick();
		saveSshRow(dialog, Sshd.PASSWORD);

		// The host key is still unknown, so the service asks about it with the "new" text, and
		// accepting it lets the tunnel come up.
		Session first = connect(login);
		FingerPrintDialog key = opened(FingerPrintDialog.class);
		assertEquals(key.getString(R.string.fingerprintNewText), text(key, R.id.fingerprint_changed_or_new_text));
		key.findViewById(R.id.accept).performClick();
		waitForGreen(first);
		// Nothing else was launched: no second key prompt and no password prompt.
		assertNull(app().peekNextStartedActivity());
		back(login, first);

		// The key accepted above is remembered, so no fingerprint screen appears and the desktop
		// goes straight to green.
		Session second = connect(login);
		waitForGreen(second);
		assertNull(app().peekNextStartedActivity());
		back(login, second);

		// With a new host key the prompt shows the "changed" text, and denying it makes the
		// service stop with an SSH error.
		sshd.changeHostKey();
		Session third = connect(login);
		key = opened(FingerPrintDialog.class);
		assertEquals(key.getString(R.string.fingerprintChangedText), text(key, R.id.fingerprint_changed_or_new_text));
		key.findViewById(R.id.deny).performClick();
		String error = endsOnList(login, third);
		assertTrue(error, error.startsWith("SSH Error"));
	}

	@Test
	public void wrongSshPasswordEndsOnTheListWithTheSshError() throws Exception {
		ActivityController<LoginActivity> login = proUser();
		Dialog dialog = newConnection(login);
		dialog.findViewById(R.id.ssh_connection_radio).performClick();
		saveSshRow(dialog, "wrong");

		Session session = connect(login);
		// The key is accepted so that the session fails at password authentication and not at the
		// host key.
		opened(FingerPrintDialog.class).findViewById(R.id.accept).performClick();
		assertEquals("SSH authentication error!", endsOnList(login, session));
	}

	@Test
	public void freeUserTriesSshUntilTwoCountedSessions() throws Exception {
		ActivityController<LoginActivity> login = Screens.start();
		SharedPreferences prefs = login.get().getSharedPreferences("PREFERENCES_STORAGE", 0);
		// One counted session already, so the trial session below brings the count to two, the
		// limit this test ends on.
		prefs.edit().putInt("ssh-success-sessions", 1).commit();
		Dialog dialog = newConnection(login);
		RadioButton ssh = (RadioButton) dialog.findViewById(R.id.ssh_connection_radio);
		ssh.performClick();
		// For a free user the first click does not select SSH; it opens the trial offer instead,
		// and only "Try it" selects it.
		assertFalse(ssh.isChecked());
		Dialog trial = ShadowDialog.getLatestDialog();
		assertTrue(trial instanceof TrySSHDialog);
		trial.findViewById(R.id.try_it_button).performClick();
		Xvnc.waitFor("the trial dialog to close", 1000, () -> true);
		assertTrue(ssh.isChecked());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ssh_options).getVisibility());
		// An empty SSH password means nothing is stored, which forces the password prompt below.
		saveSshRow(dialog, "");

		// No SSH password is stored, so it is asked.
		Session session = connect(login);
		opened(FingerPrintDialog.class).findViewById(R.id.accept).performClick();
		SSHPasswordDialog ask = opened(SSHPasswordDialog.class);
		((EditText) ask.findViewById(R.id.password_text)).setText(Sshd.PASSWORD);
		ask.findViewById(R.id.password_submit).performClick();
		waitForGreen(session);
		// The session has lasted more than 30 s by the desktop's clock.
		Field start = DesktopActivity.class.getDeclaredField("startSessionTime");
		start.setAccessible(true);
		// Moving the start back by 31000 ms puts the session strictly past 30 s without waiting,
		// so closing it counts as a successful session.
		start.setLong(session.desktop.get(), start.getLong(session.desktop.get()) - 31000);
		back(login, session);
		assertEquals(2, prefs.getInt("ssh-success-sessions", 0));

		// The trial is over: the saved SSH row offers PRO and starts no desktop.
		Screens.list(login.get()).performItemClick(Screens.row(login.get(), 0), 0, 0);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer instanceof BuyPremiumDialog && offer.isShowing());
		assertNull(shadowOf(login.get()).peekNextStartedActivity());
		offer.findViewById(R.id.no_buy_button).performClick();

		dialog = newConnection(login);
		ssh = (RadioButton) dialog.findViewById(R.id.ssh_connection_radio);
		ssh.performClick();
		// From now on the SSH option goes straight to the purchase offer, not to the trial.
		assertFalse(ssh.isChecked());
		assertTrue(ShadowDialog.getLatestDialog() instanceof BuyPremiumDialog);
	}

	@Test
	public void sshLinkFromAFreeUserOffersTheTrialFirst() throws Exception {
		// A link carrying SSH fields from a free user shows the trial offer before any desktop
		// starts.
		ActivityController<LoginActivity> login = Screens.start(sshLink("ConnectionName=linked"));
		Dialog trial = ShadowDialog.getLatestDialog();
		assertTrue(trial instanceof TrySSHDialog && trial.isShowing());
		assertNull(shadowOf(login.get()).peekNextStartedActivity());
		trial.findViewById(R.id.try_it_button).performClick();
		assertTrue(login.get().getSharedPreferences("PREFERENCES_STORAGE", 0).getBoolean("accepted-ssh-demo", false));

		// started instead of connect: the accepted link starts the desktop itself, with no row
		// tapped.
		Session session = started(login);
		opened(FingerPrintDialog.class).findViewById(R.id.accept).performClick();
		waitForGreen(session);
		back(login, session);
	}

	@Test
	public void sessionOnlySshLinkStoppedByTheTrialLeavesNoRow() throws Exception {
		// The trial dialog closed without "Try it".
		ActivityController<LoginActivity> login = Screens.start(sshLink("SaveConnection=false&ConnectionName=once-a"));
		Dialog trial = ShadowDialog.getLatestDialog();
		assertTrue(trial instanceof TrySSHDialog && trial.isShowing());
		trial.onBackPressed();
		Xvnc.waitFor("the trial dialog to close", 1000, () -> true);
		assertNull(shadowOf(login.get()).peekNextStartedActivity());
		assertEquals(0, Screens.list(login.get()).getCount());
		assertTrue(Screens.savedRows().isEmpty());

		// The trial is over.
		login.get().getSharedPreferences("PREFERENCES_STORAGE", 0).edit().putInt("ssh-success-sessions", 2).commit();
		login = Screens.start(sshLink("SaveConnection=false&ConnectionName=once-b"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof BuyPremiumDialog);
		assertNull(shadowOf(login.get()).peekNextStartedActivity());
		assertEquals(0, Screens.list(login.get()).getCount());
		assertTrue(Screens.savedRows().isEmpty());
	}

	private static Intent sshLink(String params) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("vnc://127.0.0.1:" + vnc.port + "?" + params
				+ "&SshUsername=" + Sshd.USER + "&SshHost=127.0.0.1&SshPort=" + sshd.port + "&SshPassword=" + Sshd.PASSWORD));
	}

	private static org.robolectric.shadows.ShadowApplication app() {
		return shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	private static ActivityController<LoginActivity> proUser() {
		// Marks the premium item as bought, then waits up to 5 s for the app to read that and set
		// DataDelegate.premium.
		IabHelper.setPurchasedForTest("premium");
		ActivityController<LoginActivity> login = Screens.start();
		Xvnc.waitFor("the store's answer", 5000, () -> DataDelegate.premium);
		return login;
	}

	private static Dialog newConnection(ActivityController<LoginActivity> login) {
		login.get().findViewById(R.id.new_connection_button).performClick();
		// Taken to be the new-connection dialog, because it is the last dialog shown after the
		// button click.
		return ShadowDialog.getLatestDialog();
	}

	/** Fills the open connection dialog (SSH already on) for the VNC server behind sshd and saves it. */
	private static void saveSshRow(Dialog dialog, String sshPassword) {
		((EditText) dialog.findViewById(R.id.name_edit_text)).setText("tunnel");
		((EditText) dialog.findViewById(R.id.host_edit_text)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.port_edit_text)).setText("" + vnc.port);
		((EditText) dialog.findViewById(R.id.ssh_host)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.ssh_port)).setText("" + sshd.port);
		((EditText) dialog.findViewById(R.id.ssh_username)).setText(Sshd.USER);
		((EditText) dialog.findViewById(R.id.ssh_password)).setText(sshPassword);
		dialog.findViewById(R.id.save_button).performClick();
		Xvnc.waitFor("the list", 1000, () -> true);
	}

	/** Taps the saved row; the desktop screen starts the tunnel service, run here as Android would. */
	private static Session connect(ActivityController<LoginActivity> login) {
		// Taps row 0, the only saved row in these tests, at position 0 with id 0.
		Screens.list(login.get()).performItemClick(Screens.row(login.get(), 0), 0, 0);
		return started(login);
	}

	/** The desktop screen the list screen asked for, and the tunnel service it started. */
	private static Session started(ActivityController<LoginActivity> login) {
		Session session = new Session();
		session.desktop = Screens.desktopFrom(login.get());
		// Takes the service start intent the desktop sent and checks it names the tunnel service
		// before running it by hand.
		Intent intent = app().getNextStartedService();
		assertEquals(SSHTunnelService.class.getName(), intent.getComponent().getClassName());
		// create then onStartCommand with flags 0 and start id 1, which is the order Android would
		// use.
		session.tunnel = Robolectric.buildService(SSHTunnelService.class, intent).create().startCommand(0, 1);
		return session;
	}

	/** The dialog screen the tunnel service opened. */
	private static <T extends Activity> T opened(Class<T> type) {
		// Waits up to 20 s, since the service only opens its dialog after reaching sshd. Taking
		// the intent consumes it, so a later peek sees only newer launches, which the null checks
		// in the tests rely on.
		Xvnc.waitFor(type.getSimpleName(), 20000, () -> app().peekNextStartedActivity() != null);
		Intent next = app().getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static void waitForGreen(Session session) {
		Xvnc.waitFor("the remote desktop through the tunnel", 20000, () -> {
			Bitmap b = Screens.remoteBitmap(session.desktop.get());
			// The bitmap is null until the first frame, so the check waits for both a bitmap and
			// the green pixel.
			return b != null && b.getPixel(5, 5) == 0xff00ff00;
		});
	}

	/** Back on the desktop: the RFB session, the tunnel service, its SSH session and forward all end. */
	private static void back(ActivityController<LoginActivity> login, Session session) throws Exception {
		// Recorded before back is pressed: the forwarded port of this session, and how many
		// disconnects sshd has logged so far, so that only a new disconnect counts.
		int forward = DataDelegate.sshPort;
		int ended = count(sshd.log(), "Disconnected from user");
		session.desktop.get().onBackPressed();
		Xvnc.waitFor("the tunnel service to be stopped", 20000, () -> app().getNextStoppedService() != null);
		// The runtime does not destroy a service the test built itself, so the controller is
		// destroyed here once the stop has been seen.
		session.tunnel.destroy();
		Screens.backToList(login, session.desktop);
		// The list tells how the session ended; the user closes that note.
		Dialog note = ShadowDialog.getLatestDialog();
		// The note is not always shown, so it is dismissed only when it is present.
		if (note instanceof ExceptionDialog && note.isShowing()) {
			note.findViewById(R.id.skip_button).performClick();
		}
		Xvnc.waitFor("the SSH session to end", 20000, () -> {
			try {
				// Done only when sshd has logged one more disconnect and the local forward no
				// longer accepts connections.
				return count(sshd.log(), "Disconnected from user") > ended && !Xvnc.isOpen(forward);
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so a failure to read the log is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		});
	}

	/** The tunnel service gives up by itself; returns the error the list screen then shows. */
	private static String endsOnList(ActivityController<LoginActivity> login, Session session) {
		// Waits until the service has called stopSelf itself, without back being pressed.
		Xvnc.waitFor("the tunnel service to stop itself", 20000, () -> shadowOf(session.tunnel.get()).isStoppedBySelf());
		session.tunnel.destroy();
		Screens.backToList(login, session.desktop);
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error instanceof ExceptionDialog);
		// The error text the list shows, which callers compare with the expected SSH message.
		return ((TextView) error.findViewById(R.id.message_text)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int count(String text, String what) {
		// A limit of -1 keeps trailing empty parts, so a match at the very end still counts:
		// "aXbX" split on "X" gives three parts, which counts two. The pattern is a regex, which
		// is fine for plain words.
		return text.split(what, -1).length - 1;
	}
}

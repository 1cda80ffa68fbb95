package com.ralrolor.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrolor.core.backend.connection.ImageQuality;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.billing.IabHelper;
import com.ralrolor.core.ui.dialogs.AboutDialog;
import com.ralrolor.core.ui.dialogs.BuyPremiumDialog;
import com.ralrolor.core.ui.dialogs.TrySSHDialog;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.testutil.Screens;
import com.ralrolor.testutil.Xvnc;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PRO offers, trials and promo code as a free user, and the PRO branches with the billing
 * stand-in set to paid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProScreensTest {

	private static Xvnc server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Xvnc();
		server.x("xsetroot", "-solid", "#ff0000");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Before
	public void setUp() {
		Screens.reset();
	}

	@After
	public void tearDown() {
		IabHelper.setPurchasedForTest(null);
	}

	private static void idle() {
		Xvnc.waitFor("main looper", 1000, () -> true);
	}

	/** Asserts that the screen asked for this app's page in the store. */
	private static void assertStorePage(Activity activity) {
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ralrolor.rrviewer", store.getDataString());
	}

	/** Taps a row of the quality list of the open connection dialog as a finger would. */
	private static void tapQuality(Dialog dialog, int position) throws Exception {
		Spinner spinner = (Spinner) dialog.findViewById(R.id.bit_per_pixel_spinner);
		Field f = Spinner.class.getDeclaredField("mPopup");
		f.setAccessible(true);
		ListPopupWindow popup = (ListPopupWindow) f.get(spinner);
		if (!popup.isShowing()) {
			spinner.performClick();
			idle();
		}
		ListView list = popup.getListView();
		list.smoothScrollToPosition(position);
		idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row.isClickable()) {
			row.performClick();
		} else {
			list.performItemClick(row, position, position);
		}
		idle();
	}

	private static Dialog newConnection(Activity login) {
		login.findViewById(R.id.new_connection_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog.findViewById(R.id.more_options_table).getVisibility() != View.VISIBLE) {
			dialog.findViewById(R.id.more_options_button).performClick();
		}
		return dialog;
	}

	private static ActivityController<DesktopActivity> connect(Activity login, int port) {
		Screens.add(login, "x", "127.0.0.1", "" + port);
		Screens.list(login).performItemClick(Screens.row(login, 0), 0, 0);
		ActivityController<DesktopActivity> desktop = Screens.desktopFrom(login);
		Xvnc.waitFor("first picture", 20000, () -> Screens.remoteBitmap(desktop.get()) != null);
		return desktop;
	}

	/** Presses a main-menu button of the desktop screen, opened with the menu key. */
	private static void menu(DesktopActivity desktop, int button) {
		desktop.openOptionsMenu();
		idle();
		assertEquals(View.VISIBLE, desktop.findViewById(R.id.main_menu).getVisibility());
		desktop.findViewById(button).performClick();
		idle();
	}

	@Test
	public void freeUserGetsOffersForProRowsAndSsh() throws Exception {
		LoginActivity login = Screens.start().get();
		Dialog connection = newConnection(login);
		Spinner quality = (Spinner) connection.findViewById(R.id.bit_per_pixel_spinner);
		for (int row : new int[] {1, 4}) {
			tapQuality(connection, row);
			Dialog buy = ShadowDialog.getLatestDialog();
			assertTrue(buy instanceof BuyPremiumDialog && buy.isShowing());
			assertEquals(0, quality.getSelectedItemPosition());
			buy.findViewById(R.id.no_buy_button).performClick();
		}

		View ssh = connection.findViewById(R.id.ssh_connection_radio);
		ssh.performClick();
		Dialog trial = ShadowDialog.getLatestDialog();
		assertTrue(trial instanceof TrySSHDialog);
		trial.findViewById(R.id.buy_pro_button).performClick();
		assertStorePage(login);
		assertFalse(trial.isShowing());
		assertFalse(((android.widget.RadioButton) ssh).isChecked());
		ssh.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.try_it_button).performClick();
		idle();
		assertTrue(((android.widget.RadioButton) ssh).isChecked());
		assertEquals(View.VISIBLE, connection.findViewById(R.id.ssh_options).getVisibility());
		assertTrue(login.getSharedPreferences("PREFERENCES_STORAGE", 0).getBoolean("accepted-ssh-demo", false));
	}

	@Test
	public void freeUserDesktopMenuOffersPro() throws Exception {
		LoginActivity login = Screens.start().get();
		DesktopActivity desktop = connect(login, server.port).get();
		menu(desktop, R.id.screenshot_button);
		Dialog buy = ShadowDialog.getLatestDialog();
		assertTrue(buy instanceof BuyPremiumDialog);
		assertEquals("This is a PRO feature. Get PRO for $2.99?",
				((TextView) buy.findViewById(R.id.buy_premium_text)).getText().toString());
		buy.findViewById(R.id.yes_buy_button).performClick();
		assertStorePage(desktop);
		assertFalse(buy.isShowing());

		menu(desktop, R.id.about_button);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		about.findViewById(R.id.buy_button).performClick();
		idle();
		Intent sale = shadowOf(desktop).getNextStartedActivity();
		System.out.println("sale " + sale);
	}

	@Test
	public void proUserGetsRowsSshAndScreenshot() throws Exception {
		IabHelper.setPurchasedForTest("premium");
		LoginActivity login = Screens.start().get();
		idle();
		assertTrue(DataDelegate.premium);
		DesktopActivity desktop = connect(login, server.port).get();
		menu(desktop, R.id.screenshot_button);
		File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Remote Ripple/screenshot.png");
		try {
			Xvnc.waitFor("screenshot", 5000, png::exists);
		} catch (AssertionError e) {
			System.out.println("no draw by itself");
			desktop.findViewById(R.id.desktop_canvas).invalidate();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Xvnc.waitFor("screenshot", 5000, png::exists);
		}
		Bitmap shot = BitmapFactory.decodeFile(png.getPath());
		System.out.println("shot " + shot.getWidth() + "x" + shot.getHeight() + " " + Integer.toHexString(shot.getPixel(10, 10)));
		Intent view = shadowOf(desktop).getNextStartedActivity();
		System.out.println("view " + view + " " + view.getData() + " " + view.getType());
		System.out.println("latest " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing());
		Dialog connection = newConnection(login);
		connection.findViewById(R.id.ssh_connection_radio).performClick();
		assertSame(connection, ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, connection.findViewById(R.id.ssh_options).getVisibility());
		tapQuality(connection, 1);
		assertEquals(1, ((Spinner) connection.findViewById(R.id.bit_per_pixel_spinner)).getSelectedItemPosition());
		tapQuality(connection, 4);
		assertSame(connection, ShadowDialog.getLatestDialog());
		connection.findViewById(R.id.save_button).performClick();
		ConnectionsDBAdapter db = new ConnectionsDBAdapter(login).open();
		assertEquals(ImageQuality.ULTRA_QUALITY, db.getConnectionItemSettings(DataDelegate.currentConnectionID).getImageQuality());
		db.close();
	}
}

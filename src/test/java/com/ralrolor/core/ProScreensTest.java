/*
 * Walks the app's PRO offers through its real screens: the quality rows and SSH trial for a free
 * user, the menu's screenshot and About buttons leading into the sale screen and the wrong-promo
 * dialog, the sale screen's price text and the thank-you screen, the PRO branches after a
 * purchase, and the slow-link low-quality demo over three sessions. One Xvnc for the class is the
 * remote desktop. Every test starts from Screens.reset. State between steps lives in the shared
 * preferences read by prefs and in DataDelegate's static fields. The helpers wrap the common taps
 * and call idle after them, so the app's reactions have run before the next check.
 */
package com.ralrolor.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrolor.core.backend.connection.ImageQuality;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.billing.IabHelper;
import com.ralrolor.core.ui.dialogs.AboutDialog;
import com.ralrolor.core.ui.dialogs.BuyPremiumDialog;
import com.ralrolor.core.ui.dialogs.TryLowQualityDialog;
import com.ralrolor.core.ui.dialogs.TrySSHDialog;
import com.ralrolor.core.ui.dialogs.WrongPromoDialog;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.core.utils.Utils;
import com.ralrolor.testutil.Screens;
import com.ralrolor.testutil.SlowLink;
import com.ralrolor.testutil.Xvnc;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PRO offers, trials and the promo code as a free user; the PRO branches with the billing
 * stand-in set to paid (the only way a user becomes PRO here).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProScreensTest {

	private static Xvnc server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Xvnc();
		// A solid red root lets a test check one pixel for the exact value 0xffff0000.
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

	private static void idle() {
		Xvnc.waitFor("main looper", 1000, () -> true);
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE. The file name must be the one the app writes its flags
		// and price to.
		return RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES_STORAGE", 0);
	}

	private static int visibility(Object screen, int id) {
		// Works for both dialogs and activities. A missing id ends in a NullPointerException
		// rather than a failed assertion.
		View v = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
		return v.getVisibility();
	}

	private static String html(Activity activity, int id) {
		// Reads the HTML last passed to loadDataWithBaseURL on that WebView, through Robolectric's
		// shadow, so the assertions see the text after any substitution.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	/** Asserts that the screen asked for this app's page in the store. */
	private static void assertStorePage(Activity activity) {
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ralrolor.rrviewer", store.getDataString());
	}

	private static Dialog newConnection(Activity login) {
		login.findViewById(R.id.new_connection_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Taps the options button only while its table is hidden, so repeated calls never tap it
		// twice.
		if (visibility(dialog, R.id.more_options_table) != View.VISIBLE) {
			dialog.findViewById(R.id.more_options_button).performClick();
		}
		return dialog;
	}

	/** Taps a row of the open connection dialog's quality list as a finger would. */
	private static void tapQuality(Dialog dialog, int position) throws Exception {
		Spinner spinner = (Spinner) dialog.findViewById(R.id.bit_per_pixel_spinner);
		// Reaches Spinner's private popup by reflection. The cast holds only for a drop-down
		// spinner, whose popup is a ListPopupWindow.
		Field f = Spinner.class.getDeclaredField("mPopup");
		f.setAccessible(true);
		ListPopupWindow popup = (ListPopupWindow) f.get(spinner);
		if (!popup.isShowing()) {
			spinner.performClick();
			idle();
		}
		ListView list = popup.getListView();
		// The list holds views only for rows on screen, so it is scrolled first. The child index
		// is the position minus the first visible one; for example, position 4 with first visible
		// 2 is child 2.
		list.smoothScrollToPosition(position);
		idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// A row with its own click handler is clicked directly. Otherwise the list's item click
		// runs the spinner's normal selection, with the position also passed as the id.
		if (row.isClickable()) {
			row.performClick();
		} else {
			list.performItemClick(row, position, position);
		}
		idle();
	}

	/** Taps the first saved connection and waits for the remote picture. */
	private static ActivityController<DesktopActivity> open(Activity login) {
		Screens.list(login).performItemClick(Screens.row(login, 0), 0, 0);
		ActivityController<DesktopActivity> desktop = Screens.desktopFrom(login);
		// Up to 20 seconds for the first bitmap, since the session must connect and draw a full
		// frame.
		Xvnc.waitFor("first picture", 20000, () -> Screens.remoteBitmap(desktop.get()) != null);
		return desktop;
	}

	private static void back(ActivityController<DesktopActivity> desktop) {
		desktop.get().onBackPressed();
		Xvnc.waitFor("desktop to close", 20000, () -> desktop.get().isFinishing());
		// The controller drives the rest of the lifecycle after the back press, so the session is
		// torn down before the next step opens another.
		desktop.pause().stop().destroy();
	}

	/** Presses a main-menu button of the desktop screen, the menu opened with the menu key. */
	private static void menu(DesktopActivity desktop, int button) {
		desktop.openOptionsMenu();
		idle();
		// Also proves that the menu key showed the app's own menu view, not a system options menu.
		assertEquals(View.VISIBLE, visibility(desktop, R.id.main_menu));
		desktop.findViewById(button).performClick();
		idle();
	}

	@Test
	public void freeUserGetsOffersForProRowsAndSsh() throws Exception {
		LoginActivity login = Screens.start().get();
		Dialog connection = newConnection(login);
		Spinner quality = (Spinner) connection.findViewById(R.id.bit_per_pixel_spinner);
		// Rows 1 and 4 are the rows EncodingTest names Low and Ultra.
		for (int row : new int[] {1, 4}) {
			tapQuality(connection, row);
			Dialog buy = ShadowDialog.getLatestDialog();
			assertTrue(buy instanceof BuyPremiumDialog && buy.isShowing());
			// The offer must also be the dialog the login screen manages under id 7, not a
			// standalone dialog.
			assertSame(buy, shadowOf(login).getDialogById(7));
			// The refused row leaves the selection at position 0.
			assertEquals(0, quality.getSelectedItemPosition());
			buy.findViewById(R.id.no_buy_button).performClick();
		}

		RadioButton ssh = (RadioButton) connection.findViewById(R.id.ssh_connection_radio);
		ssh.performClick();
		Dialog trial = ShadowDialog.getLatestDialog();
		assertTrue(trial instanceof TrySSHDialog);
		trial.findViewById(R.id.buy_pro_button).performClick();
		assertStorePage(login);
		// Buying from the trial dialog closes it without choosing SSH; only the second tap below,
		// on "try it", checks the radio.
		assertFalse(trial.isShowing());
		assertFalse(ssh.isChecked());
		ssh.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.try_it_button).performClick();
		idle();
		assertTrue(ssh.isChecked());
		assertEquals(View.VISIBLE, visibility(connection, R.id.ssh_options));
		// The accepted trial is remembered in preferences under accepted-ssh-demo.
		assertTrue(prefs().getBoolean("accepted-ssh-demo", false));
	}

	@Test
	public void freeUserMenuLeadsToStoreSaleAndWrongPromo() throws Exception {
		LoginActivity login = Screens.start().get();
		Screens.add(login, "x", "127.0.0.1", "" + server.port);
		ActivityController<DesktopActivity> session = open(login);
		DesktopActivity desktop = session.get();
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
		assertEquals("VNC Viewer", ((TextView) about.findViewById(R.id.dialog_title)).getText().toString());
		about.findViewById(R.id.buy_button).performClick();
		idle();
		Intent next = shadowOf(desktop).getNextStartedActivity();
		// The About screen opens the sale screen with this extra. Robolectric does not start it,
		// so it is built from the same intent; with the extra, the don't-show box and the sale
		// footer stay hidden.
		assertTrue(next.getBooleanExtra("show-sale-first-time", false));
		SaleActivity sale = Robolectric.buildActivity(SaleActivity.class, next).setup().get();
		assertEquals(View.GONE, visibility(sale, R.id.dont_show_checkbox));
		assertEquals(View.GONE, visibility(sale, R.id.sale_text_footer));
		assertEquals(View.VISIBLE, visibility(sale, R.id.selling_text_footer));
		assertEquals("PRO costs $2.99, once.", html(sale, R.id.selling_text_footer));

		TextView code = (TextView) sale.findViewById(R.id.promo_code);
		code.setText("FREE-PRO");
		sale.findViewById(R.id.try_again_promo).performClick();
		idle();
		// A wrong code clears the field and opens the wrong-promo dialog. A second wrong try there
		// clears that dialog's field too.
		assertEquals("", code.getText().toString());
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertTrue(wrong instanceof WrongPromoDialog && wrong.isShowing());
		TextView again = (TextView) wrong.findViewById(R.id.promo_code);
		again.setText("FREE-PRO-2");
		wrong.findViewById(R.id.try_again_promo).performClick();
		idle();
		assertEquals("", again.getText().toString());
		wrong.findViewById(R.id.upgrade).performClick();
		assertStorePage(sale);
		// Going to the store from the wrong-promo dialog leaves the dialog open; only its no
		// button closes it.
		assertTrue(wrong.isShowing());
		wrong.findViewById(R.id.no_button).performClick();
		assertFalse(wrong.isShowing());
		// A refused code sets neither the static flag nor the stored preference.
		assertFalse(DataDelegate.promoUser || prefs().contains("PROMO_USER"));

		sale.findViewById(R.id.yes_buy_button).performClick();
		assertStorePage(sale);
		sale.findViewById(R.id.no_buy_button).performClick();
		assertTrue(sale.isFinishing());
		// Leaving the sale screen without ticking the box stores nothing under dont-show-sale.
		assertFalse(prefs().contains("dont-show-sale"));
		back(session);
	}

	@Test
	public void saleScreenPriceFallbacksDontShowAndThankYou() throws Exception {
		Screens.start(); // the app starts from its list
		// With no price from the store in this process, the sale screen falls back to the stored
		// price.
		DataDelegate.price = null; // the store has not answered in this process
		// The stored value ends in a stray dot. Each page must show 4.99 in place of |price|, so
		// the trailing dot is dropped.
		prefs().edit().putString("PREMIUM_PRICE", "4.99.").commit();
		SaleActivity sale = Robolectric.buildActivity(SaleActivity.class).setup().get();
		int[] views = {R.id.sale_web_view, R.id.sale_text_footer, R.id.selling_text_footer};
		int[] texts = {R.string.main_sell_text, R.string.footer_for_sale, R.string.footer_regular};
		for (int i = 0; i < views.length; i++) {
			// The three pages are the main text and both footers; each template must come out with
			// the same price substituted.
			assertEquals(sale.getString(texts[i]).replace("|price|", "4.99"), html(sale, views[i]));
		}
		CheckBox dontShow = (CheckBox) sale.findViewById(R.id.dont_show_checkbox);
		assertEquals(View.VISIBLE, dontShow.getVisibility());
		dontShow.performClick();
		sale.findViewById(R.id.no_buy_button).performClick();
		assertTrue(sale.isFinishing());
		// Ticking the box and leaving writes dont-show-sale as true.
		assertTrue(prefs().getBoolean("dont-show-sale", false));

		prefs().edit().putString("PREMIUM_PRICE", "").commit();
		sale = Robolectric.buildActivity(SaleActivity.class).setup().get();
		// An empty stored price falls back to the fixed $2.99 text.
		assertEquals("PRO costs $2.99, once.", html(sale, R.id.selling_text_footer));

		// Only a redeemed promo code leads here, and the stand-in redeems none: started as
		// SaleActivity starts it.
		Intent intent = new Intent().putExtra("html-string-extra", R.string.thank_you_promo_html_string);
		ThankYouActivity thanks = Robolectric.buildActivity(ThankYouActivity.class, intent).setup().get();
		assertEquals(thanks.getString(R.string.thank_you_promo_html_string), html(thanks, R.id.thank_you_html_content));
		thanks.findViewById(R.id.rate_button).performClick();
		assertStorePage(thanks);
		// Rating goes to the store page, stores the rated flag and closes the screen.
		assertTrue(prefs().getBoolean(Utils.RATED_PREF, false));
		assertTrue(thanks.isFinishing());
		// The same on a device with no store app.
		prefs().edit().remove(Utils.RATED_PREF).commit();
		// Makes startActivity throw when nothing resolves the intent. The rate tap must still set
		// the flag and finish.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		thanks = Robolectric.buildActivity(ThankYouActivity.class, intent).setup().get();
		thanks.findViewById(R.id.rate_button).performClick();
		assertTrue(prefs().getBoolean(Utils.RATED_PREF, false));
		assertTrue(thanks.isFinishing());
	}

	@Test
	public void proUserGetsScreenshotRowsAndSsh() throws Exception {
		// Other tests repaint the root, so red is set again before the pixel check.
		server.x("xsetroot", "-solid", "#ff0000");
		IabHelper.setPurchasedForTest("premium");
		LoginActivity login = Screens.start().get();
		idle();
		// After the start and one idle turn the app must already see the purchase.
		assertTrue(DataDelegate.premium);
		Screens.add(login, "x", "127.0.0.1", "" + server.port);
		ActivityController<DesktopActivity> session = open(login);
		DesktopActivity desktop = session.get();
		// Up to 5 seconds for pixel (10,10) to turn red, since the first picture may come before
		// the root colour.
		Xvnc.waitFor("red", 5000, () -> Screens.remoteBitmap(desktop).getPixel(10, 10) == 0xffff0000);
		menu(desktop, R.id.screenshot_button);
		Dialog shooting = ShadowDialog.getLatestDialog();
		assertTrue(shooting.isShowing());
		// The host draws no frames by itself: the window is drawn once, as the screen would.
		desktop.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		idle();
		File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Remote Ripple/screenshot.png");
		Bitmap shot = BitmapFactory.decodeFile(png.getPath());
		assertEquals(320, shot.getWidth());
		// The saved PNG has the remote desktop's width of 320, not the 480 of the canvas it was
		// drawn on, and its pixel is still red.
		assertEquals(0xffff0000, shot.getPixel(10, 10));
		Intent view = shadowOf(desktop).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The app then asks to view that exact file, and the shooting dialog has closed.
		assertEquals(png.toURI().getPath(), view.getData().getPath());
		assertFalse(shooting.isShowing());
		back(session);

		Dialog connection = newConnection(login);
		connection.findViewById(R.id.ssh_connection_radio).performClick();
		// For a PRO user, choosing SSH opens no trial dialog.
		assertSame(connection, ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, visibility(connection, R.id.ssh_options));
		tapQuality(connection, 1);
		// Row 1 is accepted as the selection, and row 4 opens no offer either.
		assertEquals(1, ((Spinner) connection.findViewById(R.id.bit_per_pixel_spinner)).getSelectedItemPosition());
		tapQuality(connection, 4);
		assertSame(connection, ShadowDialog.getLatestDialog());
		connection.findViewById(R.id.save_button).performClick();
		ConnectionsDBAdapter db = new ConnectionsDBAdapter(login).open();
		// Saving stores Ultra quality for the connection the app marks as current.
		assertEquals(ImageQuality.ULTRA_QUALITY,
				db.getConnectionItemSettings(DataDelegate.currentConnectionID).getImageQuality());
		db.close();
	}

	/** Whether the remote picture came in 6-bit colour: each component one of 4 levels. */
	private static boolean sixBit(ActivityController<DesktopActivity> desktop) {
		int green = Screens.remoteBitmap(desktop.get()).getPixel(10, 10) >> 8 & 0xff;
		// 6-bit levels are multiples of 0x55 (0, 85, 170, 255). The greys the slow-link test
		// paints fail it: 0x60 (96) leaves 11 and 0xa0 (160) leaves 75. Only one green component
		// of one pixel is checked.
		return green % 0x55 == 0;
	}

	private static void waitForSixBit(ActivityController<DesktopActivity> desktop) {
		Xvnc.waitFor("6-bit colour", 10000, () -> sixBit(desktop));
	}

	/** Waits for the slow-link popup, checks its text and taps it. */
	private static TryLowQualityDialog popup(ActivityController<DesktopActivity> desktop, int text) {
		Button popup = (Button) desktop.get().findViewById(R.id.popup);
		// Up to 40 seconds, since the app must first judge the link slow.
		Xvnc.waitFor("slow link popup", 40000, () -> popup.getVisibility() == View.VISIBLE);
		assertEquals(desktop.get().getString(text), popup.getText().toString());
		popup.performClick();
		idle();
		// The cast fails the test if the tap opened any other dialog.
		return (TryLowQualityDialog) ShadowDialog.getLatestDialog();
	}

	private static void assertButtons(Dialog dialog, int title, int... visible) {
		assertEquals(dialog.getContext().getString(title),
				((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		int[] all = {R.id.try_it_button, R.id.continue_demo_button, R.id.buy_pro_button, R.id.cancel_button};
		for (int id : all) {
			boolean shown = false;
			for (int v : visible) {
				shown |= v == id;
			}
			// Each of the four buttons must be visible when listed and GONE otherwise. A button
			// that is merely INVISIBLE fails.
			assertEquals(shown ? View.VISIBLE : View.GONE, visibility(dialog, id));
		}
	}

	@Test
	public void slowLinkOffersTheLowQualityDemoInItsThreeStates() throws Exception {
		AtomicBoolean stop = new AtomicBoolean();
		// Flips the root between two greys every 250 ms until stop is set, so updates keep flowing
		// through the slow link. Any failure, including an interrupt, ends the thread quietly.
		Thread changes = new Thread(() -> {
			for (int i = 0; !stop.get(); i++) {
				try {
					server.x("xsetroot", "-solid", i % 2 == 0 ? "#606060" : "#a0a0a0");
					Thread.sleep(250);
				} catch (Exception e) {
					return;
				}
			}
		});
		changes.start();
		// The app connects to link.port, and the link relays to the server; closing it ends the
		// relay even when a step fails.
		try (SlowLink link = new SlowLink(server.port)) {
			LoginActivity login = Screens.start().get();
			Screens.add(login, "slow", "127.0.0.1", "" + link.port);
			ActivityController<DesktopActivity> desktop = open(login);
			TryLowQualityDialog dialog = popup(desktop, R.string.suggest_speedup_popup);
			assertButtons(dialog, R.string.try_demo_title, R.id.try_it_button, R.id.buy_pro_button);
			// Before the demo is accepted, the picture is still in full colour.
			assertFalse(sixBit(desktop));
			long before = System.currentTimeMillis();
			dialog.findViewById(R.id.try_it_button).performClick();
			long start = prefs().getLong("accepted-demo-start-timestamp", 0);
			assertTrue(prefs().getBoolean("suggest-low-demo", false));
			// Accepting the demo stores a start time, taken between before and now, and turns on
			// suggest-low-demo.
			assertTrue(start >= before && start <= System.currentTimeMillis());
			waitForSixBit(desktop);
			back(desktop);

			// next session, demo running: quality drops by itself and the end time is shown
			desktop = open(login);
			dialog = popup(desktop, R.string.suggest_speedup_demo_progress_popup);
			waitForSixBit(desktop);
			assertButtons(dialog, R.string.demo_in_progress_title, R.id.continue_demo_button, R.id.buy_pro_button);
			// The shown end time is the start plus one day, formatted and put in place of |date|.
			String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(start + Utils.MILLIS_IN_DAY));
			assertEquals(login.getString(R.string.demo_in_progress_text).replace("|date|", end),
					((TextView) dialog.findViewById(R.id.dialog_textview)).getText().toString());
			dialog.findViewById(R.id.continue_demo_button).performClick();
			assertFalse(dialog.isShowing());
			back(desktop);

			// a day later the app is started again: the demo has ended
			prefs().edit().putLong("accepted-demo-start-timestamp", start - Utils.MILLIS_IN_DAY - 1000).commit();
			login = Screens.start().get();
			desktop = open(login);
			dialog = popup(desktop, R.string.suggest_speedup_popup);
			assertButtons(dialog, R.string.demo_is_finished_title, R.id.buy_pro_button, R.id.cancel_button);
			dialog.findViewById(R.id.cancel_button).performClick();
			// Cancelling closes the dialog and leaves full colour, and the session records that
			// the demo was offered.
			assertFalse(dialog.isShowing() || sixBit(desktop));
			assertTrue(DataDelegate.suggestedDemoInThisSession);
			back(desktop);
		} finally {
			// Runs even when a step fails, so the colour thread never outlives the test.
			stop.set(true);
			changes.join();
		}
	}
}

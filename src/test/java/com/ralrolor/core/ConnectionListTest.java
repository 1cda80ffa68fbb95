/*
 * Drives the connection list screen under Robolectric against one shared Xvnc server with a blue
 * root window, so a working connection shows up as a blue pixel. Each test starts from
 * Screens.reset(), opens the list with Screens.start, and adds or edits rows through the
 * connection dialog. It then checks both the stored rows (Screens.savedRows) and what the list
 * shows. Sessions end through back(), which expects the list to report the cancellation and closes
 * that report before the next launch.
 */
package com.ralrolor.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolor.core.backend.ViewerMode;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.ui.dialogs.RateUsDialog;
import com.ralrolor.core.utils.Utils;
import com.ralrolor.core.ui.dialogs.ReplaceConnectionItemDialog;
import com.ralrolor.testutil.Screens;
import com.ralrolor.testutil.Xvnc;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connection list screen: see, add, edit and remove saved connections, and the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionListTest {

	/**
	 * Started once for the class and closed after the last test; tests read its display and port
	 * to build addresses.
	 */
	private static Xvnc server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Xvnc();
		// Every test that connects waits for this colour, which reads as 0xff0000ff in ARGB.
		server.x("xsetroot", "-solid", "#0000ff");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Before
	public void setUp() {
		Screens.reset();
	}

	private static void waitForBlue(DesktopActivity desktop) {
		// Pixel 5,5 must be opaque blue. A null bitmap means no picture has arrived yet, so the
		// wait continues for up to 20 s.
		Xvnc.waitFor("the remote desktop", 20000, () -> {
			Bitmap b = Screens.remoteBitmap(desktop);
			return b != null && b.getPixel(5, 5) == 0xff0000ff;
		});
	}

	@Test
	public void connectFromTheDialogWithHostColonDisplay() {
		ActivityController<LoginActivity> login = Screens.start();
		login.get().findViewById(R.id.new_connection_button).performClick();
		Screens.fill("display", "127.0.0.1:" + server.display, null, R.id.connect_button);
		ActivityController<DesktopActivity> desktop = Screens.desktopFrom(login.get());
		waitForBlue(desktop.get());
		ConnectionItemSettings row = Screens.savedRows().get(0);
		assertEquals("127.0.0.1", row.getHost());
		assertEquals(server.port, row.getPort());
	}

	/** Back from the desktop: the list screen tells how the session ended, and the user closes it. */
	private static void back(ActivityController<LoginActivity> login, ActivityController<DesktopActivity> desktop) {
		desktop.get().onBackPressed();
		Screens.backToList(login, desktop);
		// The latest dialog must be the report of how the session ended. skip_button closes it,
		// and the wait then allows up to 1 s for LoginActivity.message to become empty.
		Dialog told = ShadowDialog.getLatestDialog();
		assertEquals("Canceled by user.", ((TextView) told.findViewById(R.id.message_text)).getText().toString());
		told.findViewById(R.id.skip_button).performClick();
		Xvnc.waitFor("the message to be read", 1000, () -> LoginActivity.message.isEmpty());
	}

	@Test
	public void vncLinkConnectsAndKeepsOrDropsItsRow() {
		String link = "vnc://127.0.0.1:" + server.port + "?ConnectionName=linked";
		ActivityController<LoginActivity> login = Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		ActivityController<DesktopActivity> desktop = Screens.desktopFrom(login.get());
		waitForBlue(desktop.get());
		back(login, desktop);
		assertEquals(1, Screens.savedRows().size());
		assertEquals("linked", Screens.savedRows().get(0).getName());

		// The same name again: the user is asked, and "do not save" connects without a new row.
		login = Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "&ViewOnly=true")));
		// The link now has ViewOnly=true and the same name, so the app asks before replacing the
		// row. Refusing to save must leave the row's mode at BASIC_MODE.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof ReplaceConnectionItemDialog);
		ask.findViewById(R.id.do_not_save_button).performClick();
		desktop = Screens.desktopFrom(login.get());
		waitForBlue(desktop.get());
		back(login, desktop);
		assertEquals(1, Screens.savedRows().size());
		assertEquals(ViewerMode.BASIC_MODE, Screens.savedRows().get(0).getMode());

		// SaveConnection=false keeps the row for the session only.
		login = Screens.start(new Intent(Intent.ACTION_VIEW,
				Uri.parse("vnc://127.0.0.1:" + server.port + "?ConnectionName=once&SaveConnection=false")));
		// While the session runs, the unsaved link has its own row, two in all. After Back only
		// linked remains, both in storage and in the list adapter.
		desktop = Screens.desktopFrom(login.get());
		waitForBlue(desktop.get());
		assertEquals(2, Screens.savedRows().size());
		back(login, desktop);
		assertEquals(1, Screens.savedRows().size());
		assertEquals(1, Screens.list(login.get()).getAdapter().getCount());
	}

	@Test
	public void addShowsTheRowWithItsDescriptionAndThumbnail() throws Exception {
		LoginActivity login = Screens.start().get();
		Screens.add(login, "office", "127.0.0.1", "5901");
		ConnectionItemSettings item = Screens.savedRows().get(0);
		// The thumbnail is found by row id under thumbnails_path on external storage. An 8 by 6
		// PNG is written there before the list starts again, so a width of 8 shows that the file
		// was loaded into the row.
		File dir = new File(Environment.getExternalStorageDirectory() + login.getString(R.string.thumbnails_path));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, item.getId() + ".png"))) {
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		login = Screens.start().get();

		TextView name = (TextView) Screens.row(login, 0).findViewById(R.id.item_name);
		TextView description = (TextView) Screens.row(login, 0).findViewById(R.id.item_description);
		ImageView thumbnail = (ImageView) Screens.row(login, 0).findViewById(R.id.item_screenshot);
		assertEquals("office", name.getText().toString());
		assertTrue(description.getText().toString().contains("127.0.0.1"));
		assertEquals(8, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void badHostAndPortAreRefusedWithToasts() {
		LoginActivity login = Screens.start().get();
		login.findViewById(R.id.new_connection_button).performClick();
		// A host containing a quote is refused: a host_value_error toast appears and the host
		// field is emptied while the dialog stays open.
		Dialog dialog = Screens.fill("x", "ev'il", "5900", R.id.save_button);
		assertEquals(login.getString(R.string.host_value_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) dialog.findViewById(R.id.host_edit_text)).getText().toString());

		// 99999 is past the largest TCP port, 65535. The port field goes back to 5900, the dialog
		// stays open and nothing is saved.
		Screens.fill("x", "127.0.0.1", "99999", R.id.save_button);
		assertEquals(login.getString(R.string.port_value_error), ShadowToast.getTextOfLatestToast());
		assertEquals("5900", ((EditText) dialog.findViewById(R.id.port_edit_text)).getText().toString());
		assertTrue(dialog.isShowing());
		assertTrue(Screens.savedRows().isEmpty());

		// Digits past what an int holds are a bad port too, not a crash.
		Screens.fill("x", "127.0.0.1", "12345678901", R.id.save_button);
		assertEquals("5900", ((EditText) dialog.findViewById(R.id.port_edit_text)).getText().toString());

		((EditText) dialog.findViewById(R.id.ssh_port)).setText("x");
		// The SSH port field follows the same rule and falls back to 22 both for a non-number and
		// for digits past an int. Still no row is saved.
		dialog.findViewById(R.id.save_button).performClick();
		assertEquals("22", ((EditText) dialog.findViewById(R.id.ssh_port)).getText().toString());
		((EditText) dialog.findViewById(R.id.ssh_port)).setText("22222222222");
		dialog.findViewById(R.id.save_button).performClick();
		assertEquals("22", ((EditText) dialog.findViewById(R.id.ssh_port)).getText().toString());
		assertTrue(Screens.savedRows().isEmpty());
	}

	@Test
	public void hostWithDisplaySetsThePortAndIsSavedWithoutIt() {
		LoginActivity login = Screens.start().get();
		// Host:display adds the display to 5900, so ":1" gives 5901, while host::port takes the
		// port as written (6001). Either way the host is saved without the suffix.
		Screens.add(login, "d1", "127.0.0.1:1", null);
		Screens.add(login, "p", "127.0.0.1::6001", null);
		ArrayList<ConnectionItemSettings> rows = Screens.savedRows();
		assertEquals(2, rows.size());
		for (ConnectionItemSettings row : rows) {
			assertEquals("127.0.0.1", row.getHost());
			assertEquals(row.getName().equals("d1") ? 5901 : 6001, row.getPort());
		}
	}

	@Test
	public void editAndRemoveFromTheRowButtons() {
		LoginActivity login = Screens.start().get();
		Screens.add(login, "old", "127.0.0.1", "5900");
		// The edit button opens the dialog filled from the row. Saving changes that row in place,
		// so the count stays at one and the list shows the new name.
		Screens.row(login, 0).findViewById(R.id.item_edit_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("old", ((EditText) dialog.findViewById(R.id.name_edit_text)).getText().toString());
		Screens.fill("new", "127.0.0.2", "5905", R.id.save_button);
		assertEquals(1, Screens.savedRows().size());
		assertEquals("127.0.0.2", Screens.savedRows().get(0).getHost());
		assertEquals(5905, Screens.savedRows().get(0).getPort());
		assertEquals("new", ((TextView) Screens.row(login, 0).findViewById(R.id.item_name)).getText().toString());

		// Delete removes the row from storage and from the adapter at once, with no confirmation
		// step.
		Screens.row(login, 0).findViewById(R.id.item_delete_button).performClick();
		assertTrue(Screens.savedRows().isEmpty());
		assertEquals(0, Screens.list(login).getAdapter().getCount());
	}

	@Test
	public void ratePromptComesOnTheSeventhLaunchAfterThreeDays() {
		// The preferences are opened directly so the test can backdate FIRST_LAUNCH_PREF and read
		// the rate flags.
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(Utils.PREFERENCES_STORAGE, Context.MODE_PRIVATE);
		// Every launch up to one short of LAUNCHES_UNTIL_RATE must show no RateUsDialog.
		for (int launch = 1; launch < Utils.LAUNCHES_UNTIL_RATE; launch++) {
			Screens.start();
			assertFalse(ShadowDialog.getLatestDialog() instanceof RateUsDialog);
		}
		// Seven launches, but all on the first day: not yet.
		Screens.start();
		assertFalse(ShadowDialog.getLatestDialog() instanceof RateUsDialog);
		// Backdating the first launch by DAYS_UNTIL_RATE days plus one second makes the next
		// launch both old enough and counted enough.
		prefs.edit().putLong(Utils.FIRST_LAUNCH_PREF,
				System.currentTimeMillis() - Utils.DAYS_UNTIL_RATE * Utils.MILLIS_IN_DAY - 1000).commit();
		Screens.start();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof RateUsDialog);

		rate.findViewById(R.id.never_button).performClick();
		Screens.start();
		assertTrue(prefs.getBoolean(Utils.NEVER_RATE_PREF, false));
		assertNotNull(rate);
		// After Never sets NEVER_RATE_PREF, the next launch may show other dialogs, but no new
		// RateUsDialog.
		assertFalse(ShadowDialog.getLatestDialog() != rate && ShadowDialog.getLatestDialog() instanceof RateUsDialog);

		// Rate on a device with no store app: the prompt still closes and is not asked again.
		prefs.edit().remove(Utils.NEVER_RATE_PREF).commit();
		// With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
		// when nothing resolves the intent, so Rate meets a failed store launch.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Screens.start();
		rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof RateUsDialog && rate.isShowing());
		rate.findViewById(R.id.rate_button).performClick();
		assertFalse(rate.isShowing());
		// RATED_PREF is set even though no store opened.
		assertTrue(prefs.getBoolean(Utils.RATED_PREF, false));
	}
}

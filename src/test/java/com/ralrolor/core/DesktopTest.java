/*
 * Tests DesktopActivity end to end. Each test opens the list with Screens.start, connects through
 * the new-connection dialog (connect) or the first row (tapRow), and waits in shown until the
 * remote picture is up. It then drives the screen with synthetic touches, mouse events, keys and
 * input-method calls. Effects on the server are read back in two ways: through Xev, an xev process
 * on the Xvnc display whose events are compared in order, and through pixel colours of the local
 * copy of the picture. The fields list and desk carry the current controllers between these
 * helpers.
 */
package com.ralrolor.core;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrolor.core.backend.ViewerMode;
import com.ralrolor.core.backend.keyboard.KeyboardEmulator;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.billing.IabHelper;
import com.ralrolor.core.ui.dialogs.AboutDialog;
import com.ralrolor.core.ui.dialogs.ExceptionDialog;
import com.ralrolor.core.ui.dialogs.PasswordDialog;
import com.ralrolor.core.ui.dialogs.SettingsDialog;
import com.ralrolor.core.ui.views.CursorView;
import com.ralrolor.core.ui.views.DesktopImageView;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.rfb.encoding.EncodingType;
import com.ralrolor.testutil.FakeRfb;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote desktop screen against a real Xvnc: connect and see, input, settings, Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopTest {

	/**
	 * Positions in bit_per_pixel_spinner, passed to setSelection by connect.
	 */
	private static final int AUTO = 0, LOW = 1, MEDIUM = 2;
	/**
	 * The second-finger actions put pointer index 1 above bit 8: ACTION_POINTER_DOWN is 5, so
	 * DOWN_2 is 5 | 256 = 261.
	 */
	private static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP,
			MOVE = MotionEvent.ACTION_MOVE, DOWN_2 = MotionEvent.ACTION_POINTER_DOWN | 1 << 8,
			UP_2 = MotionEvent.ACTION_POINTER_UP | 1 << 8;

	private static Xvnc server;
	/**
	 * list is set by Screens.start in each test, and desk by connect or tapRow; back() and
	 * toList() rely on both being current.
	 */
	private ActivityController<LoginActivity> list;
	private ActivityController<DesktopActivity> desk;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Xvnc();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Before
	public void setUp() throws Exception {
		Screens.reset();
		// Every test starts from a red root, because some tests paint it other colours.
		server.x("xsetroot", "-solid", "#ff0000");
	}

	@Test
	public void connectShowsTheRemoteDesktop() throws Exception {
		LoginActivity login = Screens.start().get();
		Screens.add(login, "x", "127.0.0.1", "" + server.port);
		// Tapping the first row connects with that row's stored settings.
		Screens.list(login).performItemClick(Screens.row(login, 0), 0, 0);
		DesktopActivity desktop = Screens.desktopFrom(login).get();
		Xvnc.waitFor("first picture", 20000, () -> {
			Bitmap b = Screens.remoteBitmap(desktop);
			return b != null && b.getPixel(10, 10) == 0xffff0000;
		});
		// The local copy has the server's 320 px width, whatever the screen size.
		assertEquals(320, Screens.remoteBitmap(desktop).getWidth());
		// What the user sees: the window drawn whole shows the cursor tool over the red picture.
		CursorView tool = (CursorView) desktop.findViewById(R.id.cursor_view);
		View window = desktop.getWindow().getDecorView();
		Bitmap seen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(seen));
		int[] at = new int[2];
		tool.getLocationInWindow(at);
		// A point 40 px into the tool, taken from its window location plus its x and y, must not
		// be red, which shows the tool drawn over the picture. A point 300 px in from the tool's
		// location must still be red.
		int x = at[0] + (int) tool.getX() + 40, y = at[1] + (int) tool.getY() + 40;
		assertEquals(0xffff0000, seen.getPixel(at[0] + 300, at[1] + 300));
		assertTrue(Integer.toHexString(seen.getPixel(x, y)), seen.getPixel(x, y) != 0xffff0000);
	}

	@Test
	public void qualityOfTheConnectionGivesTheColourDepth() throws Exception {
		IabHelper.setPurchasedForTest("premium"); // Low is a PRO quality
		server.x("xsetroot", "-solid", "#2060e0");
		list = Screens.start();
		// At Medium each component may be off by 10. At Low the picture is compared with the
		// coarsened colour within 4.
		colour(shown(connect(server.port, MEDIUM, false)), 0x2060e0, 10);
		back();
		// Two bits a colour: 0x20 -> 0, 0x60 -> 0x55, 0xe0 -> 0xff.
		colour(shown(connect(server.port, LOW, false)), 0x0055ff, 4);
		back();
	}

	@Test
	public void vncPasswordIsAskedSavedAndClearedWhenWrong() throws Exception {
		File file = File.createTempFile("vncpasswd", null);
		// password() writes the file with vncpasswd before the server starts, so Xvnc demands VNC
		// authentication with that password.
		password(file, "right1");
		try (Xvnc secured = new Xvnc("-SecurityTypes", "VncAuth", "-PasswordFile", file.getPath())) {
			secured.x("xsetroot", "-solid", "#ff0000");
			list = Screens.start();
			connect(secured.port, AUTO, false);
			Xvnc.waitFor("the password dialog", 10000, () -> ShadowDialog.getLatestDialog()
					instanceof PasswordDialog && ShadowDialog.getLatestDialog().isShowing());
			Dialog asked = ShadowDialog.getLatestDialog();
			((EditText) asked.findViewById(R.id.password_text)).setText("right1");
			((CheckBox) asked.findViewById(R.id.password_save_checkbox)).setChecked(true);
			asked.findViewById(R.id.password_submit).performClick();
			colour(shown(desk.get()), 0xff0000, 8);
			// With the save box checked, the stored row for this connection holds the typed
			// password.
			assertEquals("right1", saved().getPassword());
			back();

			tapRow(); // stored: no question this time
			shown(desk.get());
			// A stored password connects without any PasswordDialog.
			assertFalse(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
			back();

			password(file, "other2"); // the stored one is wrong now
			tapRow();
			// The server now expects other2, so authentication fails and the list shows an error
			// starting with "Auth". The stored password must then be gone.
			String error = errorText(toList());
			assertTrue(error, error.startsWith("Auth"));
			assertNull(saved().getPassword());

			// Asked again and closed with Back: the desktop closes and its session ends.
			tapRow();
			Xvnc.waitFor("the password dialog", 10000, () -> ShadowDialog.getLatestDialog()
					instanceof PasswordDialog && ShadowDialog.getLatestDialog().isShowing());
			// Back on the dialog must finish the desktop once the main looper has run. The wait
			// then checks all thread stack traces for up to 5 s, until none of them contains
			// PasswordRetriever.
			ShadowDialog.getLatestDialog().onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(desk.get().isFinishing());
			Xvnc.waitFor("the session's thread to end", 5000, () -> Thread.getAllStackTraces().keySet()
					.stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("PasswordRetriever")));
		} finally {
			// The temporary file is deleted whether or not the assertions passed.
			file.delete();
		}
	}

	@Test
	public void tapsWheelAndCursorToolButtonsClickOnTheServer() throws Exception {
		list = Screens.start();
		DesktopActivity desktop = shown(connect(server.port, AUTO, false));
		View canvas = desktop.findViewById(R.id.desktop_canvas);
		CursorView tool = (CursorView) desktop.findViewById(R.id.cursor_view);
		// Xev starts after the connection is shown, so only events from here on are compared.
		try (Xev xev = new Xev()) {
			tap(canvas, 200, 100); // shown at 4/3: remote 150,75
			xev.expect("+1@150,75", "-1");
			// A two-finger tap sends button 3 at the cursor's remote position, 150,75, not at the
			// place where the fingers touched.
			touch(canvas, DOWN, 40, 300);
			touch(canvas, DOWN_2, 40, 300, 140, 300);
			touch(canvas, UP_2, 40, 300, 140, 300);
			touch(canvas, UP, 40, 300);
			xev.expect("+3@150,75", "-3");
			// Each scroll button sends one wheel step, button 4 or 5. Dragging the wheel 25 px
			// down sends one more step of button 5.
			desktop.findViewById(R.id.top_scroll_btn).performClick();
			desktop.findViewById(R.id.bottom_scroll_btn).performClick();
			View wheel = desktop.findViewById(R.id.big_scroll);
			touch(wheel, DOWN, 5, 5);
			touch(wheel, MOVE, 5, 30);
			touch(wheel, UP, 5, 30);
			xev.expect("+4@150,75", "-4", "+5@150,75", "-5", "+5@150,75", "-5");
			// The tap left the cursor tool open at 200,100, its buttons in a row on top.
			for (int button = 0; button < 3; button++) {
				// Button centres are 32 px apart starting 16 px in, at 16, 48 and 80, which give
				// buttons 1, 2 and 3.
				tap(tool, tool.getX() + 16 + 32 * button, tool.getY() + 16);
			}
			xev.expect("+1@150,75", "-1", "+2@150,75", "-2", "+3@150,75", "-3");
			// A hardware mouse points, and holds its right button until it is let go.
			mouse(canvas, MotionEvent.ACTION_HOVER_MOVE, 0, 60, 60);
			// Point 60,60 on a canvas shown at 4/3 is remote 45,45. The right button goes down
			// with the exit that carries BUTTON_SECONDARY and comes up with the enter that carries
			// no buttons.
			mouse(canvas, MotionEvent.ACTION_HOVER_EXIT, MotionEvent.BUTTON_SECONDARY, 60, 60);
			mouse(canvas, MotionEvent.ACTION_HOVER_ENTER, 0, 60, 60);
			xev.expect("+3@45,45", "-3");
		}
		back();
	}

	@Test
	public void softKeyboardAndToolbarKeysReachTheServer() throws Exception {
		list = Screens.start();
		DesktopActivity desktop = shown(connect(server.port, AUTO, false));
		CursorView tool = (CursorView) desktop.findViewById(R.id.cursor_view);
		// A tap at 48,80 inside the tool opens its toolbar; menu() relies on the same spot.
		tap(tool, tool.getX() + 48, tool.getY() + 80);
		tap(tool, tool.getX() + 48, tool.getY() + 144); // keyboard button
		assertEquals(View.VISIBLE, desktop.findViewById(R.id.functional_panel).getVisibility());
		View extended = desktop.findViewById(R.id.extended_functional_panel);
		tap(desktop.findViewById(R.id.open_extended_functional_panel), 10, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the press has let go
		assertEquals(View.VISIBLE, extended.getVisibility());
		KeyboardEmulator keyboard = (KeyboardEmulator) desktop.findViewById(R.id.fake_edit_text);
		// This InputConnection plays the soft keyboard, talking to the emulated edit field the way
		// an input method would.
		InputConnection ime = keyboard.onCreateInputConnection(new EditorInfo());
		try (Xev xev = new Xev()) {
			ime.commitText("a", 1);
			ime.commitText("b", 1);
			// Keys come as an input method sends them: to the window, which hands them to its focus.
			key(desktop.getWindow().getDecorView(), KeyEvent.KEYCODE_ENTER);
			key(desktop.getWindow().getDecorView(), KeyEvent.KEYCODE_DEL);
			desktop.findViewById(R.id.esc_button).performClick();
			desktop.findViewById(R.id.f1_button).performClick();
			xev.expect("+a", "-a", "+b", "-b", "+Return", "-Return", "+BackSpace", "-BackSpace",
					"+Escape", "-Escape", "+F1", "-F1");
			// A letter left in the field is not sent again with a held Ctrl.
			ime.commitText("w", 1);
			desktop.findViewById(R.id.ctrl_button).performClick();
			ime.commitText("x", 1);
			desktop.findViewById(R.id.ctrl_button).performClick();
			xev.expect("+w", "-w", "+Control_L", "+x", "-x", "-Control_L");
			// Once Ctrl is off, a composed word reaches the server once: each step erases the last.
			ime.setComposingText("s", 1);
			ime.setComposingText("su", 1);
			ime.setComposingText("sun", 1);
			ime.finishComposingText();
			// Each composing step erases what the last one sent and types the whole text again.
			// "s" sends s; "su" sends one BackSpace, then s and u; "sun" sends two BackSpaces,
			// then s, u and n.
			xev.expect("+s", "-s", "+BackSpace", "-BackSpace", "+s", "-s", "+u", "-u", "+BackSpace",
					"-BackSpace", "+BackSpace", "-BackSpace", "+s", "-s", "+u", "-u", "+n", "-n");
			// Ctrl-Alt-Del presses the three keys in order and releases them in the same order.
			desktop.findViewById(R.id.ctrl_alt_del).performClick();
			xev.expect("+Control_L", "+Alt_L", "+Delete", "-Control_L", "-Alt_L", "-Delete");
		}
		desktop.onBackPressed(); // the first Back only hides the keyboard
		assertEquals(View.GONE, desktop.findViewById(R.id.functional_panel).getVisibility());
		assertEquals(View.GONE, extended.getVisibility());
		// Shown again, the keyboard brings back the extended keys that were open.
		if (!tool.isShowToolbar()) {
			// Reopens the toolbar only when it closed together with the keyboard.
			tap(tool, tool.getX() + 48, tool.getY() + 80);
		}
		tap(tool, tool.getX() + 48, tool.getY() + 144);
		assertEquals(View.VISIBLE, extended.getVisibility());
		desktop.onBackPressed();
		back();
	}

	@Test
	public void viewOnlySendsNoInput() throws Exception {
		list = Screens.start();
		DesktopActivity desktop = shown(connect(server.port, AUTO, true));
		View canvas = desktop.findViewById(R.id.desktop_canvas);
		CursorView tool = (CursorView) desktop.findViewById(R.id.cursor_view);
		KeyboardEmulator keyboard = (KeyboardEmulator) desktop.findViewById(R.id.fake_edit_text);
		try (Xev xev = new Xev()) {
			// Saved view-only first, then view-only again from the cursor tool's button.
			for (int i = 0; i < 2; i++) {
				// A tap, a long press held 900 ms, a committed letter and a hardware Escape must
				// all send nothing while the screen is view-only.
				tap(canvas, 120, 90);
				touch(canvas, DOWN, 120, 90); // a long press
				Thread.sleep(900);
				touch(canvas, MOVE, 122, 90);
				touch(canvas, UP, 122, 90);
				keyboard.onCreateInputConnection(new EditorInfo()).commitText("v", 1);
				key(desktop.getWindow().getDecorView(), KeyEvent.KEYCODE_ESCAPE); // a hardware key
				if (!tool.isShowToolbar()) {
					tap(tool, tool.getX() + 48, tool.getY() + 80);
				}
				tap(tool, tool.getX() + 16, tool.getY() + 144); // view-only button: control back
				// The tool's view-only button changes DataDelegate.mode at once.
				assertEquals(ViewerMode.BASIC_MODE, DataDelegate.mode);
				tap(canvas, 200, 100);
				xev.expect("+1@150,75", "-1"); // the first input the server gets
				// Switching back to view-only means the second round starts from the button's
				// view-only state rather than the saved one.
				tap(tool, tool.getX() + 16, tool.getY() + 144);
				assertEquals(ViewerMode.VIEW_ONLY_MODE, DataDelegate.mode);
			}
		}
		back();
	}

	@Test
	public void mainMenuSettingsReloadAndAbout() throws Exception {
		IabHelper.setPurchasedForTest("premium"); // Low is a PRO quality
		server.x("xsetroot", "-solid", "#2060e0");
		list = Screens.start();
		DesktopActivity desktop = shown(connect(server.port, AUTO, false));
		colour(desktop, 0x2060e0, 10);
		menu(desktop, R.id.settings_button);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertTrue(settings instanceof SettingsDialog && settings.isShowing());
		((Spinner) settings.findViewById(R.id.bit_per_pixel_spinner)).setSelection(LOW);
		((Spinner) settings.findViewById(R.id.choose_encoding_spinner)).setSelection(2); // ZRLE
		// Idling runs whatever the two spinner selections posted before Save is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.settings_save).performClick();
		colour(desktop, 0x0055ff, 4);
		// Low is stored as a colour depth of 6, two bits for each of three components.
		assertEquals(6, saved().getImageQuality().getColorDepth());
		assertEquals(EncodingType.ZRLE.getId(), saved().getEncoder());

		// Reload asks for the whole picture: what the screen lost comes back on a still desktop.
		Screens.remoteBitmap(desktop).eraseColor(Color.BLACK);
		// Only the local copy is blacked out and the server's root does not change, so only the
		// reload can bring the blue back.
		menu(desktop, R.id.reload_button);
		colour(desktop, 0x0055ff, 4);

		menu(desktop, R.id.about_button);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog && about.isShowing());
		about.dismiss();
		// A new connection after this session starts from Tight, not from the session's ZRLE.
		Screens.add(back(), "new", "127.0.0.1", "5900");
		assertEquals("new", saved().getName());
		assertEquals(EncodingType.TIGHT.getId(), saved().getEncoder());
	}

	@Test
	public void zoomPanFitAndHideTheMouseTool() throws Exception {
		list = Screens.start();
		DesktopActivity desktop = shown(connect(server.port, AUTO, false));
		DesktopImageView canvas = (DesktopImageView) desktop.findViewById(R.id.desktop_canvas);
		// m is read after each gesture without calling getMatrixValues again, so these assertions
		// rely on it being the array the view keeps updating.
		float[] m = canvas.getMatrixValues();
		// The 320 px desktop is first shown at 4/3.
		assertEquals(4 / 3f, m[0], 0.001);
		// Pinch: fingers 100 px apart move to 180 px apart; the remote point under the first
		// finger stays under it.
		touch(canvas, DOWN, 100, 200);
		touch(canvas, DOWN_2, 100, 200, 200, 200);
		touch(canvas, MOVE, 100, 200, 280, 200);
		touch(canvas, UP_2, 100, 200, 280, 200);
		touch(canvas, UP, 100, 200);
		shadowOf(Looper.getMainLooper()).idle();
		// The scale is 4/3 × 180/100 = 2.4. The remote point under the first finger, 100/(4/3) =
		// 75 and 200/(4/3) = 150, stays at 100,200. So the translation is 100 − 75 × 2.4 = −80 and
		// 200 − 150 × 2.4 = −160.
		assertArrayEquals(new float[] { 2.4f, 0, 100 - 75 * 2.4f, 0, 2.4f, 200 - 150 * 2.4f },
				Arrays.copyOf(m, 6), 0.01f);
		touch(canvas, DOWN, 200, 300); // pan
		touch(canvas, MOVE, 150, 300);
		touch(canvas, MOVE, 140, 280);
		touch(canvas, UP, 140, 280);
		shadowOf(Looper.getMainLooper()).idle();
		// The finger moved from 200,300 to 140,280, so the picture shifts by −60 and −20.
		assertEquals(100 - 75 * 2.4f - 60, m[2], 0.01);
		assertEquals(200 - 150 * 2.4f - 20, m[5], 0.01);

		menu(desktop, R.id.fit_to_screen_button);
		// Fit to screen sets a scale of 1 with no offset.
		assertArrayEquals(new float[] { 1, 0, 0, 0, 1, 0 }, Arrays.copyOf(m, 6), 0.001f);
		// Fit is the least zoom here: a tap leaves the view still.
		touch(canvas, DOWN, 200, 100);
		touch(canvas, UP, 200, 100);
		settles();
		assertArrayEquals(new float[] { 1, 0, 0, 0, 1, 0 }, Arrays.copyOf(m, 6), 0.001f);
		// A pinch past the most zoom, from the top left corner, eases back with that corner kept.
		touch(canvas, DOWN, 0, 0);
		// Fingers spreading from 20 px apart to 400 px apart ask for a factor of 20. The view must
		// settle below 19 with the top left corner still at 0,0.
		touch(canvas, DOWN_2, 0, 0, 20, 0);
		touch(canvas, MOVE, 0, 0, 400, 0);
		touch(canvas, UP_2, 0, 0, 400, 0);
		touch(canvas, UP, 0, 0);
		settles();
		assertTrue(m[0] + " stays at the pinch", m[0] < 19);
		assertEquals(0, m[2], 0.01);
		assertEquals(0, m[5], 0.01);
		menu(desktop, R.id.fit_to_screen_button);

		CursorView tool = (CursorView) desktop.findViewById(R.id.cursor_view);
		Button hide = (Button) desktop.findViewById(R.id.hide_mouse_tool_button);
		menu(desktop, R.id.hide_mouse_tool_button);
		// Waiting 300 ms lets the hide animation finish before the checks; the same wait follows
		// the show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(tool.isMouseToolVisible());
		assertEquals(desktop.getString(R.string.show_mouse_tool_text), hide.getText().toString());
		View menuButton = desktop.findViewById(R.id.menu_button_view); // top right, now shown
		// With the tool hidden, the main menu opens from a tap 24 px in from the menu button's top
		// right corner.
		tap(menuButton, menuButton.getWidth() - 24, 24);
		assertEquals(View.VISIBLE, desktop.findViewById(R.id.main_menu).getVisibility());
		hide.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(tool.isMouseToolVisible());
		assertEquals(desktop.getString(R.string.hide_mouse_tool_text), hide.getText().toString());
		back();
	}

	@Test
	public void backSavesTheViewAndShowsAFreshThumbnailOnTheList() throws Exception {
		list = Screens.start();
		DesktopActivity desktop = shown(connect(server.port, AUTO, false));
		CursorView tool = (CursorView) desktop.findViewById(R.id.cursor_view);
		// The tap moves the cursor to 200,100 on the screen.
		tap(desktop.findViewById(R.id.desktop_canvas), 200, 100);
		menu(desktop, R.id.fit_to_screen_button);
		tap(tool, tool.getX() + 16, tool.getY() + 144); // view-only
		LoginActivity login = back();

		ConnectionItemSettings item = saved();
		assertEquals(ViewerMode.VIEW_ONLY_MODE, item.getMode());
		// The cursor is stored at the screen point 200,100, together with fit's scale of 1 and the
		// remote width of 320.
		assertEquals(200, item.getCursorPosition().getCursorPositionX(), 0.5);
		assertEquals(100, item.getCursorPosition().getCursorPositionY(), 0.5);
		assertEquals(1, item.getCursorPosition().getMatrixValues()[0], 0.001);
		assertEquals(320, item.getCursorPosition().getResolutionWidth());
		assertTrue(new File(Environment.getExternalStorageDirectory()
				+ login.getString(R.string.thumbnails_path), item.getId() + ".png").exists());
		Bitmap shown = ((BitmapDrawable) ((ImageView) Screens.row(login, 0)
				.findViewById(R.id.item_screenshot)).getDrawable()).getBitmap();
		// The thumbnail keeps the picture's 4:3 shape at 100 px high, so it is 133 px wide after
		// rounding down.
		assertEquals(133, shown.getWidth());
		assertEquals(100, shown.getHeight());
		assertEquals(0xffff0000, shown.getPixel(60, 50));
	}

	@Test
	public void connectionErrorsAreShownOnTheList() throws Exception {
		list = Screens.start();
		LoginActivity login = list.get();
		int closedPort;
		// Binding to port 0 picks a free port. Closing the socket leaves nothing listening there,
		// so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		connect(closedPort, AUTO, false);
		assertEquals(login.getString(R.string.could_not_connect_exception) + "\nConnection refused",
				errorText(toList()));

		try (FakeRfb fake = new FakeRfb((in, out) -> {
			// After the version exchange the fake offers a single security type, 19. The client
			// supports none of the offered types and reports their numbers.
			FakeRfb.version(in, out, "RFB 003.008\n");
			out.write(new byte[] { 1, 19 }); // VeNCrypt only
			in.read();
		})) {
			connect(fake.port, AUTO, false);
			assertEquals("Unsupported security types: 19", errorText(toList()));
		}

		CountDownLatch end = new CountDownLatch(1);
		try (FakeRfb fake = new FakeRfb((in, out) -> {
			FakeRfb.handshake38(in, out, 320, 240);
			// The fake answers only after three client messages, then reads one more message
			// before it waits.
			for (int i = 0; i < 3; i++) {
				FakeRfb.readMessage(in);
			}
			// In RFB this is a FramebufferUpdate: a type byte of 0, one padding byte and a
			// rectangle count of 0.
			out.write(new byte[] { 0, 0, 0, 0 }); // an empty update
			FakeRfb.readMessage(in);
			end.await(); // then the server goes away
		})) {
			shown(connect(fake.port, AUTO, false));
			// Releasing the latch lets the handler return. The list must then report "Connection
			// closed", the message Transport gives for the end of the stream.
			end.countDown();
			assertEquals("Connection closed", errorText(toList()));
		}

		// Out of memory, as the session's reader reports it.
		try (FakeRfb fake = new FakeRfb((in, out) -> {
			// The handler reads until the client goes away, so the session stays up while the
			// error report is passed in.
			FakeRfb.handshake38(in, out, 320, 240);
			while (in.read() >= 0) {
				// holds the session
			}
		})) {
			// toString gives "java.lang.OutOfMemoryError: bitmap size exceeds VM budget", and the
			// list must show it as out_of_memory.
			shown(connect(fake.port, AUTO, false)).rfbSessionStopped(
					new OutOfMemoryError("bitmap size exceeds VM budget").toString());
			assertEquals(login.getString(R.string.out_of_memory), errorText(toList()));
		}
	}

	/** Adds a connection on the list screen and presses Connect; returns the desktop screen. */
	private DesktopActivity connect(int port, int quality, boolean viewOnly) {
		LoginActivity login = list.get();
		login.findViewById(R.id.new_connection_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.bit_per_pixel_spinner)).setSelection(quality);
		((CheckBox) dialog.findViewById(R.id.start_in_view_only)).setChecked(viewOnly);
		// Idling after setting the quality and the view-only box runs what those changes posted
		// before Connect is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		Screens.fill("x", "127.0.0.1", "" + port, R.id.connect_button);
		// desk is replaced for every connection, so back() always acts on the latest desktop.
		desk = Screens.desktopFrom(login);
		return desk.get();
	}

	private void tapRow() {
		LoginActivity login = list.get();
		Screens.list(login).performItemClick(Screens.row(login, 0), 0, 0);
		desk = Screens.desktopFrom(login);
	}

	/** Waits until the desktop shows the remote picture and takes touches. */
	private static DesktopActivity shown(DesktopActivity desktop) {
		DesktopImageView view = (DesktopImageView) desktop.findViewById(R.id.desktop_canvas);
		// The wait ends once the remote bitmap exists and the connection dialog has appeared and
		// been dismissed.
		Xvnc.waitFor("the remote desktop", 20000, () -> Screens.remoteBitmap(desktop) != null
				&& view.getConnectionDialog() != null && !view.getConnectionDialog().isShowing());
		return desktop;
	}

	/** Waits until the picture shows rgb, each component within tolerance. */
	private static void colour(DesktopActivity desktop, int rgb, int tolerance) {
		Xvnc.waitFor("colour " + Integer.toHexString(rgb), 20000, () -> {
			Bitmap b = Screens.remoteBitmap(desktop);
			int c = b == null ? 0 : b.getPixel(10, 10);
			// Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. With rgb
			// 0x0055ff and a tolerance of 4, the pixel 0xff0353fc passes, being 3, 2 and 3 apart.
			// A null bitmap counts as black.
			for (int shift = 0; shift < 24; shift += 8) {
				if (Math.abs((c >> shift & 0xff) - (rgb >> shift & 0xff)) > tolerance) {
					return false;
				}
			}
			return true;
		});
	}

	/** Opens the main menu with the cursor tool's menu button and presses one of its buttons. */
	private static void menu(DesktopActivity desktop, int button) {
		CursorView tool = (CursorView) desktop.findViewById(R.id.cursor_view);
		if (!tool.isShowToolbar()) {
			// A tap at 48,80 opens the toolbar if it is closed; 80,144 is the toolbar's menu
			// button.
			tap(tool, tool.getX() + 48, tool.getY() + 80);
		}
		tap(tool, tool.getX() + 80, tool.getY() + 144);
		assertEquals(View.VISIBLE, desktop.findViewById(R.id.main_menu).getVisibility());
		desktop.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Back on the desktop; returns the list screen once the desktop has finished. */
	private LoginActivity back() {
		desk.get().onBackPressed();
		LoginActivity login = toList();
		Dialog told = ShadowDialog.getLatestDialog();
		// The list reports the cancellation as an ExceptionDialog, which is closed when it is
		// showing so that later latest-dialog checks see only new dialogs.
		if (told instanceof ExceptionDialog && told.isShowing()) {
			told.findViewById(R.id.skip_button).performClick(); // "Canceled by user."
		}
		return login;
	}

	private LoginActivity toList() {
		Screens.backToList(list, desk);
		return list.get();
	}

	private static String errorText(LoginActivity login) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is a showing ExceptionDialog. The dialog is closed before
		// its text is returned.
		assertTrue(dialog instanceof ExceptionDialog && dialog.isShowing());
		String text = ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
		dialog.findViewById(R.id.skip_button).performClick();
		return text;
	}

	private static ConnectionItemSettings saved() {
		// Reads the row held in DataDelegate.currentConnectionID through a new database handle,
		// which is closed before returning.
		ConnectionsDBAdapter db = new ConnectionsDBAdapter(RuntimeEnvironment.getApplication()).open();
		ConnectionItemSettings item = db.getConnectionItemSettings(DataDelegate.currentConnectionID);
		db.close();
		return item;
	}

	private static void password(File file, String password) throws Exception {
		// vncpasswd -f reads the password from its input and writes its result to its output,
		// which is redirected to the file. Closing the input ends the password, and waitFor makes
		// sure the file is complete before it is used.
		Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(file).start();
		p.getOutputStream().write((password + "\n").getBytes());
		p.getOutputStream().close();
		p.waitFor();
	}

	private static void key(View view, int code) {
		// A key down and then a key up, built from only action and code, make one keystroke.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static void tap(View view, float x, float y) {
		touch(view, DOWN, x, y);
		touch(view, UP, x, y);
		// Idling runs whatever the two touches posted to the main looper before the caller checks
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what the screen posts; fails if it keeps posting more, as a snap that never ends. */
	private static void settles() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs at most 200 tasks; a view still posting after that fails the assertion.
		for (int i = 0; i < 200 && !main.isIdle(); i++) {
			main.runOneTask();
		}
		assertTrue("the view keeps snapping", main.isIdle());
	}

	private static void mouse(View view, int action, int buttons, float x, float y) {
		MotionEvent.PointerProperties id = new MotionEvent.PointerProperties();
		id.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = x;
		at.y = y;
		long now = SystemClock.uptimeMillis();
		// Builds one pointer with the mouse tool type from SOURCE_MOUSE, carrying the given action
		// and button state. Hover events go through dispatchGenericMotionEvent, not through the
		// touch path.
		view.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, action, 1,
				new MotionEvent.PointerProperties[] {id}, new MotionEvent.PointerCoords[] {at}, 0,
				buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One touch event; each pair of coordinates is a finger. */
	private static void touch(View view, int action, float... xy) {
		// Pairs of values become pointer ids 0, 1 and so on, and an odd trailing value is dropped.
		// Unlike tap, this does not idle the main looper.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/**
	 * The button and key events xev sees on the server's root window: "+1@150,75" for a press of
	 * button 1 at 150,75, "-1" for its release, "+a" and "-a" for the key a.
	 */
	private static final class Xev implements AutoCloseable {
		/**
		 * Group 1 is Press or Release and group 2 the root coordinates; then either group 3 is a
		 * button number or group 4 a keysym name. DOTALL lets .*? span the lines of one xev event.
		 */
		private static final Pattern EVENT = Pattern.compile("(Press|Release) event.*?root:\\((\\S+)\\),"
				+ "\\s+state 0x\\w+, (?:button (\\d+)|keycode \\d+ \\(keysym 0x\\w+, ([^)]+)\\))",
				Pattern.DOTALL);
		private final Process process;
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final List<String> expected = new ArrayList<>();
		/**
		 * Index of the first event after the synchronising clicks; events() hides everything
		 * before it.
		 */
		private int skipped;

		Xev() throws Exception {
			ProcessBuilder pb = new ProcessBuilder("xev", "-root", "-event", "button", "-event",
					"keyboard");
			// DISPLAY points xev at the shared server.
			pb.environment().put("DISPLAY", ":" + server.display);
			process = pb.start();
			// Copies xev's output into out on its own thread, so the process never blocks on a
			// full pipe and events() can read the output at any time.
			new Thread(() -> {
				try {
					process.getInputStream().transferTo(out);
				} catch (IOException e) {
					// xev ended
				}
			}).start();
			// xev is listening once it sees a click of button 9.
			for (int i = 0; i < 100 && !events().contains("-9"); i++) {
				server.x("xdotool", "mousemove", "5", "5", "click", "9");
				Thread.sleep(100);
			}
			// Everything up to and including the last release of button 9 is skipped, extra
			// synchronising clicks too.
			skipped = events().lastIndexOf("-9") + 1;
		}

		List<String> events() {
			List<String> events = new ArrayList<>();
			// Parses all of the output so far on every call. A press of button 1 at root 150,75
			// gives "+1@150,75" and its release "-1"; a key gives "+a" or "-a" with no position.
			Matcher m = EVENT.matcher(out.toString());
			while (m.find()) {
				boolean press = m.group(1).equals("Press");
				events.add((press ? "+" : "-") + (m.group(3) == null ? m.group(4)
						: m.group(3) + (press ? "@" + m.group(2) : "")));
			}
			// min keeps subList valid if parsing finds fewer events than skipped.
			return events.subList(Math.min(skipped, events.size()), events.size());
		}

		/** Waits for these events after the ones expected before, and for no others. */
		void expect(String... more) throws InterruptedException {
			// expected grows with every call, so the whole sequence since the constructor is
			// compared each time.
			expected.addAll(Arrays.asList(more));
			// Waits up to 250 rounds of 20 ms, idling the main looper in each round so that posted
			// input gets sent.
			for (int i = 0; i < 250 && events().size() < expected.size(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// The extra 100 ms lets any unexpected event arrive before the exact comparison.
			Thread.sleep(100);
			assertEquals(expected, events());
		}

		@Override
		public void close() {
			process.destroy();
		}
	}
}

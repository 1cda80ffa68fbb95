/*
 * Checks that the remote picture the app shows equals the server's own screen for each encoding
 * and quality picked in the app's dialogs. One Xvnc for the whole class shows a composed 320x240
 * image as its root window. grab stores the server's pixels and their row length in the shared
 * static fields screen and width. Each test connects or changes settings, then see waits until the
 * app's bitmap matches what expected derives from screen at the chosen depth. grab must run again
 * after any framebuffer resize, and tearDown puts the size and reference back.
 */
package com.ralrolor.core;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Spinner;

import com.ralrolor.core.billing.IabHelper;
import com.ralrolor.testutil.Screens;
import com.ralrolor.testutil.Xvnc;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.fail;

/**
 * Encodings against a real Xvnc showing flat areas, text, a gradient and a photo-like picture: each
 * encoding and quality chosen in the app's own dialogs shows the server's picture at that depth.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncodingTest {

	/**
	 * Row positions in the encoding and quality spinners. choose uses them as drop-down row
	 * indexes, so they must follow the order of the app's lists.
	 */
	private static final int TIGHT = 0, HEXTILE = 1, ZRLE = 2, RAW = 3;
	private static final int AUTO = 0, LOW = 1, MEDIUM = 2, HIGH = 3, ULTRA = 4;
	private static Xvnc server;
	/**
	 * The reference picture as 0xRRGGBB, row by row. width is the row length used to split it into
	 * rows.
	 */
	private static int[] screen;
	private static int width;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Xvnc();
		// Composes the test image: a flat blue background with a light box holding two lines of
		// text, then three 160x120 quadrants holding a fractal plasma, a linear gradient and a
		// radial gradient.
		server.x("convert", "-size", "320x240", "xc:#3060a0", "-fill", "#f0e0c0", "-draw",
				"rectangle 8,8 150,110", "-fill", "black", "-pointsize", "13",
				"-annotate", "+12+30", "Encoding test 0123", "-annotate", "+12+50", "quick brown fox",
				"(", "-size", "160x120", "-seed", "7", "plasma:fractal", ")",
				"-geometry", "+160+0", "-composite",
				"(", "-size", "160x120", "gradient:#ff2000-#0040ff", ")",
				"-geometry", "+0+120", "-composite",
				"(", "-size", "160x120", "radial-gradient:white-#208030", ")",
				"-geometry", "+160+120", "-composite", "target/enc-content.png");
		server.x("display", "-window", "root", "target/enc-content.png");
		// Takes the reference straight from the server, so the comparison never depends on the
		// image file.
		screen = grab(320);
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
	public void tearDown() throws Exception {
		// Only a test that resized the framebuffer leaves width away from 320. This restores the
		// server and the reference for the next test.
		if (width != 320) {
			server.x("xrandr", "--fb", "320x240");
			screen = grab(320);
		}
	}

	/** A free user: High from the connection dialog, then Settings through the other encodings. */
	@Test
	public void everyEncodingAtTheFreeQualities() throws Exception {
		// The connection dialog sets only the quality here, so the first session runs with the
		// encoding list at position 0, Tight.
		DesktopActivity desktop = connect(HIGH);
		// Tight at High is compared with the lossy rule, since its photo-like quadrant comes back
		// JPEG-compressed; the later Hextile, ZRLE and Raw checks must match exactly.
		see(desktop, "Tight High", 24, true);
		settings(desktop, HEXTILE, HIGH);
		see(desktop, "Hextile High", 24, false);
		settings(desktop, ZRLE, MEDIUM);
		see(desktop, "ZRLE Medium", 16, false);
		settings(desktop, HEXTILE, AUTO);
		see(desktop, "Hextile Auto", 16, false);
		settings(desktop, RAW, MEDIUM);
		see(desktop, "Raw Medium", 16, false);
		settings(desktop, TIGHT, MEDIUM);
		see(desktop, "Tight Medium", 16, false);
		// a new desktop size mid-session gets a new renderer of that size
		server.x("xrandr", "--fb", "400x300");
		// Re-grabbing also sets width to 400, so expected and see use the new row length.
		screen = grab(400);
		see(desktop, "Tight Medium at 400x300", 16, false);
	}

	/** A paying user (the store stand-in reports the purchase): the PRO rows Low and Ultra. */
	@Test
	public void proQualitiesLowAndUltra() throws Exception {
		// Marks the purchase as made before the app starts, so the Low and Ultra rows are open to
		// the connection dialog.
		IabHelper.setPurchasedForTest("premium");
		DesktopActivity desktop = connect(LOW);
		see(desktop, "Tight Low", 6, false);
		settings(desktop, HEXTILE, LOW);
		see(desktop, "Hextile Low", 6, false);
		settings(desktop, ZRLE, LOW);
		see(desktop, "ZRLE Low", 6, false);
		settings(desktop, ZRLE, ULTRA);
		see(desktop, "ZRLE Ultra", 24, false);
		settings(desktop, RAW, ULTRA); // Xvnc still sends Tight JPEG for the photo here
		see(desktop, "Raw Ultra", 24, true);
		settings(desktop, TIGHT, ULTRA);
		see(desktop, "Tight Ultra", 24, true);
	}

	private DesktopActivity connect(int quality) {
		LoginActivity login = Screens.start().get();
		// The condition is true at once. The labelled wait only gives pending work such as the
		// purchase check a turn before the dialog opens.
		Xvnc.waitFor("purchase check", 1000, () -> true);
		login.findViewById(R.id.new_connection_button).performClick();
		choose(ShadowDialog.getLatestDialog(), R.id.bit_per_pixel_spinner, quality);
		Screens.fill("enc", "127.0.0.1", "" + server.port, R.id.connect_button);
		return Screens.desktopFrom(login).get();
	}

	/** Picks a spinner row as a tap on its drop-down row does. */
	private static void choose(Dialog dialog, int spinnerId, int position) {
		Spinner spinner = (Spinner) dialog.findViewById(spinnerId);
		// Builds the row view the drop-down would show. If the adapter gave it a click handler,
		// that path is taken, as a finger would; otherwise the selection is set directly.
		View row = spinner.getAdapter().getDropDownView(position, null, spinner);
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			spinner.setSelection(position);
		}
		Xvnc.waitFor("selection", 1000, () -> true);
	}

	/** Main menu -> Settings, choose, Save; the picture is wiped and reloaded from the menu. */
	private static void settings(DesktopActivity desktop, int encoding, int quality) {
		menu(desktop, R.id.settings_button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		choose(dialog, R.id.choose_encoding_spinner, encoding);
		choose(dialog, R.id.bit_per_pixel_spinner, quality);
		dialog.findViewById(R.id.settings_save).performClick();
		// Paints the bitmap pure green before the reload, so see cannot pass on the previous
		// settings' picture and the reload must redraw every pixel.
		Screens.remoteBitmap(desktop).eraseColor(0xff00ff00);
		menu(desktop, R.id.reload_button);
	}

	private static void menu(DesktopActivity desktop, int button) {
		desktop.findViewById(button).performClick();
		Xvnc.waitFor("menu action", 1000, () -> true);
	}

	/** The server's own picture of its screen, 0xRRGGBB. */
	private static int[] grab(int w) throws Exception {
		width = w;
		// Writes headerless raw RGB, three bytes per pixel at 8 bits each.
		server.x("import", "-window", "root", "-depth", "8", "rgb:target/enc-screen.rgb");
		byte[] b = Files.readAllBytes(Paths.get("target/enc-screen.rgb"));
		int[] px = new int[b.length / 3];
		for (int i = 0; i < px.length; i++) {
			// Masking with 255 undoes Java's signed bytes. For example, bytes 0x30, 0x60, 0xa0
			// give 0x3060a0.
			px[i] = (b[3 * i] & 255) << 16 | (b[3 * i + 1] & 255) << 8 | b[3 * i + 2] & 255;
		}
		return px;
	}

	/**
	 * The server's picture as the app must show it: cut to the depth's bits per colour (5-6-5 or
	 * 2-2-2), scaled back to 0..255, then stored in an RGB_565 bitmap like the app's.
	 */
	private static int[] expected(int depth) {
		int[] px = new int[screen.length];
		for (int i = 0; i < px.length; i++) {
			int c = screen[i];
			int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
			if (depth == 16) {
				// Example for red 0x30 (48): q(48,5) = (1488+128)/255 = 6, and 6*255/31 = 49.
				r = q(r, 5) * 255 / 31;
				g = q(g, 6) * 255 / 63;
				b = q(b, 5) * 255 / 31;
			} else if (depth == 6) {
				// At depth 6 each component has 4 levels, 0, 85, 170 and 255. Red 48 gives q =
				// 272/255 = 1, which is 85.
				r = q(r, 2) * 85;
				g = q(g, 2) * 85;
				b = q(b, 2) * 85;
			}
			px[i] = 0xff000000 | r << 16 | g << 8 | b;
		}
		// Even depth 24 goes through RGB_565 here, so every expected picture holds only the
		// colours the app's bitmap can store.
		Bitmap bitmap = Bitmap.createBitmap(width, px.length / width, Bitmap.Config.RGB_565);
		bitmap.setPixels(px, 0, width, 0, 0, width, px.length / width);
		bitmap.getPixels(px, 0, width, 0, 0, width, px.length / width);
		return px;
	}

	private static int q(int v, int bits) {
		int max = (1 << bits) - 1;
		// Rounds to the nearest level: 0 maps to 0 and 255 maps to max, since the added 128 is
		// less than 255.
		return (v * max + 128) / 255;
	}

	/** Waits for the app's bitmap to show the server's picture: equal, or close with JPEG. */
	private static void see(DesktopActivity desktop, String what, int depth, boolean jpeg) {
		int[] want = expected(depth);
		int[] got = new int[want.length];
		try {
			Xvnc.waitFor(what, 15000, () -> {
				Bitmap b = Screens.remoteBitmap(desktop);
				// The bitmap is null before the first frame and keeps its old size just after a
				// resize. Both cases retry rather than fail, since got's length is fixed by want.
				if (b == null || b.getWidth() != width || b.getHeight() * width != got.length) {
					return false;
				}
				b.getPixels(got, 0, width, 0, 0, width, b.getHeight());
				return jpeg ? close(got, want) : diff(got, want) == 0;
			});
		} catch (AssertionError e) {
			// waitFor reports its timeout as an AssertionError. This replaces it with the count of
			// differing pixels from the last attempt.
			fail(what + ": " + diff(got, want) + " pixels differ from the server's picture");
		}
	}

	private static int diff(int[] a, int[] b) {
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			n += a[i] == b[i] ? 0 : 1;
		}
		return n;
	}

	/** JPEG: lossy (some colour off by more than a 5-6-5 step) but off by under 6 on average. */
	private static boolean close(int[] a, int[] b) {
		long sum = 0;
		boolean lossy = false;
		for (int i = 0; i < a.length; i++) {
			// Shifts of 0, 8 and 16 take blue, green and red; alpha is ignored.
			for (int s = 0; s < 24; s += 8) {
				int d = Math.abs((a[i] >> s & 255) - (b[i] >> s & 255));
				sum += d;
				lossy |= d > 8;
			}
		}
		// An exact copy fails, because lossy needs some channel off by more than 8. The sum bound
		// is 6 per channel on average: for 320x240 that is 6*3*76800 = 1382400.
		return lossy && sum < 6L * 3 * a.length;
	}
}

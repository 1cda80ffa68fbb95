package com.ralrolor.core;

import android.graphics.Bitmap;

import com.ralrolor.testutil.Screens;
import com.ralrolor.testutil.Xvnc;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/**
 * The remote desktop screen against a real Xvnc: connect and see, input, settings, Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopTest {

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

	@Test
	public void connectShowsTheRemoteDesktop() throws Exception {
		LoginActivity login = Screens.start().get();
		Screens.add(login, "x", "127.0.0.1", "" + server.port);
		Screens.list(login).performItemClick(Screens.row(login, 0), 0, 0);
		DesktopActivity desktop = Screens.desktopFrom(login).get();
		Xvnc.waitFor("first picture", 20000, () -> {
			Bitmap b = Screens.remoteBitmap(desktop);
			return b != null && b.getPixel(10, 10) == 0xffff0000;
		});
		assertEquals(320, Screens.remoteBitmap(desktop).getWidth());
	}
}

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
		long t0 = System.currentTimeMillis();
		server.close();
		System.out.println("T close " + (System.currentTimeMillis() - t0));
	}

	@org.junit.After
	public void after() {
		System.out.println("T after " + System.currentTimeMillis());
	}

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void connectShowsTheRemoteDesktop() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		long t0 = System.currentTimeMillis();
		LoginActivity login = Screens.start().get();
		System.out.println("T login " + (System.currentTimeMillis() - t0));
		Screens.add(login, "x", "127.0.0.1", "" + server.port);
		Screens.row(login, 0).performClick();
		Screens.list(login).performItemClick(Screens.row(login, 0), 0, 0);
		System.out.println("T clicked " + (System.currentTimeMillis() - t0));
		DesktopActivity desktop = Screens.desktopFrom(login).get();
		System.out.println("T desktop " + (System.currentTimeMillis() - t0));
		Xvnc.waitFor("first picture", 20000, () -> {
			Bitmap b = Screens.remoteBitmap(desktop);
			return b != null && b.getPixel(10, 10) == 0xffff0000;
		});
		System.out.println("T shown " + (System.currentTimeMillis() - t0));
		System.out.println("T end " + System.currentTimeMillis());
		assertEquals(320, Screens.remoteBitmap(desktop).getWidth());
	}
}

package com.ralrolor.core;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralrolor.core.ui.views.CursorView;
import com.ralrolor.core.ui.views.DesktopImageView;
import com.ralrolor.testutil.Screens;
import com.ralrolor.testutil.Xvnc;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HDeskScratchTest {
	private static Xvnc server;
	@BeforeClass
	public static void startServer() throws Exception {
		server = new Xvnc();
		server.x("xsetroot", "-solid", "#4080c0");
	}
	@AfterClass
	public static void stopServer() throws Exception { server.close(); }
	@Before
	public void setUp() { Screens.reset(); }

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		System.out.println("dispatch " + action + " -> " + v.dispatchTouchEvent(e));
	}

	@Test
	public void explore() throws Exception {
		LoginActivity login = Screens.start().get();
		Screens.add(login, "x", "127.0.0.1", "" + server.port);
		Screens.list(login).performItemClick(Screens.row(login, 0), 0, 0);
		DesktopActivity desktop = Screens.desktopFrom(login).get();
		Xvnc.waitFor("first picture", 20000, () -> {
			Bitmap b = Screens.remoteBitmap(desktop);
			return b != null && b.getPixel(10, 10) != 0xff000000;
		});
		Bitmap b = Screens.remoteBitmap(desktop);
		System.out.println("pixel " + Integer.toHexString(b.getPixel(10, 10)));
		DesktopImageView dv = (DesktopImageView) desktop.findViewById(R.id.desktop_canvas);
		CursorView cv = (CursorView) desktop.findViewById(R.id.cursor_view);
		View decor = desktop.getWindow().getDecorView();
		System.out.println("desktop " + dv.getWidth() + "x" + dv.getHeight() + " decor " + decor.getWidth() + "x" + decor.getHeight());
		int[] loc = new int[2]; dv.getLocationInWindow(loc);
		System.out.println("dv loc " + loc[0] + "," + loc[1]);
		System.out.println("matrix " + java.util.Arrays.toString(dv.getMatrixValues()));
		System.out.println("tool " + cv.getX() + "," + cv.getY() + " show " + cv.isShowToolbar());
		System.out.println(server.x("xdotool", "getmouselocation"));
		touch(decor, MotionEvent.ACTION_DOWN, 200, 100);
		touch(decor, MotionEvent.ACTION_UP, 200, 100);
		Thread.sleep(500);
		Xvnc.waitFor("x", 100, () -> true);
		System.out.println(server.x("xdotool", "getmouselocation"));
		System.out.println("tool " + cv.getX() + "," + cv.getY() + " show " + cv.isShowToolbar());
		// menu button
		touch(decor, MotionEvent.ACTION_DOWN, cv.getX() + 80, cv.getY() + 144);
		touch(decor, MotionEvent.ACTION_UP, cv.getX() + 80, cv.getY() + 144);
		Xvnc.waitFor("x", 100, () -> true);
		System.out.println("menu " + desktop.findViewById(R.id.main_menu).getVisibility() + " show " + cv.isShowToolbar());
		System.out.println(server.x("xdotool", "getmouselocation"));
	}
}
